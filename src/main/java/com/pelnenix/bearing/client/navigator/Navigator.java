package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Navigator is used to open and display views. It is also used to handle
 * and/or launch URLs out of/into the app. Functionality is usually included via
 * Controllers.
 */
public class Navigator extends BroadcastReceiver {

  private static final String TAG = Navigator.class.getSimpleName();

  private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;
  
  private NavigationAccessController accessControlHandler =
      new NavigationAccessController();
  private AtomicBoolean transactionIsPending = new AtomicBoolean(false);

  private static Navigator instance = null;

  static Location location;
  
  public static Navigator getInstance() {
    if (instance == null) {
      instance = new Navigator();
    }
    return instance;
  }

  private Navigator() {
    // empty
  }

  /** This BroadcastReceiver registers for android.intent.action.VIEW */
  @Override
  public void onReceive(Context context, Intent intent) {

    // The receiver's context is passed with default flags.
    final String urlString = intent.getDataString();

    openUrl(urlString, context);
  }


  /**
   * Open a native Android url like http: or geo: and execute the proper
   * controller. This function is useful when we don't have a context to operate
   * on.
   * 
   * @return true if successful.
   */
  public boolean openUrl(final String urlString) {
    // With no caller context the application context is used, and FLAG_ACTIVITY_NEW_TASK is
    // required to start an activity from a non-Activity context.
    return openUrl(
        urlString,
        ApplicationDelegate.getContext(), 
        Intent.FLAG_ACTIVITY_NEW_TASK, 
        null,
        null);
  }

  public boolean openUrl(final String urlString, final Context theContext) {
    // -1 leaves flag handling to the target: no flags on nx intents and only the common flags on
    // web intents.
    return openUrl(urlString, theContext, -1, null, null);
  }

  public boolean openUrl(final String urlString, final Context theContext,
      int flags, final Bundle extras) {
    return openUrl(urlString, theContext, flags, null, extras);
  }
  
  /**
   * This tightly couples opening the URL to the given eventOid as well as making sure the
   * Event is downloaded before we launch it.
   * 
   * @param eventOid The oid for the event to use. This event should be downloaded.
   * @param urlString The url pointing to the actual content.
   * @param theContext 
   */
  public boolean openEventUrl(final String eventOid, final String urlString, final Context theContext) {
    return openEventUrl(eventOid, urlString, theContext, null);
  }

  /**
   * A version of this with a bundle object that has any necessary info or an empty Bundle object.
   */
  public boolean openEventUrl(String eventOid, final String urlString, final Context theContext, 
      final Bundle bundle) {
    if (DEBUG) {
      CCLogger.log(TAG, "openEventUrl", 
          "eventOid = " + eventOid + ", urlString = " + urlString + ", hasExtras = " + (bundle != null));
    }

    boolean result = false;

    // Navigation is refused unless the event exists locally and is downloaded.
    final Event event = SyncObject.findFirstByOid(Event.class, eventOid);
    if (event != null && event.isDownloaded()) {
      result = openEventUrl(event, urlString, theContext, bundle);
    } else {
      CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
    }

    return result;
  }

  /**
   * Check the selected event and open up the passed url & bundle if we're already
   * in the correct event and running. If not we launch that event.
   * 
   * @param event THe event to use.
   * @param urlString The url to open in the event.
   * @param theContext The context from which these are called.
   * @param bundle An optional bundle.
   * @return Whether the url was opened in the current event or the event was launched.
   */
  public boolean openEventUrl(final Event event, 
      final String urlString, final Context theContext, final Bundle bundle) {
    boolean sameEvent = false;
    try {
      if (DEBUG) {
        CCLogger.log(TAG, "openEventUrl", "event = " + event + 
            ", urlString = " + urlString + 
            ", hasExtras = " + (bundle != null));
      }

      String nxUrl = urlString;

      // An empty url defaults to the event home screen.
      if (StringUtility.isNullOrEmpty(nxUrl)) {
        nxUrl = "nx://home";
      }

      if (nxUrl.startsWith("http://") || nxUrl.startsWith("https://")) {
        openUrl(nxUrl);
      } else if (nxUrl.startsWith("nx://")) {
        final String compareEventOid = Event.getSelectedEventOid();
        Bundle extras = bundle;
        if (event != null) {
          // A bundle is created when none was passed, so the event can always be attached under
          // "com.pelnenix.activeEvent". A passed bundle is modified in place.
          if (extras == null) {
            extras = new Bundle();
          }
          extras.putParcelable("com.pelnenix.activeEvent", event);
        }

        if (DEBUG) {
          CCLogger.log(TAG, "openEventUrl", 
              String.format("nxUrl = %s, selected event = %s, event in notification = %s", 
                  nxUrl, compareEventOid, event.getOid())); 
        }
        // Inside the event guide only when the app is foregrounded and an event is already
        // selected. Otherwise the event is selected and launched through the splash screen.
        if (ApplicationDelegate.isForegrounded() && !StringUtility.isNullOrEmpty(compareEventOid)) {

          if (compareEventOid.compareTo(event.getOid()) != 0) {

            if (DEBUG) {
              CCLogger.log(TAG, "openEventUrl", "Opening to new event " + nxUrl + ".");
            }

            // The selection is switched before the event guide is opened with the target url
            // passed as the url to open after.
            Event.setSelectedEvent(event);
            openUrl("nx://eventGuide", 
                ApplicationDelegate.getContext(), 
                Intent.FLAG_ACTIVITY_NEW_TASK, 
                nxUrl, 
                extras
                );
          } else if (compareEventOid.compareTo(event.getOid()) == 0) {
            if (DEBUG) {
              CCLogger.log(TAG, "openEventUrl", "Opening to current event " + nxUrl + ".");
            }
            openUrl("nx://eventGuide", 
                theContext, 
                Intent.FLAG_ACTIVITY_NEW_TASK, 
                nxUrl, extras);
            sameEvent = true;
          }
        } else {

          if (DEBUG) {
            CCLogger.log(TAG, "openEventUrl", "Opening to event url " + nxUrl + ", application not in foreground."); 
          }      
          Event.setSelectedEvent(event);
          openEvent(event, nxUrl, -1, extras, false);
          sameEvent = true;
        }
      }
    } 
    catch(Exception e) {
      CCLogger.error(
          TAG, 
          "openEventUrl", 
          String.format("Error opening url for notification. event = %s, urlString = %s, theContext = %s. Error message = %s", event, urlString, theContext, e.getLocalizedMessage()), 
          e 
          );
      sameEvent = false;
    }
    return sameEvent;
  }

