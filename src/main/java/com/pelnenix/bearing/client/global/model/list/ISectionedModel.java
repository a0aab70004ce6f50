package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose rows belong to titled sections.
 */
public interface ISectionedModel extends IModel {

    /**
     * The title of the section the row at this position belongs to, or null when it has none.
     */
    String getHeaderStringForPosition(int position);
}
