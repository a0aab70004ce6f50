package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class FullName {
    private static final String FIRST_LAST_STRING_FORMAT = "%s %s";
    private static final String LAST_FIRST_STRING_FORMAT = "%s, %s";

    private String firstName;
    private String lastName;
    private int displayOrder;
    private String displayName;

    public FullName(String firstName, String lastName) {
        this(firstName, lastName, 200);
    }

    public FullName(String firstName, String lastName, int displayOrder) {
        this(firstName, lastName, null, displayOrder);
    }

    public FullName(String firstName, String lastName, String displayName) {
        this(firstName, lastName, displayName, 200);
    }

    public FullName(String firstName, String lastName, String displayName, int displayOrder) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.displayOrder = displayOrder;
    }

    /**
     * Generate the display name for the contact based on the display order.
     * 200 is first-last, 201 is last-first, any other value gives the initials.
     */
    @Override
    public String toString() {
        String fullName;

        switch (displayOrder) {

            case 200:
                fullName = generateString(getFirstLastName());
                break;

            case 201:
                fullName = generateString(getLastFirstName());
                break;

            default:
                fullName = getInitials();
        }

        return fullName;
    }

    /**
     * Generate the full name String representation based on the preferred format.
     *
     * @param preferred The preferred display format to generate the name using
     * @return A string representation of the full name
     */
    private String generateString(String preferred) {
        String fullName;

        if (useDisplayName(preferred, displayName)) {
            fullName = displayName;
        }
        else {
            fullName = preferred;
            if (TextUtils.isEmpty(fullName)) {
                fullName = generateFallback();
            }
        }

        return fullName;
    }

    /**
     * Get a String representation of the full name using the format: First Last
     * @return A string representation of the full name using the format: First Last
     */
    private String getFirstLastName() {
        String fullName = null;
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            fullName = String.format(FIRST_LAST_STRING_FORMAT, firstName, lastName);
        }

        return fullName;
    }

    /**
     * Get a String representation of the full name using the format: Last, First
     * @return A string representation of the full name using the format: Last, First
     */
    private String getLastFirstName() {
        String fullName = null;
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            fullName = String.format(LAST_FIRST_STRING_FORMAT, lastName, firstName);
        }

        return fullName;
    }

    /**
     * Helper method for determining if we should use the display name instead of a full name generated from the first
     * and last name.
     *
     * @param preferred The preferred name
     * @param display The display name
     * @return Boolean indicating if the display name should be used instead of the generated name.
     */
    private boolean useDisplayName(String preferred, String display) {

        // in the case that we just have a display name
        // OR in the case that the display name differs from the full name
        return !TextUtils.isEmpty(display) && (TextUtils.isEmpty(preferred) || !TextUtils.isEmpty(preferred) && !display.equals(preferred));

    }

    /* Methods to display the full name */

    private String getInitials() {
        String initials = null;

        Pattern nonAlphaRegex = Pattern.compile("[^\\p{Alpha}]", Pattern.UNICODE_CASE);

        if (!TextUtils.isEmpty(displayName)) {

            String initialsWithoutNonParts = displayName.replaceAll(nonAlphaRegex.pattern(), "");

            if (!TextUtils.isEmpty(initialsWithoutNonParts)){
                initials = initialsWithoutNonParts.substring(0, 1).toUpperCase(Locale.US);
            }

        }
        else {
            StringBuilder builder = new StringBuilder();

            if (!TextUtils.isEmpty(firstName)) {
                String initialPart = firstName.replaceAll(nonAlphaRegex.pattern(), "");
                if (!TextUtils.isEmpty(initialPart)){
                    builder.append(initialPart.substring(0, 1).toUpperCase(Locale.US));
                }
            }

            if (!TextUtils.isEmpty(lastName)) {
                String initialPart = lastName.replaceAll(nonAlphaRegex.pattern(), "");
                if (!TextUtils.isEmpty(initialPart)){
                    builder.append(initialPart.substring(0, 1).toUpperCase(Locale.US));
                }
            }

            if (!TextUtils.isEmpty(builder.toString())) {
                initials = builder.toString();
            }
        }

        return initials;
    }

    /**
     * Generate a fallback name based on first or last in the case of no full name.
     */
    private String generateFallback() {
        String fallback = null;
        if (!TextUtils.isEmpty(firstName)) {
            fallback = firstName;
        }
        else if (!TextUtils.isEmpty(lastName)) {
            fallback = lastName;
        }

        return fallback;
    }
}
