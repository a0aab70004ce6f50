/*
 * Display data for the header of a person detail page. The bookmark flag and the callback can be
 * replaced through setters after construction, so a bookmark toggle can update the existing
 * section. The callback is not a constructor argument; it starts null and stays null until
 * setDetailMainCallback is called, so callers of getDetailMainCallback must check for null.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonDetailMainCallback;

/**
 * Header of a person detail page: image, name, job title, organization, and the note and bookmark
 * states. The bookmark state and the callback can change after it is built.
 */
public class PersonDetailMainSection {
    /**
     * Values are stored as given; null text stays null.
     */
    private final String imageUrl;
    private final String name;
    private final String jobTitle;
    private final String organization;
    private final boolean hasNote;
    private boolean isBookmarked;
    private PersonDetailMainCallback detailMainCallback;

    public PersonDetailMainSection(String imageUrl, String name, String jobTitle, String organization,
                                   boolean hasNote, boolean isBookmarked) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.jobTitle = jobTitle;
        this.organization = organization;
        this.hasNote = hasNote;
        this.isBookmarked = isBookmarked;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public boolean hasNote() {
        return hasNote;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public PersonDetailMainCallback getDetailMainCallback() {
        return detailMainCallback;
    }

    public void setDetailMainCallback(PersonDetailMainCallback detailMainCallback) {
        this.detailMainCallback = detailMainCallback;
    }
}
