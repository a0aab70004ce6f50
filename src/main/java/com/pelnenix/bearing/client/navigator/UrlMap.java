package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

/**
 * Singleton class to manage mapping of URI strings to class names
 *
 */
public class UrlMap {


    static {
        // The instance is created when the class loads, but its mappings are not. They are built
        // on the first getInstance() call, because building them loads classes and reads the
        // tablet and feature-flag settings.
        initializeClass();
    }

    /***
     * Here we are declaring a Singleton's instance
     */
    private static UrlMap instance;

    //Here we define all the mapping that maps an url string with its correspondent View Controller class
    protected ArrayMap<String, Class<? extends Activity>> controllerMappings = new ArrayMap<>();

    //Here we defined all the mapping that maps an url string with its correspondent Fragment
    protected ArrayMap<String, Class<? extends Fragment>> fragmentMappings = null;

    /**
     * Private, so only this class creates instances. The field initializers leave
     * controllerMappings empty and fragmentMappings null.
     */
    private UrlMap() {

    }

    private static void initializeClass() {
        //Create the Class instance
        instance = new UrlMap();
    }

    /***
     * Getter method of the singleton
     * @return the singleton, with its mappings set up
     */
    public static UrlMap getInstance() {
        //If the instance is null then I create the instance
        if (instance == null) {
            // Normally the static initializer has already set the instance. This check covers the
            // case where it has not.
            instance = new UrlMap();
        }

        //If there are not controllerMappings defined I setup all the controller mappings
        if( ( instance.controllerMappings == null ) || ( instance.controllerMappings.size() == 0 ) ) {
            // An empty map triggers setup. If every controller class failed to load, setup runs
            // again on each call.
            instance.setupControllerMappings();
        }

        //If there are not Fragment Mappings defined I setup all the fragment mappings
        if( ( instance.fragmentMappings == null ) || ( instance.fragmentMappings.size() == 0 ) ) {
            instance.setupFragmentMappings();
        }
        //Return the singleton
        return instance;
    }

    /***
     * Method to setup all of the mapped controller classes for URL strings
     */
    protected void setupControllerMappings() {
        //Check if the map is null if so then create a new one
        if ( controllerMappings == null ) {
            controllerMappings = new ArrayMap<>();
        }

        //Method that maps every single url string with its correspondent view controller
        mapUrlToViewControllerClassName("nx://eventDirectory", "EventDirectoryController");
        // Several hosts may share one class. The two splash hosts both resolve to
        // SplashController.
        mapUrlToViewControllerClassName("nx://eventSplashScreen", "SplashController");
        mapUrlToViewControllerClassName("nx://eventSplashForScreenShots", "SplashController");
        mapUrlToViewControllerClassName("nx://eventGuide", "EventGuideController");
        mapUrlToViewControllerClassName("nx://click", "ClickGameController");
        mapUrlToViewControllerClassName("nx://qrScan", "QRScanController");
        mapUrlToViewControllerClassName( "nx://leadScanner", "LeadScanController");
        mapUrlToViewControllerClassName("nx://authentication", "AuthenticationController");
        // userEdit and compassProfile both open MyAccountController.
        mapUrlToViewControllerClassName("nx://userEdit", "MyAccountController");
        mapUrlToViewControllerClassName("nx://compassProfile", "MyAccountController");
        // Beacon activities are given by canonical name. The "com.pelnenix" prefix makes
        // viewControllerClassForName pass it to Class.forName unchanged instead of expanding it.
        mapUrlToViewControllerClassName( "nx://beacons", BeaconHistoryActivity.class.getCanonicalName() );
        mapUrlToViewControllerClassName( "nx://beaconTriggers", BeaconRegionsActivity.class.getCanonicalName() );
        // beaconHistory and beacons resolve to the same activity.
        mapUrlToViewControllerClassName( "nx://beaconHistory", BeaconHistoryActivity.class.getCanonicalName() );
    }

    /***
     * Method that maps the given url with the given class name
     * @param aUrl
     * @param aViewControllerShortClassName
     */
    protected void mapUrlToViewControllerClassName( String aUrl, String aViewControllerShortClassName ) {
        //Return the real class the correspondent String class name
        Class<? extends Activity> theClass = viewControllerClassForName( aViewControllerShortClassName );
        //Maps the URL url with the correspondent Class
        mapUrlToViewController( aUrl, theClass );
    }

