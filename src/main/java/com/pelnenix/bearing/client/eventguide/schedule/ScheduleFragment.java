/*
 * Shows an event's schedule as a list with date section headers, filtered by a day spinner, in one
 * of two modes: mode 0 reads the event's activity-tracks list and supports a filter banner, while
 * mode 1 reads my-schedule and offers add and export actions. The spinner's selected day sets
 * currentDate, which goes into the list Uri and the loader's selection. Loader 200 builds a
 * CursorLoader whose cursor feeds ScheduleRecyclerAdapter, which DateSectionedRecyclerViewAdapter
 * wraps. A ContentObserver registered in onStart and removed in onStop refreshes the spinner on
 * data changes, and SpinnerUpdateRunnable restarts the loader whenever the list's tag differs from
 * currentDate. View setup runs in order: time format, then adapters, then spinner.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ChangesTracker;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.view.SectionParcelable;
import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.DividerItemDecoration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is responsible for showing the schedule list
 */
public class ScheduleFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, Navigator.NxUrlDefined {
    private static final String TAG = ScheduleFragment.class.getSimpleName();

    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Wraps adapter and adds the section headers; this is the adapter the RecyclerView holds. Its
     * section state is carried in savedSectionParcelable across view and instance recreation.
     */
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;

    /**
     * Row adapter fed with the loader's cursor; initAdapter creates it once and reuses it for
     * later views.
     */
    private ScheduleRecyclerAdapter adapter;
    private Spinner daySpinner;
    /**
     * Supplies the spinner's day entries and the selection for each day; it is saved under
     * "spinner_model" so a recreated fragment keeps the same days.
     */
    private ScheduleSpinnerModel spinnerModel;
    private ScheduleSpinnerAdapter spinnerAdapter;
    /**
     * Identifier of the selected day as produced by the spinner model. It is appended to the list
     * Uri and compared with the RecyclerView's tag, which onLoadFinished sets to the day last
     * loaded, to decide whether a reload is needed. It is null until restored or until
     * SpinnerUpdateRunnable fills in the default day.
     */
    private String currentDate;

    /**
     * Section state captured in onDestroyView or onSaveInstanceState. When set, onLoadFinished
     * restores it instead of rebuilding the sections and then clears it. Add, edit and filter
     * results clear it so new data is sectioned from scratch.
     */
    private SectionParcelable savedSectionParcelable;
    /**
     * Single observer shared by both registrations in onStart; onStop unregisters it and sets it
     * to null so the next start creates a fresh one.
     */
    private ContentObserver observer;
    private AccessHandler accessHandler;
    /**
     * Scroll position taken in onStop or from the saved bundle; it is applied once after the next
     * load and then cleared.
     */
    private Parcelable listState;
    private DateFormat eventTimeFormat;
    /**
     * 0 selects the activity-tracks list with a filter menu item, and 1 selects my-schedule with
     * the inflated menu. onCreate reads it from the arguments or from saved state.
     */
    private int mode;
    /**
     * Current filter; onCreate replaces a null value with a no-filter object. It is saved with the
     * instance state and passed to the filter screen.
     */
    ScheduleFilterObject filterObject;
    /**
     * Set by setUserVisibleHint in mode 0, so that onStart registers the schedule-view player
     * action only while the page is visible.
     */
    private boolean showAchievement;

    /**
     * Last menu passed to onPrepareOptionsMenu; showExportButton does nothing until this is set.
     */
    Menu menu;

    /**
     * When true, the next SpinnerUpdateRunnable run restarts the loader even if the day is
     * unchanged, and then resets the flag to false.
     */
    boolean hasChanged;

    /**
     * Given to the row adapter in restoreSavedViewState. A null or empty oid opens the add screen
     * with no item; otherwise the matching ScheduleItem is sent along.
     */
    public interface ScheduleAddEventListener {
        void showAddEventScreen(String oid);
    }

    protected int getMode() {
        return mode;
    }