  public Intent getEventLaunchIntent(Context context, final Event event, 
      final String urlString, int flags, Bundle extras, 
      final boolean forceSkipSplash){
    final Intent toLaunch = new Intent(Intent.ACTION_MAIN);
    // -1 means no flags were given, and this launch then defaults to FLAG_ACTIVITY_NEW_TASK. Other
    // values replace the flags entirely.
    if (flags == -1) {
      toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      toLaunch.setFlags(flags);
    }

    Class<? extends Activity> theControllerClass;

    if (!forceSkipSplash) {
      theControllerClass = UrlMap.getInstance().controllerForUrl("nx://eventSplashScreen");
      toLaunch.setClass(context, theControllerClass);
    } else {
      // Skipping the splash goes straight to EventGuideController from the application context.
      toLaunch.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
    }

    toLaunch.putExtra("nxUrl", urlString);
    toLaunch.putExtra("eventOid", event.getOid());

    if (extras != null) {
      toLaunch.putExtra("com.pelnenix.extraData", extras);
    }

    toLaunch.putExtra("com.pelnenix.activeEvent", event);
    
    return toLaunch;
  }

  public void openEvent(final Event event, final String urlString, int flags, Bundle extras,
      final boolean forceSkipSplash) {

    final Intent toLaunch = getEventLaunchIntent(ApplicationDelegate.getContext(), 
        event, urlString, flags, extras, forceSkipSplash);

    ApplicationDelegate.getContext().startActivity(toLaunch);    
  }

  /**
   * Opens the url, passing urlToOpenAfter on to the launched controller.
   * 
   * @param urlString
   * @param theContext
   * @param flags
   * @param urlToOpenAfter
   * @return 
   */
  public boolean openUrl(
      final String urlString, 
      final Context theContext, 
      final int flags, 
      final String urlToOpenAfter) {
    return openUrl(urlString, theContext, flags, urlToOpenAfter, null);
  }
  
  public void openPdfAsset(Asset asset, final Context theContext) {
    //Start by creating a new open manager
    if (asset == null || theContext == null) {
      return;
    }
    
    PdfOpenManager mgr = new PdfOpenManager(asset) {
      /**
       * Last step, this will be called when we have been notified that the asset is ready.
       */
      @Override
      public void onAssetReady(String assetDownloadPath) {
        Navigator.this.onAssetReady(assetDownloadPath, theContext);
      }
    };        
    mgr.open(theContext); 
  }
  
  /**
   * Opens the url, similar to #openUrl but with the ability to launch from a
   * bundle for all of the additional parameters.
   * 
   * @param urlString
   * @param theContext
   * @param flags
   * @param urlToOpenAfter
   * @return
   */
  public boolean openUrl(final String urlString, 
      final Context theContext, 
      final int flags, 
      final String urlToOpenAfter,
      final Bundle bundle) {
    
    // The menu page-view flag is read and cleared on entry. It is put back only at the handoff to
    // openFragmentOrActivity, so web, mail, tel, survey, pdf, invalid and offline click urls all
    // leave it cleared.
    final boolean shouldTrackNextPageViewFromMenu = AnalyticsEngine.getNextPageViewFromMenu().getAndSet(false);
    boolean success = false;

    if (DEBUG) {
      CCLogger.log(TAG, "openUrl", String.format("urlString = %s, theContext = %s, flags = %s, urlToOpenAfter = %s", 
          urlString, theContext, flags, urlToOpenAfter));
    }
    
    if (!StringUtility.isNullOrEmpty(urlString)) {
      String newUrl = urlString.trim();
      newUrl = NavigatorUrl.interceptScheduleRelatedUrl(newUrl, ActiveEventHelper.getActiveEvent(theContext));
      newUrl = NavigatorUrl.checkScheduleScreenshotUrl(newUrl, ActiveEventHelper.getActiveEvent(theContext));

      final NavigatorUrl.OpenGeoMapRunnable openGeoMapRunnable = new NavigatorUrl.OpenGeoMapRunnable() {
        @Override
        public void run() {
          Navigator.getInstance().openUrl(getUrl(), theContext);
        }
      };

      if (!NavigatorUrl.checkGeoMapUrl(newUrl, openGeoMapRunnable)) {
        NavigationType urlNavigationType = NavigationType.typeForUrl(newUrl);
        switch (urlNavigationType) {
          case FRAGMENT:
          case ACTIVITY:
            break;
          case WEB:
            newUrl = newUrl.replaceFirst("HTTPS", "https");
            newUrl = newUrl.replaceFirst("HTTP", "http");
            return openWeb(newUrl, theContext, flags);              
          case EMAIL:
            return openMailer(newUrl, theContext, flags);
          case TEL:
            return openDialer(newUrl, theContext);
          // There is no break here. The url rebuilt from the current location, or the original url
          // when location is null, continues into the MAP_DETAIL rewrite below.
          case IMAGE_MAP_DETAIL: 
            if (location != null) {
              newUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(location.getMapOid(), location.getOid());
            }
            
          case MAP_DETAIL:
            StringBuilder tempString = new StringBuilder("nx");
            tempString.append("://");
            tempString.append("map");

            Uri tempUri = Uri.parse(newUrl);

            String query = tempUri.getEncodedQuery();
            if (!StringUtility.isNullOrEmpty(query)) {
              tempString.append("?");
              tempString.append(query);
            }
            newUrl = tempString.toString();             
            urlNavigationType = NavigationType.typeForUrl(newUrl);
            // Fall through to Controller:
            break;
          case SURVEY:
            return openSurvey(newUrl, theContext);
          case PDF:
            return openPdfUrl(newUrl, theContext);
          case INVALID:
          default:
            return false;
        }

        if (!StringUtility.isNullOrEmpty(newUrl)) {
          if (NavigationType.isClickUrl(newUrl)) {

            // Click urls need the network. Offline, a connectivity dialog is shown and false is
            // returned with the menu flag still cleared.
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
              SimpleAlertDialogBuilder.showCheckConnectivityDialog(theContext);
              return false;
            }
          }
          AnalyticsEngine.setNextPageViewFromMenu(shouldTrackNextPageViewFromMenu);
          
          success = openFragmentOrActivity(newUrl, theContext, flags, urlToOpenAfter, bundle, urlNavigationType);
        }
      }
    }