    /***
     * Method that maps the given url with the given ActivityClass
     * @param aUrl
     * @param aController
     */
    protected void mapUrlToViewController( String aUrl, Class< ? extends  Activity> aController ) {
        //Get the specific url string
        String hostName = hostNameFromUrl( aUrl );
        //If the urls and the class are not equals to null map them
        if ( hostName != null && aController != null ) {
            // put replaces any earlier class for the same host. A URL whose class failed to load
            // gets no entry, so isController returns false for it.
            controllerMappings.put( hostName, aController );
        }
    }

    /***
     * Return the type Class object associated with the class or
     * interface with the given string name.
     * @param aClassName
     * @return the class, or null if it cannot be loaded
     */
    protected Class< ? extends Activity> viewControllerClassForName( String aClassName ) {
        // Stays null for a null name or a failed load. Callers treat null as "do not map".
        Class< ? extends Activity> viewControllerClass = null;

        //Return the real class the correspondent String class name
        if ( aClassName == null ) {
            viewControllerClass = null;
        } else {
            try {
                // Names starting with "com.pelnenix" are taken as fully qualified. Any other
                // name is expanded by ClassUtility before loading.
                viewControllerClass = (Class< ? extends Activity >) Class.forName( aClassName.startsWith("com.pelnenix") ? aClassName : ClassUtility.classFullNameWithRelativeString(aClassName));
            } catch (ClassNotFoundException | NullPointerException aClassNotFoundException) {
                // A missing class is logged and gives null, so one bad entry skips that mapping
                // instead of aborting the whole setup.
                CCLogger.error("Class was not found: " + aClassNotFoundException.getMessage());
                viewControllerClass = null;
            } catch (ClassCastException caste) {
                CCLogger.error( "Class not an instance of ViewController: " + caste.getMessage() );
                viewControllerClass = null;
            }
        }
        return viewControllerClass;
    }

    /**
     * Method that helps me know if a given string url is a controller or not
     * @param url
     * @return true if the url is mapped to a controller
     */
    public boolean isController( String url ) {
        //The default value is false
        boolean result = false;
        //Check if the url is null if so
        if(  url == null ) {
            //result is false
            result = false;
        } else {
            //Get the specific url
            String hostname = hostNameFromUrl( url );
            //Check if the hostname is a controller or not
            result = controllerMappings.containsKey( hostname );
        }
        // A null URL always gives false. A URL with no host also gives false, because no null key
        // is ever inserted.
        return result;
    }