    /**
     * Returns the list Uri for the current mode and the selected date.
     */
    @Override
    protected Uri getListUri() {
        Uri.Builder builder;
        // Mode 0 reads the activity-tracks list and any other mode reads the my-schedule list. The
        // selected day is appended as the last path segment, so each day has its own Uri.
        if(getMode() == 0) {
            builder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(getActivity()), "activity-tracks");
        } else {
            builder = EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(getActivity()), "my-schedule");
        }

        builder.appendPath(currentDate);
        return builder.build();
    }

    /**
     * Tracks visibility so the player action can be registered on start; in my schedule mode
     * refreshes the day spinner.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // In mode 0, visibility only arms the player action for onStart. In other modes, becoming
        // visible while attached refreshes the spinner without forcing a reload; the runnable
        // still reloads if the shown day differs from currentDate.
        if(getMode() == 0) {
            showAchievement = isVisibleToUser && getMode() == 0;
        } else {
            if(isVisibleToUser && isAdded()) {
                spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(false));
            }
        }
    }

    /**
     * Observes the database for changes.
     *
     * @return ContentObserver to notify query to update after db changes.
     */
    private ContentObserver getContentObserver() {
        // Created lazily and reused, so both registrations in onStart share one instance that a
        // single unregister call in onStop removes.
        if (observer == null) {
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // A change to the event Uri itself only updates whether rows offer adding. A
                    // change to either list Uri refreshes the spinner with a forced reload, since
                    // the days and their rows may have changed. Any other Uri is ignored.
                    Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                    if(event != null && AppContentProvider.getEventUri(event).equals(uri)) {
                        adapter.enableScheduleAdd(event.isSessionSchedulingEnabled());
                    } else if(EventContentProvider.buildListUri(event, "activity-tracks").build().equals(uri) || EventContentProvider.buildListUri(event, "my-schedule").build().equals(uri)) {
                        if(spinnerAdapter != null) {
                            spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(true));
                        }
                    }
                }
            };
        }
        return observer;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Mode 1 inflates the menu holding the export and add actions handled in
        // onOptionsItemSelected; mode 0 adds a filter item that is always shown as a custom text
        // view.
        if(getMode() == 1) {
            inflater.inflate(R.menu.myschedule_fragment, menu);
        }
        if(getMode() == 0) {
            MenuItem filterMenuItem = menu.add(com.pelnenix.bearing.R.string.action_schedule_filter);
            TextView filterTextView = buildFilterMenuItem();
            filterMenuItem.setActionView(filterTextView);
            filterMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Builds the filter menu item
     */
    protected TextView buildFilterMenuItem() {
        final int navBarColor = getResources().getColor(R.color.nav_bar_text);
        // The click opens the filter screen with the active event and the current filter. It is
        // started from the parent fragment with request code 99, which onActivityResult here
        // handles in mode 0 by reading the chosen filter back.
        final TextView filterMenu = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), navBarColor, android.R.color.holo_blue_light, android.R.color.transparent,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
                        Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                        intent.putExtra("filter_event", event);
                        intent.putExtra("scheduleFilterObject", filterObject);
                        getParentFragment().startActivityForResult(intent, 99);
                    }
                });
        filterMenu.setText(com.pelnenix.bearing.R.string.action_schedule_filter);
        return filterMenu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // Saved state takes precedence over arguments, so a recreated fragment keeps the day,
        // section state and filter chosen while running, not those it was first created with. The
        // keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            spinnerModel = savedInstanceState.getParcelable("spinner_model");
            currentDate = savedInstanceState.getString("CURRENT_DATE_SELECTION");
            savedSectionParcelable = savedInstanceState.getParcelable("sectionParcelable");
            mode = savedInstanceState.getInt("mode");
            filterObject = savedInstanceState.getParcelable("scheduleFilterObject");
        } else {
            if(args != null) {
                mode = args.getInt("mode");
                filterObject = args.getParcelable("scheduleFilterObject");
            }
        }
        // Falling back to a no-filter object lets later code, such as sendAnalytics, call the
        // filter's methods without null checks.
        if(filterObject == null) {
            filterObject = ScheduleFilterObject.Builder.buildWithNoFilter();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the menu for showExportButton. In mode 1, an ExportAvailabilityTask is started
        // each time the menu is prepared and after each load.
        this.menu = menu;
        if(getMode() == 1) {
            showExportButton();
        }
    }

    private void showExportButton() {
        if (menu != null) {
            new ExportAvailabilityTask(this).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case R.id.action_export:
                exportSchedule();
                handled = true;
                break;
            case R.id.action_add:
                // Add consults the access handler first, and when it redirects to login the add
                // screen is not opened. Without an access handler nothing happens, but the item
                // still counts as handled.
                if(accessHandler != null) {
                    boolean redirectToLoginPage = accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", null, getArguments());
                    if (!redirectToLoginPage) {
                        showAddEventDialog(null);
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void exportSchedule() {
        // The export UI is a dialog fragment added through the activity's fragment manager under
        // the tag "export_calendar_dialog".
        ExportCalendarDialogFragment exportFragment = new ExportCalendarDialogFragment();
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(exportFragment, "export_calendar_dialog")
                .commit();
    }

    private void showAddEventDialog(String oid) {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if (activeEvent != null) {
            // The start time defaults to now; when the spinner has a selection, the day of its
            // Calendar item is used instead. The result passes through DateUtility with the
            // event's time zone and falls back to now if that returns null.
            Date currentDate = new Date();
            if (daySpinner != null && spinnerAdapter != null) {
                int selectedPosition = daySpinner.getSelectedItemPosition();
                if (selectedPosition != Spinner.INVALID_POSITION) {
                    currentDate = new Date(((Calendar) spinnerAdapter.getItem(selectedPosition)).getTimeInMillis());
                }
            }
            Date roundedQuarterHourDate = DateUtility.getCustomActivityStartDateTime(currentDate, TimeZone.getTimeZone(activeEvent.getTimeZone()));
            if (roundedQuarterHourDate == null) {
                roundedQuarterHourDate = new Date();
            }

            Intent intent = new Intent(getActivity(), MyScheduleAddController.class);
            Bundle extras = new Bundle();
            extras.putLong("startDateTime", roundedQuarterHourDate.getTime());

            // A non-empty oid looks up the existing ScheduleItem and sends it along; a null or
            // empty oid sends only the start time.
            if(!TextUtils.isEmpty(oid)) {
                ScheduleItem item = ScheduleItem.findFirstByOid(ScheduleItem.class, oid);
                extras.putParcelable("schedule_item", item);
            }

            intent.putExtras(extras);
            intent.putExtra("com.pelnenix.activeEvent", activeEvent);
            // Request code 1234 is one of the codes onActivityResult treats as a schedule change
            // that needs a reload.
            getActivity().startActivityForResult(intent, 1234);
        }

    }

    @Override
    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scroll position from the saved bundle; it is applied only after the first load finishes.
        if (savedInstanceState != null) {
            listState = getListPositionFromBundle(savedInstanceState);
        }

        daySpinner = (Spinner) view.findViewById(R.id.cc_event_guide_schedule_spinner);

        // Without an active event, no format, adapter or spinner is set up. The order matters:
        // both adapters take eventTimeFormat, and initSpinner may start loader 200, whose results
        // need the adapters.
        final Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
        if (activeEvent != null) {
            initDateFormat(activeEvent);

            initAdapter();

            initSpinner(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            // The event Uri is watched with descendants included; the second registration watches
            // the current mode's list Uri, and both use the same observer.
            Uri uri = AppContentProvider.getEventUri(event);
            getActivity().getContentResolver().registerContentObserver(uri, true, getContentObserver());

            switch (getMode()) {
                case 0 :
                    uri = EventContentProvider.buildListUri(event, "activity-tracks").build();

                    //register our player action for being at this schedule page
                    if(showAchievement && getActivity() instanceof GuideActivity) {
                        ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
                    }
                    break;
                case 1 :
                    uri = EventContentProvider.buildListUri(event, "my-schedule").build();
                    break;
            }

            getActivity().getContentResolver().registerContentObserver(uri, true, getContentObserver());
        }

        // if not already set, grab the registered access handler
        if (accessHandler == null) {
            // Looked up by tag only while no handler is held; a handler found on an earlier start
            // is kept.
            accessHandler = (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");
        }

        updateFilterBanner();

        // The day listener is attached once, through post, so it is set after the current
        // main-thread pass rather than during start. The listener also compares against the loaded
        // day, so a selection matching it does not reload.
        if(daySpinner.getOnItemSelectedListener() == null) {
            daySpinner.post(new Runnable() {
                @Override
                public void run() {
                    daySpinner.setOnItemSelectedListener(new ScheduleOnItemSelectedListener());
                }
            });
        }
    }

    private void updateFilterBanner() {
        // Hides the banner first and shows it only once a display name is known. A filter that has
        // a column but no name yet gets its name looked up in the background from the column and
        // the item oid.
        if(getView() != null) {
            View filterBanner = getView().findViewById(R.id.filter_banner_container);
            filterBanner.setVisibility(View.GONE);
            if (filterObject != null) {
                String filterName = filterObject.getFilterDisplayName();
                if (filterName == null && filterObject.getFilterColumnName() != null) {
                    // Filter name is not known yet, look it up in the background
                    String[] args = new String[]{filterObject.getFilterColumnName(), filterObject.getFilterItemOid()};
                    new FilterNameLookupTask(this).execute(args);
                } else {
                    setFilterBannerText(filterName);
                }
            }
        }
    }

    /**
     * Shows the banner only for a non-null name and wires its clear button; a null name leaves the
     * banner as it was, which updateFilterBanner has already hidden.
     */
    final void setFilterBannerText(String filterName) {
        if(getView() != null) {
            View filterBanner = getView().findViewById(R.id.filter_banner_container);
            if (filterName != null) {
                filterBanner.setVisibility(View.VISIBLE);
                TextView filterBannerText = (TextView) filterBanner.findViewById(R.id.filter_banner_text);
                filterBannerText.setText(getString(com.pelnenix.bearing.R.string.schedule_filter_banner, filterName));
                View clearButton = filterBanner.findViewById(R.id.filter_banner_clear_button);
                clearButton.setOnClickListener(clearFilterButtonListener);
            }
        }
    }

    private View.OnClickListener clearFilterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearFilter();
        }
    };

    /**
     * Resetting to the no-filter object and restarting loader 200 makes onCreateLoader fall back
     * to the plain day query and refresh the banner.
     */
    private void clearFilter() {
        if(getView() != null) {
            View filterBanner = getView().findViewById(R.id.filter_banner_container);
            filterBanner.setVisibility(View.GONE);
            if (filterObject != null) {
                filterObject = ScheduleFilterObject.Builder.buildWithNoFilter();
                getLoaderManager().restartLoader(200, null, this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The scroll position is captured here so the next load can restore it even if the view is
        // destroyed.
        listState = getSavedListPositionfromLayoutManager();
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Unregistered only when an active event exists, matching onStart, which registers only in
        // that case. Setting the field to null makes getContentObserver build a new observer on
        // the next start.
        if (event != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onActivityResult (int requestCode,
                                  int resultCode,
                                  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results act. Codes 200 and 1234 clear the update flag, drop saved
        // sections so the new cursor is sectioned afresh, rebuild the menu so the export button is
        // rechecked, and reload. Code 99 in mode 0 takes the chosen filter from the result and
        // reloads.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == 200) || (requestCode == 1234)) {
                if(MyScheduleUpdateStatus.getInstance().isUpdated()) MyScheduleUpdateStatus.getInstance().setUpdated(false);
                savedSectionParcelable = null;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                getLoaderManager().restartLoader(200, null, this);
            } else if ((requestCode == 99) && (getMode()==0)) {
                filterObject = data.getParcelableExtra("scheduleFilterObject");
                savedSectionParcelable = null;
                getLoaderManager().restartLoader(200, null, this);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreSavedViewState(savedInstanceState);
    }

    protected void restoreSavedViewState(Bundle savedInstanceState) {
        // make sure the drawer activity displays the menu button
        if(getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity)getActivity()).showDrawerButton();
        }
        // With no saved state, the sectioned adapter is attached at once; after recreation it is
        // attached in onLoadFinished instead.
        if (savedInstanceState == null) {
            getRecyclerView().setAdapter(sectionedAdapter);
        }

        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Both listeners are installed again on every restore because the row adapter outlives the
        // view; URLs open only while the fragment is attached to an activity.
        final ScheduleRecyclerAdapter.NxUrlListener nxUrlListener = new ScheduleRecyclerAdapter.NxUrlListener() {
            @Override
            public void onOpenUrl(String url) {
                if(getActivity() != null) {
                    Navigator.getInstance().openUrl(url, getActivity());
                }
            }
        };

        final ScheduleAddEventListener addEventScreenListener = new ScheduleAddEventListener() {
            @Override
            public void showAddEventScreen(String oid) {
                showAddEventDialog(oid);
            }
        };

        if(adapter != null) {
            adapter.setShowAddEventScreenListener(addEventScreenListener);
            adapter.setListener(nxUrlListener);
        }

        // Refreshing the spinner without a forced reload still loads a new view: the
        // RecyclerView's tag starts out null, and SpinnerUpdateRunnable reloads whenever the tag
        // differs from currentDate.
        if(spinnerAdapter != null) {
            spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(false));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeping the section state when the view is destroyed lets onLoadFinished restore the
        // headers instead of rebuilding them when the view returns.
        if (sectionedAdapter != null) {
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The sectioned adapter is cancelled before its state is captured, and the spinner model
        // is taken from the live adapter so the current days are saved. These keys must match
        // those read in onCreate.
        if (sectionedAdapter != null) {
            sectionedAdapter.cancel();
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
        if (spinnerAdapter != null) {
            spinnerModel = spinnerAdapter.getModel();
        }
        outState.putParcelable("spinner_model", spinnerModel);
        outState.putParcelable("sectionParcelable", savedSectionParcelable);
        outState.putString("CURRENT_DATE_SELECTION", currentDate);
        outState.putInt("mode", mode);
        outState.putParcelable("scheduleFilterObject", filterObject);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Marks loading and refreshes the banner on every create or restart. Rows sort by start
        // time and then by name, ignoring case, using activity_name in mode 0 and name in mode 1.
        setLoading(true);
        updateFilterBanner();

        String sortOrder = (getMode() == 0) ? "start_datetime, activity_name COLLATE NOCASE ASC" : "start_datetime, name COLLATE NOCASE ASC";
        // A specific filter whose category is null or full_schedule still loads by day only,
        // Bookmarks keeps bookmarked rows, and any other category adds a column match. For column
        // c and item oid x, the selection becomes the day selection plus " AND c = ?" with
        // arguments [formatted day, x]; a null oid is bound as an empty string.
        if(ScheduleFilterObject.isSpecificFilter(filterObject)) {
            String filterSelection = filterObject.getFilterColumnName();
            String filterValue = filterObject.getFilterItemOid();
            if(filterValue == null) filterValue = "";
            String filterCategory  = filterObject.getFilterCategory();
            if(filterCategory == null || filterCategory.equals("full_schedule")) {
                return loadByDate(sortOrder);
            } else if(filterCategory.equals("Bookmarks")) {
                return loadByBookmarked(sortOrder);
            } else {
                return loadByFilter(filterSelection, filterValue, sortOrder);
            }
        } else {
            return loadByDate(sortOrder);
        }
    }

    /**
     * Each loader here pairs the spinner model's selection for the selected position with one
     * argument, the adapter's formatted time for that position, and uses getListUri, so both the
     * Uri and the selection follow the chosen day.
     */
    public Loader<Cursor> loadByBookmarked(String sortOrder) {
        final Uri uri = getListUri();
        final int pos = daySpinner.getSelectedItemPosition();
        final String selection = spinnerAdapter.getModel().selectionForPosition(pos) + " AND bookmark_oid IS NOT NULL";
        return new CursorLoader(getActivity(), uri, null, selection, new String[]{spinnerAdapter.getFormattedTime(pos)}, sortOrder);
    }

    public Loader<Cursor> loadByFilter(String filterColumn, String filterValue, String sortOrder) {
        final Uri uri = getListUri();
        final int pos = daySpinner.getSelectedItemPosition();
        // The column name goes into the SQL text, while the filter value is bound as the second
        // argument.
        final String selection = spinnerAdapter.getModel().selectionForPosition(pos) + " AND " + filterColumn + " = ?";
        return new CursorLoader(getActivity(), uri, null, selection, new String[]{spinnerAdapter.getFormattedTime(pos), filterValue}, sortOrder);
    }

    public Loader<Cursor> loadByDate(String sortOrder) {
        final Uri uri = getListUri();
        final int pos = daySpinner.getSelectedItemPosition();
        final String selection = spinnerAdapter.getModel().selectionForPosition(pos);
        return new CursorLoader(getActivity(), uri, null, selection, new String[] { spinnerAdapter.getFormattedTime(pos) }, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Show export button if we're in my schedule
        if (mode == 1) {
            showExportButton();
        }

        // Nothing is shown without an active event, and only loader 200 feeds the list.
        final Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null) {
            if(getRecyclerView() == null) return;
            int emptyViewMode = getListEmptyViewMode(filterObject, event);
            if (loader.getId() == 200) {
                Cursor old = null;
                if (adapter != null) {
                    old = adapter.getCursor();
                }
                if(old == data) {
                    // Switching back to a recyclerview that was previously setAdapter(null)'d, so we need to re-init the recyclerview.
                    getRecyclerView().setEmptyViewMode(emptyViewMode);
                    getRecyclerView().setAdapter(sectionedAdapter);
                    // Sections are rebuilt only when the adapter's state calls for a reload and it
                    // shows nothing. This path returns early, skipping the scroll restore and
                    // analytics.
                    if (LoaderStates.needsReload(sectionedAdapter.getState()) && data != null && sectionedAdapter.getItemCount() == 0) {
                        // Force sections if there is some problem.
                        initSections(data);
                        return;
                    }
                    // Otherwise, the existing sections stay valid for the same cursor.
                    savedSectionParcelable = null;
                    setLoading(false);
                } else {
                    // The tag records which day this cursor holds; the spinner listener and
                    // SpinnerUpdateRunnable compare it with currentDate to skip reloads that would
                    // show the same day.
                    getRecyclerView().setTag(currentDate);
                    getRecyclerView().setEmptyViewMode(emptyViewMode);
                    getRecyclerView().setAdapter(sectionedAdapter);
                    // Saved sections are applied on top of the new cursor and used once; without
                    // them, sections are built from the cursor. A null cursor builds nothing and
                    // leaves loading on.
                    if (savedSectionParcelable != null) {
                        adapter.setCursor(data);
                        sectionedAdapter.onRestoreInstanceState(savedSectionParcelable);
                        savedSectionParcelable = null;
                        setLoading(false);
                    } else if (data != null) {
                        initSections(data);
                    }
                }

                if (listState != null && getRecyclerView() != null) {
                    getRecyclerView().getLayoutManager().onRestoreInstanceState(listState);
                    listState = null;
                }
            }

            // Analytics are sent only when both the fragment and its menu are visible.
            if(isVisible() && isMenuVisible()) {
                sendAnalytics();
            }
        }
    }

    /**
     * Helper method that determines which empty view mode to use when nothing shows in the list
     */
    public int getListEmptyViewMode(ScheduleFilterObject filterObject, Event activeEvent) {
        // 0 is the default, so a mode 0 list without a specific filter keeps it. Mode 0 with a
        // specific filter uses 1; mode 1 uses 2 when the event allows session scheduling and 3
        // otherwise.
        int emptyViewMode = 0;

        if (mode == 0 && ScheduleFilterObject.isSpecificFilter(filterObject)) {
            emptyViewMode = 1;
        } else if (mode == 1) {
            if(activeEvent.isSessionSchedulingEnabled()) {
                emptyViewMode = 2;
            } else {
                emptyViewMode = 3;
            }
        }
        return emptyViewMode;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaching the adapter leaves the list without the released cursor. When the same cursor
        // comes back, onLoadFinished sees old == data and attaches the adapter again.
        setLoading(true);
        if (getRecyclerView() != null) {
            getRecyclerView().setAdapter(null);
        }
    }

    @Override
    public Uri getNxUrl() {
        // The URL names the activity-tracks list in either mode.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(this), "activity-tracks").build();
    }

    private void initAdapter() {
        final Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

        if (activeEvent != null) {
            // The row adapter is built once, with a model chosen by mode; an unknown mode is
            // logged and treated like mode 0. It starts with no cursor, which onLoadFinished
            // supplies.
            if (adapter == null) {
                ScheduleRecyclerAdapter.Model model;
                switch (getMode()) {
                    case 1:
                        model = new ScheduleRecyclerAdapter.MyScheduleAdapterModel();
                        break;
                    case 0:
                        model = new ScheduleRecyclerAdapter.ScheduleAdapterModel();
                        break;
                    default:
                        CCLogger.warn(TAG, "initAdapter: ", "mode undefined for value. defaulting to sessions adapter. mode=" + getMode());
                        model = new ScheduleRecyclerAdapter.ScheduleAdapterModel();
                }
                adapter = new ScheduleRecyclerAdapter(null, TimeZone.getTimeZone(activeEvent.getTimeZone()),
                        eventTimeFormat, model);
                ChangesTracker.OnToggleListener listener = new ScheduleOnToggleListener();
                adapter.setOnToggleListener(listener);
            }
            // Set on every view creation because the event's setting may have changed; the
            // observer also updates it when the event Uri changes.
            adapter.enableScheduleAdd(activeEvent.isSessionSchedulingEnabled());
            if (sectionedAdapter == null) {
                sectionedAdapter = new DateSectionedRecyclerViewAdapter(adapter, eventTimeFormat, TimeZone.getTimeZone(activeEvent.getTimeZone()));
            }
        }
    }

    private void initSpinner(Bundle savedInstanceState) {
        // The model is built from the list Uri as it stands before a day is chosen, and saved
        // state keeps it across recreations.
        if (spinnerModel == null) {
            spinnerModel = new ScheduleSpinnerModel(getListUri());
        }

        if(spinnerAdapter == null) {
            spinnerAdapter = new ScheduleSpinnerAdapter(getActivity(), spinnerModel);
        }
        daySpinner.setAdapter(spinnerAdapter);

        // On recreation, the saved day is reselected and the list is tagged with it, so the
        // listener does not treat it as a change; a parse failure keeps the default selection.
        // initLoader then reconnects to loader 200 or creates it. On first creation,
        // SpinnerUpdateRunnable starts the loader later.
        if(savedInstanceState != null) {
            try {
                Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
                int selectedPosition = spinnerAdapter.getModel().positionForTime(currentDate, activeEvent);
                if(selectedPosition != Spinner.INVALID_POSITION) {
                    getRecyclerView().setTag(currentDate);
                    daySpinner.setSelection(selectedPosition);
                }
            }catch(ParseException e) {
            }

            getLoaderManager().initLoader(200, savedInstanceState, this);
        }
    }

    /**
     * Reloads only when the chosen position maps to an identifier, the fragment is resumed and the
     * day differs from the one last loaded, so picking the day already shown does nothing. The
     * header format is updated first so the new sections use it.
     */
    private class ScheduleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
            currentDate = spinnerAdapter.getModel().identifierForPosition(pos, activeEvent);

            String lastDate = (getRecyclerView() != null) ? (String) getRecyclerView().getTag() : "";
            if (currentDate != null && isResumed() && !currentDate.equals(lastDate)) {
                setScheduleHeaderFormat(pos);
                getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Passed to the spinner adapter's refresh; it settles currentDate onto a spinner position and
     * restarts the loader when needed. A reloadLoader value of true forces the restart.
     */
    private class SpinnerUpdateRunnable implements Runnable {
        private boolean reloadLoader;

        public SpinnerUpdateRunnable(boolean reloadLoader) {
            this.reloadLoader = reloadLoader;
        }

        @Override
        public void run() {
            if(daySpinner != null) {
                Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

                if (activeEvent == null) {
                    return;
                }
                if (spinnerAdapter != null) {

                    // The default day is derived from the current time, and a null currentDate
                    // takes it.
                    String defaultDate = spinnerAdapter.initDaySpinnerDefaultPosition(activeEvent, Calendar.getInstance());

                    if (currentDate == null) {
                        currentDate = defaultDate;
                    }

                    int spinnerSelectedPosition = daySpinner.getSelectedItemPosition();

                    int position;
                    try {
                        // A day that cannot be parsed is handled as not found (-1).
                        position = spinnerAdapter.getModel().positionForTime(currentDate, activeEvent);
                    } catch (ParseException e) {
                        CCLogger.error(TAG, "run: ", "failed to parse position for time. e=" + e.getMessage());
                        position = -1;
                    }

                    // A day missing from the spinner is clamped. The AFTER identifier, or a date
                    // later than the event's end, moves to the last entry, so with three entries
                    // that is position 2. Anything else, including an unparseable day, moves to
                    // position 0. currentDate is then replaced by that entry's identifier so it
                    // matches an entry.
                    if (position == -1) {
                        Date currentDateInDate = null;
                        try {
                            currentDateInDate = DateUtility.DATE_ONLY_FORMATTER_DB.parse(currentDate);
                        } catch (ParseException e) {
                        }
                        if (currentDate.equals(ScheduleSpinnerModel.AFTER) || (currentDateInDate != null && activeEvent.getEndDate().before(currentDateInDate))) {
                            position = spinnerAdapter.getModel().getCount() - 1;
                        } else {
                            position = 0;
                        }

                        currentDate = spinnerAdapter.getModel().identifierForPosition(position, activeEvent);
                    }

                    setScheduleHeaderFormat(position);

                    // The selection changes only when it differs, avoiding a redundant selection
                    // event.
                    if (spinnerSelectedPosition != position) {
                        daySpinner.setSelection(position);
                    }

                    // A tag that differs from currentDate forces a reload; on a fresh view the tag
                    // is null, so the first run always loads.
                    if (getRecyclerView() != null && (!currentDate.equals(getRecyclerView().getTag()))) {
                        reloadLoader = true;
                    }
                    // The restart happens only while the fragment is attached, but hasChanged is
                    // cleared either way.
                    if ((reloadLoader) || (hasChanged)) {
                        if (getActivity() != null) {
                            getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
                        }
                        hasChanged = false;
                    }
                }
            }
        }
    }

    /**
     * Clears loading, then sections the cursor by start_datetime, the key that generateTitle
     * receives.
     */
    private void initSections(Cursor data) {
        setLoading(false);
        sectionedAdapter.initWithCursor(data, "start_datetime");
    }

    public void onPageSelected() {
        // Sends analytics and registers the player action on every page selection, unlike onStart,
        // which requires showAchievement.
        sendAnalytics();

        if(getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        }
    }

    private void sendAnalytics() {
        // In mode 0, a category that is not empty and not full_schedule is appended to the title.
        // For example, title "Schedule" with category Bookmarks becomes "Schedule By Bookmarks".
        String filterName = filterObject.getFilterCategory();
        String viewTitle = getActivity().getTitle().toString();

        if (!TextUtils.isEmpty(filterName) && !filterName.equals("full_schedule") && getMode() == 0) {
            viewTitle = viewTitle.concat(" By " + filterName);
        }

        final TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.VIEW_TITLE,  viewTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, "activities", getArguments(), params);
    }

    /**
     * Initializes the event time format in the event's time zone, if not yet set.
     */
    private void initDateFormat(Event activeEvent) {
        // Built once from the device's 24-hour setting: "HH:mm" gives 14:30, and "h:mm a" gives
        // 2:30 PM in English locales. The event's time zone is set so times read in event local
        // time whatever the device zone.
        if(eventTimeFormat == null) {
            if (android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
                eventTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                eventTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }
            eventTimeFormat.setTimeZone(TimeZone.getTimeZone(activeEvent.getTimeZone()));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setScheduleHeaderFormat(final int position) {
        // Only the date-sectioned adapter takes header formats, and it is null before initAdapter.
        // Before and after buckets span several days, so their headers show weekday, month and
        // day, using the locale's best pattern from API 18 on and the fixed pattern before;
        // single-day positions use the time format. The new formatter keeps the event's zone.
        if (sectionedAdapter instanceof DateSectionedRecyclerViewAdapter) {
            final DateFormat headerFormatter;
            if (spinnerAdapter.getModel().isAfterBucket(position) || spinnerAdapter.getModel().isBeforeBucket(position)) {
                final String dateFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),"EEEE, MMMM dd") : "EEEE, MMMM dd";
                headerFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
                headerFormatter.setTimeZone(eventTimeFormat.getTimeZone());
            } else {
                headerFormatter = eventTimeFormat;
            }
            ((DateSectionedRecyclerViewAdapter) sectionedAdapter).setHeaderFormat(headerFormatter);
        }
    }

    class ScheduleOnToggleListener implements ChangesTracker.OnToggleListener {
        private ScheduleOnToggleListener() {
        }

        @Override
        public boolean onChange(boolean enabled, String oid) {
            // Returns true only when a toggle task was started. If no access handler is found by
            // tag, nothing changes and false is returned. Adding may redirect to login, which
            // cancels the toggle and returns false; removing skips that check. Adding also
            // registers the add-session player action before the background task runs with the oid
            // and the new state.
            boolean notify = false;
            AccessHandler accessHandler = (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");
            if(accessHandler != null) {
                if (enabled) {
                    boolean redirectToLoginPage = accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", "nx://mySchedule", getArguments());
                    if(redirectToLoginPage) {
                        return false;
                    }
                    if(getActivity() instanceof GuideActivity) {
                        ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
                    }
                }
                ToggleScheduleTask toggleTask = new ToggleScheduleTask(this, oid, enabled);
                toggleTask.execute();

                notify = true;
            }
            return notify;
        }
    }

    /**
     * Subclass of {@link SimpleSectionedRecyclerViewAdapter} that uses formatted dates as section headers for
     * session/schedule items.
     */
    private static class DateSectionedRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {

        /**
         * Replaced through setHeaderFormat; a change affects only titles generated afterwards.
         */
        private DateFormat headerFormat;
        private final SimpleDateFormat eventDateParser;

        /**
         * Constructor
         *
         * @param recyclerViewAdapter The adapter to be decorated with section headers.
         * @param headerFormat The date format to be used for the header
         * @param timeZone The timezone to be used for date parsing
         *
         */
        public DateSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> recyclerViewAdapter, DateFormat headerFormat, TimeZone timeZone) {
            super(recyclerViewAdapter, null);
            this.headerFormat = headerFormat;
            // Parses start_datetime strings in the "yyyy-MM-dd HH:mm:ss.SSS" form in the event's
            // zone, so the parsed instant and the header formatter agree.
            this.eventDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            this.eventDateParser.setTimeZone(timeZone);
        }

        public void setHeaderFormat(DateFormat headerFormat) {
            this.headerFormat = headerFormat;
        }

        @Override
        public String generateTitle(Cursor data, String key) {

            // The title is the key column's value, parsed and with minutes set to zero. With the
            // time format, sessions at 9:15 and 9:45 both get the 9:00 title; seconds and
            // milliseconds remain, but neither format prints them. A parse failure is logged and
            // the title is null.
            int sectionIndex = data.getColumnIndex(key);
            String dateString = data.getString(sectionIndex);
            String value = null;

            try {
                Date date = eventDateParser.parse(dateString);
                Calendar cal = GregorianCalendar.getInstance(eventDateParser.getTimeZone());
                cal.setTime(date);
                cal.set(Calendar.MINUTE, 0);
                value = headerFormat.format(cal.getTime());
            } catch (ParseException pe) {
                CCLogger.warn(TAG, "generateTitle: ", "failed to parse date");
            }

            return value;
        }
    }
}
