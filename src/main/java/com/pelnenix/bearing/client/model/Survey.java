package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

/**
 * A row of the "surveys" table: a survey or poll of the event, served by the polling SDK under its
 * survey id.
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject {

    public enum SurveyType {
        STANDARD("standard"),
        POLLING("polling");

        private final String value;

        SurveyType(String value) {
            this.value = value;
        }

        /** The survey_type column value. */
        public String value() {
            return value;
        }
    }

    public Survey() {
        super();
    }

    public Survey(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("survey_type", String.class);
        toReturn.put("cvent_survey_id", Long.class);
        toReturn.put("is_live", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    public String getName() {
        return getAsString("name");
    }

    /** One of the SurveyType values, e.g. "standard". */
    public String getSurveyType() {
        return getAsString("survey_type");
    }

    /** The survey's id at the survey server, or null when it has none. */
    public Long getCventSurveyId() {
        return getAsLong("cvent_survey_id");
    }

    /** True when the survey is open for answers. */
    public boolean isLive() {
        return getAsBoolean("is_live");
    }

    /**
     * The context the survey server files answers under: the same event, survey and entity always
     * give the same UUID. entityOid may be null.
     */
    public static UUID generateSurveyContext(String eventOid, String surveyId, String entityOid) {
        String key = eventOid + "|" + surveyId + "|" + (entityOid != null ? entityOid : "");
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public String toString() {
        return " name=" + getName() + " surveyId=" + getCventSurveyId() + " live=" + isLive();
    }
}
