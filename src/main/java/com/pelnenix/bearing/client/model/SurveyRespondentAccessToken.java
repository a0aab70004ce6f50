package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The token ("RAT") that identifies the survey respondent at the survey server, one per event, kept
 * in the app database. The hub hands it out: the signed-in user's own, or an anonymous
 * respondent's without a sign-in.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "survey_respondent_access_tokens")
public class SurveyRespondentAccessToken extends SyncObject {

    private static final String TAG = SurveyRespondentAccessToken.class.getSimpleName();

    public SurveyRespondentAccessToken() {
        super();
    }

    public SurveyRespondentAccessToken(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("event_oid", String.class);
        toReturn.put("respondent_access_token", String.class);
        toReturn.put("is_anonymous", Boolean.class);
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

    public static final Parcelable.Creator<SurveyRespondentAccessToken> CREATOR = new Parcelable.Creator<SurveyRespondentAccessToken>() {
        @Override
        public SurveyRespondentAccessToken createFromParcel(Parcel in) {
            return new SurveyRespondentAccessToken(in);
        }

        @Override
        public SurveyRespondentAccessToken[] newArray(int size) {
            return new SurveyRespondentAccessToken[size];
        }
    };

    public String getRespondentAccessToken() {
        return getAsString("respondent_access_token");
    }

    /**
     * The event's token, or null while the device has none.
     */
    public static SurveyRespondentAccessToken getRespondentAccessTokenForEvent(String eventOid) {
        return eventOid == null ? null : findFirstByField(SurveyRespondentAccessToken.class, "event_oid", eventOid);
    }

    /**
     * Asks the hub for the event's token in the background:
     * GET /v3/events/{event}/survey_respondent_access_token[?access_token=..] answers
     * {"respondent_access_token": "..", "is_anonymous": true|false}; without a sign-in the hub
     * hands out an anonymous respondent's token. A token that differs from the one held replaces
     * it, and then, when restartSurveyService is set, the survey service restarts to use it.
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(final String eventOid, final boolean restartSurveyService) {
        if (eventOid == null) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
                builder.appendPath(eventOid);
                builder.appendPath("survey_respondent_access_token");
                builder.appendAccessToken();
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
                if (result == null || result.getError() != null || result.getResult() == null
                        || !(result.getResult().getObject() instanceof JSONObject)) {
                    CCLogger.warn(TAG, "asyncRequestNewRespondentAccessTokenForEvent", "no token for " + eventOid);
                    return false;
                }
                JSONObject json = (JSONObject) result.getResult().getObject();
                String token = json.optString("respondent_access_token", null);
                if (token == null || token.length() == 0) {
                    return false;
                }
                return saveToken(eventOid, token, json.optBoolean("is_anonymous", false));
            }

            @Override
            protected void onPostExecute(Boolean changed) {
                if (changed && restartSurveyService && eventOid.equals(Event.getSelectedEventOid())) {
                    SurveyHelper.stopSurveyService();
                    SurveyHelper.startSurveyService();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops the user's token for the event (e.g. on sign-out) and asks the hub for an anonymous
     * respondent's token instead.
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        if (eventOid == null) {
            return;
        }
        clearRespondentForEvent(eventOid);
        asyncRequestNewRespondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * Drops the event's token.
     */
    public static void clearRespondentForEvent(String eventOid) {
        if (eventOid == null) {
            return;
        }
        List<SurveyRespondentAccessToken> tokens = findByCriteria(SurveyRespondentAccessToken.class,
                "event_oid = ?", new String[]{eventOid}, null);
        for (SurveyRespondentAccessToken token : tokens) {
            token.delete();
        }
    }

    /**
     * @return true when the token replaced a different one (or none)
     */
    private static synchronized boolean saveToken(String eventOid, String respondentAccessToken, boolean anonymous) {
        SurveyRespondentAccessToken held = getRespondentAccessTokenForEvent(eventOid);
        if (held != null && respondentAccessToken.equals(held.getRespondentAccessToken())) {
            return false;
        }
        clearRespondentForEvent(eventOid);
        SurveyRespondentAccessToken token = new SurveyRespondentAccessToken();
        token.setOid(UUID.randomUUID().toString());
        token.put("event_oid", eventOid);
        token.put("respondent_access_token", respondentAccessToken);
        token.put("is_anonymous", anonymous);
        token.save();
        return true;
    }
}
