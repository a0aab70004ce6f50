package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * Reads the hub's changed rows of the "people" table. A person without a display name gets one
 * made of first and last name, so lists and search always have a name to show.
 */
public class PersonDeserializer extends StreamingJsonDeserializer {

    public PersonDeserializer() {
        super("people");
    }

    @Override
    protected void prepareRow(ContentValues row) {
        if (TextUtils.isEmpty(row.getAsString("display_name"))) {
            String first = row.getAsString("first_name");
            String last = row.getAsString("last_name");
            String name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
            if (name.length() > 0) {
                row.put("display_name", name);
            }
        }
    }
}
