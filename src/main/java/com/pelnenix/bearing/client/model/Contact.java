/*
 * Models a contact row whose columns are declared once in propertyNamesAndTypes, from which
 * propertyNames and propertyType are derived. fromMecard turns scanned QR text into a new contact.
 * It first splits the text into fields at unescaped semicolons (splitFields), then unescapes each
 * value (unescape) and maps known keys to columns. The typed getters read those columns back.
 * saveWithStatus is the one method here that writes to storage.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * A row of the "contacts" table: a person whose contact details the user holds, either shared
 * through the hub with another attendee or scanned from a MECARD QR code.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject {

    /**
     * requested: the other attendee has not accepted yet; pending: an attendee asked to share
     * with the user; accepted and ignored: the answer given.
     */
    public enum Status {
        /**
         * Constants are stored by name() in the "status" column and read back by getStatusEnum, so
         * renaming one leaves older stored rows unreadable as an enum.
         */
        requested,
        pending,
        accepted,
        ignored
    }

    /** Whether the user shared with the person or received the person's details. */
    public enum SharedOrReceived {
        /**
         * Stored by name() in "shared_or_received" through setSharedOrReceived and fromMecard.
         */
        shared,
        received
    }

    public Contact() {
        super();
    }

    public Contact(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass's columns and appends these, so the LinkedHashMap lists
        // inherited columns first, then these in this order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("ident", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("display_email", String.class);
        toReturn.put("phone", String.class);
        toReturn.put("job_title", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("website", String.class);
        toReturn.put("address", String.class);
        toReturn.put("notes", String.class);
        toReturn.put("avatar_url", String.class);
        toReturn.put("status", String.class);
        toReturn.put("shared_or_received", String.class);
        toReturn.put("is_scanned", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds a fresh map on each call, so the returned key set is not shared between calls.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // Null for a column this model does not declare.
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * A new contact from a scanned MECARD ("MECARD:N:Last,First;EMAIL:..;TEL:..;;"), with a new
     * oid, or null when the text holds no name and no email.
     */
    public static Contact fromMecard(String mecard) {
        // The prefix check is case-sensitive, so "mecard:" text is rejected.
        if (mecard == null || !mecard.startsWith("MECARD:")) {
            return null;
        }
        Contact contact = new Contact();
        // For "MECARD:N:Last,First;TEL:123;;" the fields are "N:Last,First", "TEL:123" and "", and
        // the empty field is then skipped by the colon check.
        for (String field : splitFields(mecard.substring("MECARD:".length()))) {
            int colon = field.indexOf(':');
            // Skips fields with no colon (-1) and fields whose key would be empty (0).
            if (colon <= 0) {
                continue;
            }
            String key = field.substring(0, colon).trim();
            // Values are unescaped only after splitting, so an escaped ';' stays inside its field.
            String value = unescape(field.substring(colon + 1)).trim();
            // Empty values are skipped, so they leave any value set earlier from a repeated key
            // untouched; a later non-empty repeat overwrites it.
            if (value.length() == 0) {
                continue;
            }
            if ("N".equals(key)) {
                // Only the first comma splits the name: "Last,First" gives last "Last" and first
                // "First", and with no comma the whole value becomes the last name.
                int comma = value.indexOf(',');
                if (comma >= 0) {
                    contact.put("last_name", value.substring(0, comma).trim());
                    contact.put("first_name", value.substring(comma + 1).trim());
                } else {
                    contact.put("last_name", value);
                }
            } else if ("EMAIL".equals(key)) {
                contact.put("display_email", value);
            } else if ("TEL".equals(key)) {
                contact.put("phone", value);
            } else if ("ORG".equals(key)) {
                contact.put("organization_name", value);
            } else if ("TITLE".equals(key)) {
                contact.put("job_title", value);
            } else if ("URL".equals(key)) {
                contact.put("website", value);
            } else if ("ADR".equals(key)) {
                contact.put("address", value);
            } else if ("NOTE".equals(key)) {
                contact.put("notes", value);
            }
        }
        // Text with neither a name nor an email gives null, and no oid is drawn for it.
        if (contact.fullNameWithSuffix().length() == 0 && contact.getDisplayEmail() == null) {
            return null;
        }
        // A scanned contact counts as already accepted and received.
        contact.setOid(UUID.randomUUID().toString());
        contact.put("is_scanned", true);
        contact.put("status", Status.accepted.name());
        contact.put("shared_or_received", SharedOrReceived.received.name());
        contact.setUpdatedBy("C");
        return contact;
    }

    /** MECARD fields end at an unescaped ';'. */
    private static java.util.List<String> splitFields(String text) {
        java.util.List<String> fields = new java.util.ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The backslash is kept together with the character it escapes, so unescape can drop
            // it later; a lone trailing backslash is appended as a plain character.
            if (c == '\\' && i + 1 < text.length()) {
                field.append(c).append(text.charAt(++i));
            } else if (c == ';') {
                // Consecutive semicolons yield empty fields, which fromMecard skips.
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // Trailing text without a closing ';' is still kept as a field.
        if (field.length() > 0) {
            fields.add(field.toString());
        }
        return fields;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash is dropped and the next character is kept literally, so "\;" gives ";";
            // a lone trailing backslash is kept.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
            }
            out.append(c);
        }
        return out.toString();
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public String getDisplayEmail() {
        return getAsString("display_email");
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    /** "First Last, Suffix", leaving out the parts that are missing. */
    public String fullNameWithSuffix() {
        return Attendee.fullNameWithSuffix(getAsString("first_name"), getAsString("last_name"), getAsString("suffix"));
    }

    public String getStatus() {
        return getAsString("status");
    }

    /** The status, or null when none is stored or it is unknown. */
    public Status getStatusEnum() {
        String status = getStatus();
        if (status != null) {
            for (Status value : Status.values()) {
                // The match ignores case, so a stored "Accepted" gives accepted; any other text
                // gives null.
                if (value.name().equalsIgnoreCase(status)) {
                    return value;
                }
            }
        }
        return null;
    }

    public void setSharedOrReceived(SharedOrReceived sharedOrReceived) {
        // Passing null clears the stored value.
        put("shared_or_received", sharedOrReceived != null ? sharedOrReceived.name() : null);
    }

    /** Sets the status and saves the contact. */
    public void saveWithStatus(Status status) {
        // The status is put before save() so that the saved row carries it; a null status is saved
        // as null.
        put("status", status != null ? status.name() : null);
        setUpdatedBy("C");
        save();
    }

    public boolean isScannedContact() {
        return getAsBoolean("is_scanned");
    }

    @Override
    public String toString() {
        return " name=" + fullNameWithSuffix() + " status=" + getStatus();
    }
}