    return success;
  }
  
  /**
   * Returns null when the url has no query parameters and no bundle is passed.
   */
  protected static Bundle buildBundle(String urlString, Bundle bundle) {
    Bundle results = null;
    try {
      Hashtable<String, String> queryParamMap = generateQueryParamMap(urlString);
      
      if (!queryParamMap.isEmpty()) {
        results = new Bundle();
  
        // CREATE A BUNDLE FROM THE HASHTABLE
        Set<Map.Entry<String, String>> entrySet = queryParamMap.entrySet();
  
        for (Map.Entry<String, String> currentEntry : entrySet) {
          String currentKey = currentEntry.getKey();
          String currentValue = currentEntry.getValue();
          String[] valueArray = null;
  
          // By default, we assume comma-separated values are lists
          // But, *don't* assume this for certain colliding fields
          // That is:
          // o listName: event guide lists should pass listName=Give,Carry
          // but,
          // o title: title should not handle nx://detail?collateral=true&title=what
          // ever,I guess
          if (!(currentKey.equals("title") || currentKey.equals("listName"))) {
            // Comma-separated values become string arrays, except for title and listName. For
            // example, "ids=1,2" gives {"1","2"}, "ids=1" stays the string "1", and "title=a,b"
            // stays the string "a,b".
            valueArray = currentValue.split(",");
          }
  
          if ((valueArray != null) && (valueArray.length > 1)) {
            results.putStringArray(currentKey, valueArray);
          } else {
            results.putString(currentKey, currentValue);
          }
        }
      }
  
      // If the bundle is non-null, append those values:
      if (bundle != null) {
        if (results == null) {
          results = new Bundle();
        }
  
        // The active event is moved to the top level of the result and removed from the caller's
        // bundle, which is mutated. Everything else in the caller's bundle is nested under
        // "com.pelnenix.extraData".
        if (bundle.containsKey("com.pelnenix.activeEvent")) {
          results.putParcelable("com.pelnenix.activeEvent", 
              bundle.getParcelable("com.pelnenix.activeEvent"));
          bundle.remove("com.pelnenix.activeEvent");
        }
  
        results.putParcelable("com.pelnenix.extraData", bundle);
      }
    } catch (IllegalArgumentException e) {
      // On a parse failure any partly built result is dropped and the caller's bundle is returned
      // as is. That bundle may be null.
      CCLogger.error(TAG, "openFragmentOrActivity: ", "bad parameters for url=" + urlString);
      results = bundle;
    }

    return results;
  }

  /**
   * Convenience method for checking to see if the URL is supported.
   * Used by the debug page.
   * @param urlString Url to check for support.
   * @return True if navigable.
   */
  public static boolean isSupportedURL(String urlString) {
    return !NavigationType.typeForUrl(urlString).equals(NavigationType.INVALID);
  }
  
  /**
   * This method will return true for urls containing the search or nx://home
   * endpoints, and on tablets also for anything that contains tab home.
   * 
   * @param urlString
   * @return
   */
  final boolean shouldPopStack(final String urlString) {
    return ApplicationDelegate.isTablet()
        && urlString.contains(TrackedParameterContext.ACTION_CONTEXT_HOME.toString())
        || urlString.contains("search") || urlString.contains("nx://home");
  }

  public static void popStack(Context context) {
    if (context instanceof FragmentActivity) {
      FragmentManager mgr = ((FragmentActivity) context).getSupportFragmentManager();
      if (mgr.getBackStackEntryCount() > 0) {
        try {
          // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. An IllegalStateException,
          // such as one raised after the activity state is saved, leaves the stack as it is.
          mgr.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);                
        } catch (IllegalStateException e) {
          // ignored
        }
      }
    }
  }
  
  /**
   * This function is used to launch an nx url in an activity.
   * 
   * @param urlString The url string.
   * @param theContext The Android context.
   * @param flags Any flags to use.
   * @param urlToOpenAfter A url string to pass and cause further navigation, likely from the event guide.
   * @param theControllerClass The controller to launch.
   * @return Whether we launched successfully or not.
   */
  private boolean openNXUrl(
      final String urlString, 
      final Context theContext, 
      final int flags,
      final String urlToOpenAfter, 
      Class<?> theControllerClass,
      Bundle bundle) {
    boolean result = false;
    if (!StringUtility.isNullOrEmpty(urlString) && theContext != null) {

      Intent myIntent = new Intent(theContext, theControllerClass);

      // With a follow-up url, the bundle is nested under extraData rather than merged, so the
      // launched controller can pass it on with urlToOpenAfter.
      if (urlToOpenAfter != null && urlToOpenAfter.length() > 0) {
        myIntent.putExtra("nxUrl", urlToOpenAfter);
        myIntent.putExtra("com.pelnenix.extraData", bundle);
      } else if (bundle != null) {
        myIntent.putExtras(bundle);
      }

      // Success is assumed before launching and reset only if no activity matches the intent.
      result = true;
      // -1 leaves the intent flags untouched.
      if (flags != -1) {
        myIntent.setFlags(flags);
      }

      // Put the active event on the intent so that the receiving controller can have the active event
      if (bundle != null && bundle.containsKey("com.pelnenix.activeEvent")) {
        myIntent.putExtra(
            "com.pelnenix.activeEvent",
            (Parcelable) bundle.getParcelable("com.pelnenix.activeEvent"));
      }

      try {
        ErrorTracker.leaveUrlBreadcrumb(urlString);
        if (theContext instanceof Activity) {
          Activity activity = (Activity) theContext;
          // Activity contexts start the controller for a result with request code 50. Other
          // contexts use a plain start.
          activity.startActivityForResult(myIntent, 50);
        } else {
          theContext.startActivity(myIntent);
        }
      } catch (ActivityNotFoundException e) {
        Toast.makeText(theContext, "Failed to open " + urlString, 
            Toast.LENGTH_SHORT).show();
        CCLogger.error(TAG, "openNXUrl",
            String.format("Failed to open url. urlString = %s, theContext = %s, flags = %s, urlToOpenAfter = %s, theControllerClass = %s, bundle = %s",
                urlString, theContext.getClass().getName(), flags, urlToOpenAfter, theControllerClass.getName(), bundle), e);
        result = false;                
      }	        

    }
    return result;
  }

  /**
   * Downloads a pdf and then opens it via an intent.
   * If the device does not have a pdf viewer installed we popup a dialog box and ask the user to install one.

   * @param urlString The url to download.
   * @param theContext The context to use.
   * @return See description.
   */
  private boolean openPdfUrl(
      final String urlString, 
      final Context theContext
      ) {
    boolean result = false;
    if (!StringUtility.isNullOrEmpty(urlString) && theContext != null) {
      
      PdfOpenManager mgr = new PdfOpenManager(urlString) {
        /**
         * Last step, this will be called when we have been notified that the asset is ready.
         */
        @Override
        public void onAssetReady(String assetDownloadPath) {
          Navigator.this.onAssetReady(assetDownloadPath, theContext);
        }
        
      };
      mgr.open(theContext);    
      // True means the download or open was started, not that a viewer opened.
      result = true; //result will always be true in this case
    }
    return result;
  }
  
  /**
   * Generate an intent to open the dialer to execute a call.
   * 
   * @param urlString The url to call.
   * @param context The context to configure against.
   * @return Boolean indicating success or not.
   */
  private boolean openDialer(final String urlString, Context context) {
    boolean result = false;

    Intent dialerIntent = getDialerIntentFromUrl(urlString);
    if ((dialerIntent != null) && (context != null)) {
      context.startActivity(dialerIntent);
      result = true;
    }
    return result;
  }

  /**
   * This function will return an intent that is configured to open up the
   * phones dialer app. It takes the raw "tel:<dialables>" url as a parameter
   * and will return null if is string null or empty.
   * 
   * @param theUrl
   * @return
   */
  private Intent getDialerIntentFromUrl(final String theUrl) {
    Intent intent = null;
    if (!StringUtility.isNullOrEmpty(theUrl)) {
      // ACTION_DIAL only fills in the dialer and does not place the call. NEW_TASK lets this start
      // from a non-Activity context.
      intent = new Intent(Intent.ACTION_DIAL, Uri.parse(theUrl));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  /**
   * Generate an intent to open ana mailer with fields filled in.
   * 
   * @param urlString The url.
   * @param context The context this is called from.
   * @return Boolean indicating success or not.
   */
  private boolean openMailer(final String urlString, Context context, int flags) {
    boolean result = false;

    Intent mailerIntent = getMailerIntentFromUrl(urlString);
    if (mailerIntent != null && context != null) {
      if (flags != -1) {
        mailerIntent.addFlags(flags);
      }
      context.startActivity(mailerIntent);
      result = true;            
    }
    return result;
  }

  /**
   * Generate an email intent to pass to another app for opening an email.
   * 
   * @param theUrlString The mailto: url to parse and pull out parts from.
   * @return The mailer intent.
   */
  private Intent getMailerIntentFromUrl(final String theUrlString) {
    Intent mailerIntent = null;

    if (!StringUtility.isNullOrEmpty(theUrlString)) {

      // PARSE THE URL FIELDS
      NXLinkify.MailtoLinkParts parts = NXLinkify.parse(theUrlString);

      String carbonCopyString = parts.getCc();
      String carbonCopyBlindString = parts.getBcc();
      String subjectString = parts.getSubject();
      String bodyString = parts.getBody();

      // Only the "to" part goes into the mailto uri. Cc and bcc are added as single string extras
      // when present.
      mailerIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
          "mailto", parts.getTo(), null));

      if (!StringUtility.isNullOrEmpty(carbonCopyString)) {
        mailerIntent.putExtra(Intent.EXTRA_CC, carbonCopyString);
      }

      if (!StringUtility.isNullOrEmpty(carbonCopyBlindString)) {
        mailerIntent.putExtra(Intent.EXTRA_BCC, carbonCopyBlindString);
      }

      if (!StringUtility.isNullOrEmpty(subjectString)) {
        try {
          // DECODE THE SUBJECT BEFORE PASSING IT TO THE MAILER INTENT
          subjectString = URLDecoder.decode(subjectString, "UTF-8");
          mailerIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString);
        } catch (UnsupportedEncodingException e) {
          CCLogger.warn(TAG, "Unable to url decode the subject, sending unencoded string.");
          mailerIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString);
        }
      }

      if (!StringUtility.isNullOrEmpty(bodyString)) {
        try {
          // DECODE THE BODY BEFORE PASSING IT TO THE MAILER INTENT
          bodyString = URLDecoder.decode(bodyString, "UTF-8");
          mailerIntent.putExtra(Intent.EXTRA_TEXT, bodyString);
        } catch (UnsupportedEncodingException e) {
          CCLogger.warn(TAG, "Unable to url decode the body, sending unencoded string");
          mailerIntent.putExtra(Intent.EXTRA_TEXT, bodyString);
        }
      }
    }

    return mailerIntent;
  }

  /**
   * Opens the survey described by the query parameters of the url.
   * 
   * @param urlString
   * @param context
   * @return
   */
  private boolean openSurvey(final String urlString, Context context) {
    boolean result = false;

    Hashtable<String, String> queryParamMap = null;
    try {
      queryParamMap = NavigatorUrl.parseQueryParameters(urlString);
    } catch (IllegalArgumentException e) {
      CCLogger.error(TAG, "openSurvey: ", "bad parameters for url=" + urlString);
      // A query that cannot be parsed opens nothing and returns false.
      return result;
    }

    // pull stuff out of the querystring to use to see if we should open a survey
    String surveyId = queryParamMap.get("external_id");
    String surveyOid = queryParamMap.get("oid");

    // don't do anything without this info
    if (!TextUtils.isEmpty(surveyId)) {
      Survey survey = SyncObject.findFirstByOid(
          Survey.class,
          surveyOid);

      // setup the SurveyHelper and launch the SurveyActivity
      SurveyHelper surveyHelper = new SurveyHelper(survey, null, context);
      surveyHelper.launchSurvey();

      result = true;
    }

    return result;
  }

  /**
   * This method will open up the passed survey.
   * 
   * @param survey The survey to open up.
   * @param relatedEntity The item that spawned it.
   * @param theContext The context to launch from.
   */
  public void openSurvey(final Survey survey, final SyncObject relatedEntity, final Context theContext) {
    if (survey != null) {
      final SurveyHelper surveyHelper = new SurveyHelper(survey, relatedEntity, theContext);
      surveyHelper.launchSurvey();
    }
  }

  /*
   * if we should launch a controller first, launch it whenever we should launch the initialUrl then,
   * after that controller finishes, we launch the urlToOpenAfter
   * ex. push notification -> detail controller
   * want to be able to launch detail controller and then sessions with the correct data
   * the detail controller would be the initialUrl
   * and the sessions would be the urlToOpenAfter
   */
  private boolean openFragmentOrActivity(String urlString, final Context theContext, int flags,
      String urlToOpenAfter, Bundle bundle, NavigationType type) {
    boolean result = false;
    if (DEBUG) {
      CCLogger.log(TAG, "openFragmentOrActivity", "Url string = " + urlString + ", context = "
          + theContext + ", urlToOpenAfter = "
          + urlToOpenAfter + ", extras = " + bundle);
    }
    // The bundle is built before the access check, so a failed query parse still yields the
    // caller's bundle.
    final Bundle bundleToUse = buildBundle(urlString, bundle);
    // When access is refused the menu flag is cleared and false is returned.
    if (accessControlHandler.shouldProceed(urlString, theContext)) {

      if (type.equals(NavigationType.ACTIVITY)) {
        Class<? extends Activity> theControllerClass = UrlMap.getInstance().controllerForUrl(urlString);
        // A url with no mapped controller clears the menu flag and fails. A failed launch does the
        // same below.
        if (theControllerClass == null) {
          CCLogger.warn(TAG, "openUrl:" + urlString + " class not found, failed to open");
          AnalyticsEngine.setNextPageViewFromMenu(false);
          return result;
        } else {
          result = openNXUrl(
              urlString, 
              theContext, 
              flags,
              urlToOpenAfter,
              theControllerClass,
              bundleToUse
              );
          
          if (!result) {
        	  AnalyticsEngine.setNextPageViewFromMenu(false);
          }
        }
      } else {
        // The flag restored by openUrl is taken again here and cleared. For fragments it is
        // re-applied in onPostExecute, just before openFragment, so the value survives the
        // background lookup for this navigation only.
        final boolean shouldTrackNextPageViewFromMenu = AnalyticsEngine.getNextPageViewFromMenu().getAndSet(false);        
        if (type.equals(NavigationType.FRAGMENT)) {
          if (theContext instanceof FragmentActivity) {
            final FragmentActivity fragmentActivity = (FragmentActivity) theContext;
            final String finalUrl = urlString;
            
            // The fragment is built on the shared thread pool and shown later on the main thread.
            // The true returned below therefore means the lookup started, not that the fragment is
            // on screen.
            new AsyncTask<Void, Integer, Fragment>() {
              private static final String TAG = "OpenUrlTask";
              @Override
              protected Fragment doInBackground(Void... params) {
                if (DEBUG) {
                  CCLogger.log(TAG, "doInBackground", String.format("fragment = %s, context = %s, " +
                      "tagBackstack = %s, url = %s", null, theContext, true, finalUrl));
                }
                // Fragments such as ListFragment make a Handler when constructed, which needs a Looper.
                if (Looper.myLooper() == null) Looper.prepare();
                return FragmentFactory.from(finalUrl, bundleToUse != null ? bundleToUse : new Bundle());
              } 
              
              @Override
              protected void onPostExecute(Fragment fragment) {
                AnalyticsEngine.setNextPageViewFromMenu(shouldTrackNextPageViewFromMenu);
                Navigator.getInstance().openFragment(fragment, fragmentActivity, true, finalUrl);
              }
              
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            CCLogger.warn(Navigator.class.getSimpleName() 
                + ":openUrl cannot open fragment without FragmentActivity context.  openFailed");            
            return result;
          }
        } else {
          CCLogger.warn(String.format("%s:openUrl failed to launch.  fragment or controller unbound to %s", Navigator.class.getSimpleName(), urlString));
          return result;
        }
      }
    } else {
      AnalyticsEngine.setNextPageViewFromMenu(false);
      return false;
    }
    return true;
  }

  /**
   * This method will pull the query parameters out of the string. It also includes
   * A special case statement in it for the click url which will pull the click short name as a query parameter.
   * @param urlString
   * @return
   * @throws IllegalArgumentException
   */
  private static Hashtable<String, String> generateQueryParamMap(String urlString) throws IllegalArgumentException {
    Hashtable<String, String> queryParamMap = NavigatorUrl.parseQueryParameters(urlString);

    // Click urls also carry their last path segment as clickShortName. For example, a path ending
    // in "/promo" adds clickShortName=promo.
    if (NavigationType.isClickUrl(urlString)) {
      Uri aUri = Uri.parse(urlString);
      String clickShortName = aUri.getLastPathSegment();
      queryParamMap.put("clickShortName", clickShortName);
    }

    return queryParamMap;
  }

  /**
   * Open a fragment in the passed FragmentActivity
   * 
   * @param fragment The fragment to launch. If this is null, or the context is
   *          null no action takes place.
   * @param context The FragmentActivity to launch to. If this is null, or the
   *          passed fragment is null no action takes place.
   * @param tagBackstack Whether the transaction should be added to the backstack.
   * @param url The url of the fragment.
   * @return Whether the page was launched or not.
   */
  final boolean openFragment(final Fragment fragment, final FragmentActivity context,
      boolean tagBackstack, final String url) {
    boolean result = false;

    // Null fragment or activity is a no-op returning false.
    if (fragment == null || context == null) return result;

    // Don't navigate while the app is in the background
    if (!ApplicationDelegate.isForegrounded()) {
      CCLogger.warn(TAG, "openFragment: cannot navigate to fragment while in background. url="
          + url);
    } else if (transactionIsPending.get()) {
      CCLogger.warn(TAG, "openFragment: ", "pending transaction exists.");
    } else {
      if (DEBUG) {
        CCLogger.log(TAG,
            "openFragment",
            String.format("fragment = %s, context = %s, tagBackstack = %s, url = %s", fragment,
                context, tagBackstack, url));
      }

      Fragment oldFragment;
      synchronized (this) {
        oldFragment = context.getSupportFragmentManager().findFragmentByTag("centerFragment");

        // Re-showing the fragment that is already the center fragment does nothing and returns
        // false.
        if (fragment == oldFragment) {
          return result;
        }
      }

      if (url.startsWith("nx://attendees")) {
        // reset a temporary browse display mode back to search only
        String attendeeListDisplayMode = EventSetting.settingValueForName("attendee_list_display_mode");
        // Opening attendees turns a temporary browse mode back to search only before the list is
        // shown.
        if ("temp_browse".equals(attendeeListDisplayMode)) {
          EventSetting.saveSettingValueForName("search_only", "attendee_list_display_mode");
        }

      }

      final FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      
      // All center content lives in R.id.container under the "centerFragment" tag. The first one
      // is added, and later ones replace it.
      if (context.getSupportFragmentManager().findFragmentByTag("centerFragment") != null) {
        transaction.replace(R.id.container, fragment, "centerFragment");
      } else {
        transaction.add(R.id.container, fragment, "centerFragment");
      }

      if (tagBackstack) {
        // so long as the URL is not the home view reopened with the same fragment class we'll tag it for the backstack
        if (!isURLHomeAndIsSameClass(url, fragment, oldFragment)) {
          // The back stack entry is named by url. isSameFragment reads this name back.
          transaction.addToBackStack(url);
        }
      }

      ErrorTracker.leaveUrlBreadcrumb(url);

      transaction.commit();
      result = true;
    }

    return result;
  }

  /**
   * This method will determine based on the url and the arguments if the view
   * is about to be re-opened for the home view.
   * 
   * @param url The url string.
   * @param newFrag The new fragment to compare against.
   * @param oldFrag The old fragment to compare against.
   * @return
   */
  private boolean isURLHomeAndIsSameClass(final String url, Fragment newFrag,
      Fragment oldFrag) {
    boolean result = false;
    if (oldFrag != null && newFrag != null) {
      final boolean isUrlHome = ("nx://home").equals(url);
      final boolean isSameFragment = oldFrag.getClass().equals(newFrag.getClass());
      if (isUrlHome && isSameFragment) {
        result = true;
      }
    }
    return result;
  }

  /**
   * This method will launch a webview based on the passed url string.
   * 
   * @param urlString The url string to launch the webview with.
   * @param theContext The context.
   * @param flags Any supplied flags.
   * @return Whether the transition was successful or not.
   */
  private boolean openWeb(
      final String urlString, 
      final Context theContext, 
      int flags
      ) {
    boolean result = false;
    Intent webIntent = getWebIntentFromUrl(urlString, flags);

    if ((webIntent != null) && (theContext != null)) {
      try {
        theContext.startActivity(webIntent);
        result = true;
      } catch (ActivityNotFoundException e) {
        Toast.makeText(theContext, "No Application Available to View " + urlString,
            Toast.LENGTH_SHORT).show();
      }
    }
    return result;
  }

  /**
   * This method will take the passed url and turn it into an intent where it can be executed in a web viewer.
   * @param urlToOpen The url to open.
   * @param flags Any flags to use in the intent.
   * @return
   */
  private Intent getWebIntentFromUrl(final String urlToOpen, int flags) {
    Intent intent = null;
    if (urlToOpen != null) {
      String modifiedUrl = urlToOpen;
      // sometimes the HTML can cause a bad url
      // to make it more friendly for the browser to open, replace it
      // verify that uri is made
      modifiedUrl = modifiedUrl.replaceFirst("HTTPS", "https");
      modifiedUrl = modifiedUrl.replaceFirst("HTTP", "http");

      // Update the intent flags:
      int commonFlags = Intent.FLAG_ACTIVITY_NO_HISTORY
          | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_FROM_BACKGROUND;
      // -1 uses only the common flags; any other value is combined with them.
      if (flags == -1) {
        flags = commonFlags;
      } else {
        flags = flags | commonFlags;
      }

      Uri theUri = Uri.parse(modifiedUrl);
      intent = new Intent(Intent.ACTION_VIEW, theUri);
      intent.addFlags(flags);
    }
    return intent;
  }

  /**
   * Open the pdf stored at the passed path in a viewer with a specified context.
   * If no viewer is installed the user is asked to look for one in the market.
   * @param pathToAsset The path that the asset resides at.
   * @param theContext The context to use to spawn a viewer.
   */
  void onAssetReady(final String pathToAsset, final Context theContext) {
    //Now open the file
    File asset = new File(pathToAsset);
    Intent intent = null;
    if (asset != null && asset.exists()) {
      intent = new Intent(Intent.ACTION_VIEW);
      Uri wrappedUri = Uri.fromFile(asset);
      intent.setDataAndType(wrappedUri, "application/pdf");
      // A local file is opened as application/pdf in a new task, clearing any activities above an
      // existing instance of the viewer.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      // A path that is not an existing file is parsed as an intent: URI. Clearing the component
      // and selector and adding BROWSABLE means it resolves by action, data and category rather
      // than by any class named in the string.
      try {
        intent = Intent.parseUri(pathToAsset, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      } catch (URISyntaxException e) {
        CCLogger.warn(
            TAG, 
            "openPdfUrl",
            String.format("Error launching online PDF. urlString =%s, theContext = %s. Error message = %s", pathToAsset, theContext, e.getLocalizedMessage())
            );
        return;
      }
    }

    try {
      theContext.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      CCLogger.warn(
          TAG, 
          "openPdfUrl",
          String.format("Error launching PDF file. urlString =%s, theContext = %s. Error message = %s", pathToAsset, theContext, e.getLocalizedMessage())
          );

      // Ask the user if they would like us to suggest an app to them.
      AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
      builder.setTitle(com.pelnenix.bearing.R.string.cc_no_pdf_viewer);
      builder.setMessage(com.pelnenix.bearing.R.string.download_pdf_viewer);
      builder.setPositiveButton(android.R.string.yes,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // "Send the user to the market" by opening google play to the pdf search in apps.
              Intent marketIntent = new Intent(Intent.ACTION_VIEW);
              marketIntent.setData(Uri
                  .parse("market://search?q=pdf&c=apps"));
              try {
                theContext.startActivity(marketIntent);
              } catch (ActivityNotFoundException e) {
                // error suggest an pdf app on market due to market not
                // installed.
                CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed");
              }
            }
          });
      builder.setNegativeButton(android.R.string.no,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
              dialogInterface.dismiss();
            }
          });

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }
  
  boolean isSameFragment(FragmentManager mgr, String url) {
    boolean result = false;
    if (mgr.getBackStackEntryCount() != 0) {
      // Check the url and see if we're launching the same stuff
      String compare = mgr.getBackStackEntryAt(
          mgr.getBackStackEntryCount() - 1).getName();
  
      // Compares against the top back stack entry's name. Any two attendee urls count as the same
      // screen.
      if (url.equals(compare) || (
          url.startsWith("nx://attendees") && compare.startsWith("nx://attendees"))) {
        result = true;
      }
    }
    return result;
  }
   
  /////////////////////////////////////////////////////////////////////////////////
  // Search methods - could be fleshed out as a controller or adapter in the future.
  
  public void handleSearch(final FragmentActivity activity, Intent intent) {
    
    // A null intent is replaced by an empty one so both extras read as null and the full text path
    // is taken.
    if(intent == null) {
      intent = new Intent();
    }
    
    String searchQuery = intent.getStringExtra(SearchManager.QUERY);
    Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
    
    if (appData == null) {
      // show full text results
      Fragment fragment = activity.getSupportFragmentManager()
          .findFragmentByTag("centerFragment");
      
      FullTextSearchFragment ftsFragment;
      // An existing full text fragment in the center is reused with the new query. openFragment
      // then ignores it as the same instance.
      if (fragment != null && fragment instanceof FullTextSearchFragment) {
        ftsFragment = (FullTextSearchFragment) fragment;
      } else {
        ftsFragment = new FullTextSearchFragment();
      }
      ftsFragment.setSearchQuery(searchQuery);
      
      // openFragment will check to see if the fragment is the same and will
      // handle replace or setting
      this.openFragment(ftsFragment, activity, true, "nx://fullTextSearch");
    } else {
      // With app data, the search goes back to the source url with a "search" query parameter. The
      // app data rides along as extras.
      String nxUrl = appData.getString("source");
      CompassUriBuilder builder = new CompassUriBuilder();
      builder.encodedPath(nxUrl);
      builder.appendQueryParameter("search", searchQuery);

      this.openUrl(builder.toString(), activity, -1, appData);
    }
  }

  /*******************************************************************
   * Initialize a new launch to an event.
   * 
   * Checks if the event is downloaded then sets the selected event and
   * returns an intent to the splash screen, or null if the event can't be launched.
   *******************************************************************/
  public Intent launchEventGuide(Context context, String eventOid) {
    if (DEBUG) {
      CCLogger.log(TAG, "launchEvent", String.format("context = %s, eventOid : %s", context, eventOid));
    }

    Intent intent = null;
    // Nothing is selected or returned unless the oid is non-empty and
    // Event.setIsDownloadedForEvent returns true. The caller gets null otherwise.
    if (!StringUtility.isNullOrEmpty(eventOid) && Event.setIsDownloadedForEvent(eventOid)) {
      Event.setSelectedEvent(eventOid);

      Event event = SyncObject.findFirstByOid(Event.class, eventOid);

      intent = new Intent(context, SplashController.class);
      intent.putExtra("com.pelnenix.activeEvent", event);
    }

    return intent;
  }
  
  public void returnToEventDirectory(Context activity) {
	    // SINGLE_TOP with CLEAR_TOP reuses an existing directory instance and removes the
	    // activities above it.
	    openUrl("nx://eventDirectory", activity, Intent.FLAG_ACTIVITY_SINGLE_TOP
	        | Intent.FLAG_ACTIVITY_CLEAR_TOP, null, null);
  }
  
  public void showProfileSettings(Context activity) {
    showProfileSettings(null, null, activity);
  }
  
  public void showProfileSettings(String anchor, String linkTo, Context activity) {
    if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
      SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
    } else {
      String url = String.format("%s/?%s=%s", "nx://userEdit",
          "url",
          "profile");
      if (!StringUtility.isNullOrEmpty(anchor)) {
        url = String.format("%s&%s=%s", url,
            "anchor",
            anchor);
      } else if (!StringUtility.isNullOrEmpty(linkTo)) {
        url = String.format("%s&%s=%s", url,
            "link_to", linkTo);
      } 
      openUrl(url, activity);
    }
    
  }
  
  public void showAccountSettings(Context activity) {
    if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
      SimpleAlertDialogBuilder.showCheckConnectivityDialog(activity);
    } else {
      String url = String.format("%s/?%s=%s", "nx://userEdit",
          "url",
          "account");
      
      // The context must be a FragmentActivity. With an event selected and no "access_handler"
      // fragment present, nothing is opened.
      AccessHandler accessHandler = (AccessHandler) 
          ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("access_handler");
      if (Event.getSelectedEvent() == null) {
        openUrl(url, activity);
      } else if (accessHandler != null) {
        accessHandler.handleAccessToAccountSettings(url, activity);
      }
    }
  }
  
  /**
   * This method will handle the click of a connectivity error view, this will know if it should
   * be a standard url or search intent from the activity.
   * @param url The url to navigate to.
   * @param activity The context to navigate from.
   */
  public void navigateToUrl(String url, Context activity) {
    if (url == null || activity == null) {
      return;
    }
    //For search we start the search from the activity so the intent is propagated correctly.
    if (activity instanceof FragmentActivity && url.startsWith("nx://fullTextSearch")) {
      ((FragmentActivity)activity).startSearch(null, false, null, false);
    } else { 
      if (DEBUG) {
        CCLogger.log(
            TAG, 
            String.format("onClick: opening url = %s", url)
            );
      }
      
      Navigator.getInstance().openUrl(url, activity);
    } 
  }
  
  public interface NxUrlDefined {
    public Uri getNxUrl();
  }
  
  /////////////////////////////////////////////////////////////////////////////////
  // Temporary methods should refactor out:
  /**
   * Opens the detail page of the attendee with the passed oid.
   * @param activity The context to navigate from.
   * @param oid The attendee oid.
   */
  public void showAttendeeDetail(Context activity, String oid) {
    if (!TextUtils.isEmpty(oid)) {

      CompassUriBuilder builder = new CompassUriBuilder();
      builder.encodedPath("nx://detail");
      builder.appendQueryParameter("tableName", "attendees");
      builder.appendQueryParameter("oid", oid);
      final String navigateUrl = builder.toString();

      navigateToUrl(navigateUrl, activity);
    }
  }

  /**
   * Compare the url with the url of the current center fragment, but normalize it first.
   * @param context
   * @param urlString
   * @return
   */
  public static boolean isSame(Context context, String urlString) {
    Event event = ActiveEventHelper.getActiveEvent(context);
    // Both urls are normalized the same way before comparing. Only center fragments implementing
    // NxUrlDefined can match.
    final String sanitizedUrlString = NavigatorUrl.interceptScheduleRelatedUrl(urlString, ActiveEventHelper.getActiveEvent(context));
    final Uri targetUri = EventContentProvider.urlToUri(sanitizedUrlString, event);
    if (context instanceof FragmentActivity) {
      Fragment activeFrag = ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag("centerFragment");
      if (activeFrag instanceof NxUrlDefined && ((NxUrlDefined)activeFrag).getNxUrl().equals(targetUri)) {
        return true;
      }
    }
    return false;
  }

}
