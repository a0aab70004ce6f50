package com.pelnenix.bearing.client.navigator;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * This class is used for generating URLs such as {@link #detailUrlWithTableNameAndOid(String, String)}, etc.
 */
public class NavigatorUrl {
    
    /** TAG is just the name of the class. */
    private static final String TAG = NavigatorUrl.class.getSimpleName();

    @SuppressWarnings("unchecked")
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        String url = "";
        if (!StringUtility.isNullOrEmpty(tableName) && !StringUtility.isNullOrEmpty(oid)) {
            Class <? extends SyncObject> objectClass = new EntityMetadata().getModelClassForTableName(tableName);
            if(objectClass != null) {
                SyncObject syncObject = SyncObject.findFirstByOid(objectClass, oid);
                if (syncObject != null) {
                    CompassUriBuilder urlBuilder = new CompassUriBuilder();
                    urlBuilder.encodedPath("nx://detail");
                    urlBuilder.appendQueryParameter("tableName", tableName);
                    urlBuilder.appendQueryParameter("oid", oid);
                    url = urlBuilder.toString();
                }
            }
        }

        return url;
    }
    
    
    /**
     * Returns null when nothing usable remains. Location oids with no local row are dropped
     * without notice. An unknown mapOid gives null, while a null mapOid still builds a url if at
     * least one location exists. A call with no varargs passes an empty array, not null.
     */
    public static String detailMapUrlWithTableNameAndOid(String mapOid, String... locationOids) {
        String url = null;
        
        if (locationOids != null || mapOid != null) {
            StringBuilder locationsStr = new StringBuilder();
            
            if (locationOids != null) {
                for (String oid : locationOids) {
                    if (Location.findFirstByOid(Location.class, oid) != null) {
                        if (locationsStr.length() > 0)
                            locationsStr.append(",");
                        
                        locationsStr.append(oid);
                    }
                }
            }
            
            if (locationsStr.length() != 0 || mapOid != null) {
                if (mapOid == null || Map.findFirstByOid(Map.class, mapOid) != null) {
                    Uri.Builder urlBuilder = Uri.parse("nx://detail").buildUpon();
                    urlBuilder.appendQueryParameter("tableName", "maps");
                    
                    if (mapOid != null)
                        urlBuilder.appendQueryParameter("oid", mapOid);
                
                    // Always added, even when empty. Found oids are joined by commas, e.g. ("m1",
                    // "a", "b") gives oid=m1 with locationOids a,b.
                    urlBuilder.appendQueryParameter("locationOids", locationsStr.toString());
                    url = urlBuilder.toString();
                }
            }
        }
        
        return url;
    }
    
    /**
     * Never returns null. A malformed url is logged and yields an empty table. Hashtable rejects
     * null keys and values, so a name with no value is skipped. For a repeated name the last value
     * wins.
     */
    public static Hashtable<String, String> parseQueryParameters(String theUrlString) {
        
       Hashtable<String,String> toReturn = new Hashtable<String, String>();
        
       if (theUrlString != null) {
           
           URI theUri = null;
           
           try {
               theUri = new URI(theUrlString.trim());
           } catch (URISyntaxException e) {
               CCLogger.error(TAG, "parseQueryParameters:", e.toString());
           }

           List<NameValuePair> theParams = null;
           if (theUri != null) {
               theParams = URLEncodedUtils.parse(theUri, "UTF-8");
           }
           
           if (theParams != null && !theParams.isEmpty()) {
               for (NameValuePair currentNameValuePair : theParams) {
                   String theName = currentNameValuePair.getName();
                   String theValue = currentNameValuePair.getValue();
                   
                   if (theName != null && theValue != null) {
                       toReturn.put(theName, theValue);
                   }
               }
           }
       }
       
       return toReturn;
    }
    
    /**
     * Utility method to encapsulate coupling of URLs and event features
     * Checks if the URL is nx://invitations or nx://mySchedule and if the current event has the updated schedule format enabled
     * If both of those are true, it will tell the caller where to open to instead, otherwise it is a null operation
     * @param requestedUrl - the url that was requested to be opened. Can be any nx:// URL
     * @param activeEvent - the currently active event for this activity
     * @return - if applicable, the nx:// URL that should be opened, otherwise returns
     *              the requestedUrl
     */
    public static String interceptScheduleRelatedUrl(String requestedUrl, Event activeEvent) {
        if (shouldModifyUrlToScheduleUrl(requestedUrl, activeEvent)) {
            Uri activitiesUri = Uri.parse(requestedUrl);
            Uri.Builder modifiedUri = activitiesUri.buildUpon();
            modifiedUri.authority("activities");
            if (NavigationType.isSameAuthorityUrl(requestedUrl, "nx://invitations")) {
                modifiedUri.appendQueryParameter("tab", 
                                                  ApplicationDelegate.getContext().getResources().getString(R.string.tab_invitations));
            }
            else {
                modifiedUri.appendQueryParameter("tab", 
                                                  ApplicationDelegate.getContext().getResources().getString(R.string.tab_my_schedule));
            }
            return modifiedUri.toString();
        }
        return requestedUrl;
    }
    
    /**
     * Applies only in screenshot mode, for events without the updated schedule format. The whole
     * url is replaced and its query is dropped. nxUrl must be non-null once the first two checks
     * pass.
     */
    public static String checkScheduleScreenshotUrl(String nxUrl, Event activeEvent) {
        if ( activeEvent != null && 
             PreferencesHelper.getIsScreenshotMode() &&
             !activeEvent.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT) &&
             nxUrl.startsWith("nx://activities") )
        {
            Uri scheduleUri = Uri.parse("nx://customList");
            Uri.Builder scheduleUriBuilder = scheduleUri.buildUpon();
            scheduleUriBuilder.appendQueryParameter("listName", "Schedule");
            nxUrl = scheduleUriBuilder.toString();
        }

        return nxUrl;
    }
    
    /**
     * Holds the url (nx://geoMap turned into nx://map) for checkGeoMapUrl's background run.
     * Subclasses supply run().
     */
    abstract static class OpenGeoMapRunnable implements Runnable {
        String url;
        
        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
    
    public static boolean checkGeoMapUrl(final String nxUrlString,
                                         final OpenGeoMapRunnable geoMapFeatureFlagCheckRunnable) {

        boolean hasBeenIntercepted = false;
        if (nxUrlString.startsWith("nx://geoMap")) {
            Void[] params = {};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    geoMapFeatureFlagCheckRunnable.setUrl(nxUrlString.replaceFirst("nx://geoMap", "nx://map"));
                    geoMapFeatureFlagCheckRunnable.run();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

            hasBeenIntercepted = true;
        }
        return hasBeenIntercepted;

    }
    
    /**
     * Returns true if the following conditions are met:
     * - there is an active event,
     * - the nx url is nx://invitations or nx://mySchedule and
     * - the ApplicationSetting update schedule format feature flag is true and
     * - the active event has the update schedule format feature true
     * @param requestedUrl
     * @param activeEvent
     * @return true if meet those conditions
     */
    private static boolean shouldModifyUrlToScheduleUrl(String requestedUrl, Event activeEvent) {
        // Both the app-wide flag and the event's own feature must be on.
        return ( activeEvent != null &&
                 (NavigationType.isSameAuthorityUrl(requestedUrl, "nx://invitations") || 
                  NavigationType.isSameAuthorityUrl(requestedUrl, "nx://mySchedule")
                 ) &&
                 ApplicationSettings.isFeatureEnabled("updated_schedule_format") &&
                 activeEvent.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT) );
    }
    
    /**
     * Removes the parameter from the url string. Returns the modified url if the
     * parameter was found, and the exact same string if it was not.
     * @param url
     * @param parameter
     * @return
     */
    public static String strip(String url, String parameter) {
        String singleParameterPattern = "\\?" + parameter + "=[^&]*&";  //matches ?parameter=[^&]*&
        String strippedUrl = url.replaceAll(singleParameterPattern, "?"); //strips the parameter and replaces it in url with ?
        
        String singleParameterWithEndPattern = "\\?" + parameter + "=.*";  //matches ?parameter=.*
        strippedUrl = strippedUrl.replaceAll(singleParameterWithEndPattern, ""); //strips the parameter if it's at the end of the url
        
        String multipleParameterPattern = "&" + parameter + "=[^&]*&"; //matches &parameter=[^&]*&
        strippedUrl = strippedUrl.replaceAll(multipleParameterPattern, "&"); //strips it and replaces it with & in url
        
        String multipleParameterWithEndPattern = "&" + parameter + "=.*"; //matches &parameter=.*
        strippedUrl = strippedUrl.replaceAll(multipleParameterWithEndPattern, ""); //strips the parameter if it's at the end of the url
        
        return strippedUrl;
    }
}
