/*
 * Reads typed values from an optional ContentValues, falling back to the caller's default while
 * none has been set.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

public class ValueStore {
    private ContentValues values = null;

    public void setValues(ContentValues values) {
        this.values = values;
    }

    public String getAsString(String key, String... defaultValue) {
        // The default applies only while no ContentValues is set; once set, a missing key gives
        // null.
        if (this.values == null)
            return (defaultValue.length > 0) ? defaultValue[0] : null;
        else
            return this.values.getAsString(key);
    }

    public int getAsInteger(String key, Integer... defaultValue) {
        int ret = 0;
        // A missing key, or a value ContentValues cannot read as an Integer, also yields the
        // default, or 0 when none is given.
        if (this.values == null || this.values.getAsInteger(key) == null) {
            ret = (defaultValue.length > 0) ? defaultValue[0] : 0;
        } else {
            ret = this.values.getAsInteger(key);
        }

        return ret;
    }
}
