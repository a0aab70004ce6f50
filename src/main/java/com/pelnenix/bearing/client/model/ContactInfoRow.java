package com.pelnenix.bearing.client.model;

/**
 * One contact row of a person detail page: a title ("Email"), the detail text and its type
 * (1 address, 2 email, 3 phone, 4 website).
 */
public class ContactInfoRow {
    public static final int TYPE_ADDRESS = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_WEBSITE = 4;

    private final String title;
    private final String detail;
    private final int type;

    public ContactInfoRow(String title, String detail, int type) {
        this.title = title;
        this.detail = detail;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public int getType() {
        return type;
    }
}
