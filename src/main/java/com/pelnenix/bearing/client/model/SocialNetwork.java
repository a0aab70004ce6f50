package com.pelnenix.bearing.client.model;

import java.util.Locale;

/**
 * The social networks an attendee can connect on. The hub names a network by its service string,
 * e.g. "twitter".
 */
public enum SocialNetwork {
    FACEBOOK("facebook", "Facebook"),
    TWITTER("twitter", "Twitter"),
    LINKEDIN("linkedin", "LinkedIn");

    private final String service;
    private final String capitalizedName;

    SocialNetwork(String service, String capitalizedName) {
        this.service = service;
        this.capitalizedName = capitalizedName;
    }

    /** The hub's service string for the network. */
    public String getService() {
        return service;
    }

    /** The network's name as shown to the user. */
    public String getCapitalizedName() {
        return capitalizedName;
    }

    /**
     * The network named by a hub service string, in any letter case, or null for an unknown one.
     */
    public static SocialNetwork networkFor(String service) {
        if (service != null) {
            String lower = service.toLowerCase(Locale.US);
            for (SocialNetwork network : values()) {
                if (network.service.equals(lower)) {
                    return network;
                }
            }
        }
        return null;
    }
}