    /***
     * Method that maps every url with its correspondent Fragment
     */
    protected void setupFragmentMappings() {
        //Check if the fragment map is null
        if ( fragmentMappings == null ) {
            // Unlike controllerMappings, this map starts out null and is created on the first
            // setup.
            fragmentMappings = new ArrayMap< String, Class<? extends Fragment> >();
        }

        //If the current device is a Tablet
        if ( ApplicationDelegate.isTablet() ) {
            //Map the home url with the Tablet splash class
            mapUrlToFragmentClassName("nx://home", "TabletSplashFragment");
        } else {
            //Otherwise just map the home url with the LaunchAreaFragment
            mapUrlToFragmentClassName("nx://home", "LaunchAreaFragment");
        }

        //All the following lines describe the specific mapping between the url string
        // with the fragment class name
        mapUrlToFragmentClassName( "nx://gallery", "GalleryDispatchHelper" );
        // Gallery hosts share no class. gallery goes through GalleryDispatchHelper, while the grid
        // and slideshow hosts name their fragments directly.
        mapUrlToFragmentClassName( "nx://galleryGrid", "GalleryGridFragment" );
        mapUrlToFragmentClassName( "nx://gallerySlideshow", "GalleryDetailFragment" );
        mapUrlToFragmentClassName("nx://customList", "CustomListFragment");
        // list, listWithSearch and multilevelList all resolve to MultilevelListFragment, so the
        // host alone does not tell them apart here.
        mapUrlToFragmentClassName("nx://list", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://listWithSearch", "MultilevelListFragment");
        mapUrlToFragmentClassName("nx://multilevelList", "MultilevelListFragment");
        mapUrlToFragmentClassName( "nx://itemsAtLocation", "ItemsAtLocationFragment" );
        mapUrlToFragmentClassName( "nx://notifications", "EventNotificationsFragment" );
        mapUrlToFragmentClassName( "nx://twitter", "TwitterWebViewFragment" );
        mapUrlToFragmentClassName( "nx://detail", "DetailFragment" );
        mapUrlToFragmentClassName( "nx://sessionDetail", "SessionDetailFragment" );
        mapUrlToFragmentClassName( "nx://personDetail", "PersonDetailFragment" );
        mapUrlToFragmentClassName( "nx://leadsList", "LeadScanningFragment" );
        mapUrlToFragmentClassName( "nx://contacts", "ContactListFragment" );
        mapUrlToFragmentClassName( "nx://contactExport", "ContactListExportFragment" );
        mapUrlToFragmentClassName( "nx://duplicateContactExport", "DuplicateContactListExportFragment" );
        mapUrlToFragmentClassName( "nx://notes", "MyNotesListFragment" );
        mapUrlToFragmentClassName( "nx://notesDetail", "MyNoteDetailFragment" );
        mapUrlToFragmentClassName( "nx://notesEdit", "MyNoteEditFragment" );
        mapUrlToFragmentClassName( "nx://myBadge", "MyBadgeDialogFragment" );
        mapUrlToFragmentClassName("nx://geoMap", "GeoMapFragment");
        // mapToMappable and map both resolve to MapDispatchHelper.
        mapUrlToFragmentClassName("nx://mapToMappable", "MapDispatchHelper");
        mapUrlToFragmentClassName("nx://map", "MapDispatchHelper");
        mapUrlToFragmentClassName( "nx://fullTextSearch", "FullTextSearchFragment" );
        // The debug hosts are mapped on every device, with no feature check.
        mapUrlToFragmentClassName("nx://debug", "DiagnosticFragment");
        mapUrlToFragmentClassName("nx://debugDatabase", "DebugDatabaseFragment");
        mapUrlToFragmentClassName("nx://debugFeatureFlags", "DebugFeatureFlagsFragment");
        mapUrlToFragmentClassName("nx://debugSmartNetworking", "DebugSmartNetworkingFragment");
        mapUrlToFragmentClassName( "nx://imageCropperPrototype", "DebugImageCropperPrototype" );
        mapUrlToFragmentClassName( "nx://imageCropperResult", "DebugImageCropperResult" );
        mapUrlToFragmentClassName("nx://debugGame", "DebugGameFragment");
        mapUrlToFragmentClassName( "nx://attendees", "AttendeeListFragment");
        mapUrlToFragmentClassName( "nx://eventCompass", "SocialFeedFragment" );
        mapUrlToFragmentClassName( "nx://sendMessage", "SendMessageFragment" );
        mapUrlToFragmentClassName( "nx://inbox", "InboxFragment" );
        // add mapping for the restricted content fragment
        mapUrlToFragmentClassName( "nx://restrictedContent", "RestrictedContentFragment" );

        //Check if the feature for attendee_appointments is enabled or not
        if (ApplicationSettings.isFeatureEnabled( "attendee_appointments" ) &&
            Event.isFeatureEnabled( Event.Feature.ATTENDEE_APPOINTMENTS ) ) {
            //Use the right fragment for the My Schedule tab
            mapUrlToFragmentClassName("nx://mySchedule", "NestedMyScheduleTabsController");
        } else {
            //Use the default My Schedule tab
            mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
        }

        //Check if the updated schedule format is available or not
        if (ApplicationSettings.isFeatureEnabled("updated_schedule_format")) {
            //Map the activities url with the correspondent ScheduleTabsFragment
            mapUrlToFragmentClassName("nx://activities", "ScheduleTabsFragment");
        }
        mapUrlToFragmentClassName("nx://game", "com.pelnenix.bearing.game.GameFragment");
    }

    /**
     * Method that helps me know if a given string url is a fragment or not
     * @param url
     * @return true if the url is mapped to a fragment
     */
    public boolean isFragment( String url ) {
        //The default value is false
        boolean result = false;
        //Check if the url is null
        if( url == null ) {
            //If yes then the result is false
            result = false;
        } else {
            //Get the specific hostname with a given url
            String hostname = hostNameFromUrl( url );
            // A host that failed to parse or was never mapped gives false. mapUrlToFragment never
            // stores a null key.
            result = fragmentMappings.containsKey( hostname );
        }
        return result;
    }


    /***
     * Map the given string url with the specific Fragment that is passed as value
     * @param aUrl
     * @param aFragmentShortClassName
     */
    protected void mapUrlToFragmentClassName( String aUrl, String aFragmentShortClassName ) {
        //First of all we get the specific class with the fragment name
        Class<? extends Fragment> theClass = fragmentClassForName( aFragmentShortClassName );
        //Then with the FragmentClass and the aUrl I map both of them correctly
        mapUrlToFragment( aUrl, theClass );
    }

    /***
     * Method that maps the given Url with the given Fragment Class
     * @param aUrl
     * @param aFragment
     */
    protected void mapUrlToFragment( String aUrl, Class<? extends Fragment> aFragment ) {
        //First of all get the given hostname from url
        String hostName = hostNameFromUrl( aUrl );
        //If the hostname and  the Fragment Class are not null then just insert the correspondent mapping
        if ( hostName != null && aFragment != null) {
            fragmentMappings.put( hostName, aFragment );
        }
    }

    /**
     * Return the type Class object associated with the class or
     * interface with the given string name.
     * @param aClassName
     * @return the class, or null if it cannot be loaded
     */
    protected Class<? extends Fragment> fragmentClassForName( String aClassName) {
        Class<? extends Fragment> fragmentClass = null;
        //Check if the given aClassName is null if
        if ( aClassName == null ) {

            //So return null
            fragmentClass = null;

        } else {
            // Uses the same prefix rule as viewControllerClassForName. A short name is expanded by
            // ClassUtility, and a "com.pelnenix" name is loaded as is.
            try {
                //Otherwise return the specific full qualified name with the relative relative String
                fragmentClass = (Class<? extends Fragment>) Class.forName( aClassName.startsWith("com.pelnenix") ? aClassName : ClassUtility.classFullNameWithRelativeString( aClassName ) );
            } catch (ClassNotFoundException | NullPointerException aClassNotFoundException) {
                // A failed load is logged and yields null, and mapUrlToFragment then skips the
                // entry.
                CCLogger.error("Class was not found: " + aClassNotFoundException.getMessage());
                fragmentClass = null;
            } catch (ClassCastException caste) {
                CCLogger.error("Class not an instance of ViewController: " + caste.getMessage());
                fragmentClass = null;
            }
        }
        return fragmentClass;
    }

    /***
     * Method that returns the mapped ControllerClass for the given aUrl
     * @param aUrl
     * @return the mapped controller class, or null
     */
    protected Class<? extends  Activity> controllerForUrl( String aUrl ) {
        //Get the specific hostname String substring
        String hostname = hostNameFromUrl( aUrl );
        //Return the controller class
        return controllerMappings.get(hostname);
    }

    /***
     * Given a String url then we return the correspondent FragmentClass based on the hostname
     * that is present in the given url
     * @param aUrl
     * @return the mapped fragment class, or null
     */
    protected Class< ? extends Fragment > fragmentForUrl( String aUrl ) {
        //Get the hostname String substring present in the given url
        String hostname = hostNameFromUrl( aUrl );

        //Check if the feature for attendee_appointments is enabled or not
        if( ApplicationSettings.isFeatureEnabled( "attendee_appointments" ) &&
            Event.isFeatureEnabled( Event.Feature.ATTENDEE_APPOINTMENTS ) ) {
            //Use the right fragment for the My Schedule tab
            mapUrlToFragmentClassName("nx://mySchedule", "NestedMyScheduleTabsController");
        } else {
            //Use the default My Schedule tab
            mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
        }

        //Then return the correspondent FragmentClass for the HostName
        return fragmentMappings.get( hostname );
    }

    /**
     * Given a String url this method helps me return the host name of the url
     * @param aUrl is the url then I want to find the hostname
     * @return the host name, or null
     */
    protected String hostNameFromUrl( String aUrl ) {
        // it appears that not all urls are of the format nx://name ("http://www.google.com" is not)
        String hostName = null;
        //Check if the aUrl is null if so just return null
        if ( aUrl == null ) {
            // A null URL yields a null host, which matches no key.
            hostName = null;
        } else {
            try {
                Uri aUri= Uri.parse(aUrl);
                // A string with no scheme and authority, such as "home", has no host. It therefore
                // returns null and matches nothing.
                hostName = aUri.getHost();
            } catch(Exception exc) {
                // if it wasn't parsable by a Uri then return this first/whole part
                hostName = aUrl;
            }
        }
        // If parsing threw, the whole input string is used as the key.
        return hostName;
    }
}
