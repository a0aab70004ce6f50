package com.pelnenix.bearing.client.model;

/**
 * Something the user can open: it names the nx:// (or web) url it leads to.
 */
public interface INavigable {
    String getUrl();
}
