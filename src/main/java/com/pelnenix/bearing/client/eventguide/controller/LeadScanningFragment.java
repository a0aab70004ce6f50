/*
 * Lists the lead scans supplied by a ScansLoader and lets the user act on them. Loader 0 is
 * restarted in onCreate, and the framework calls onCreateLoader for a ScansLoader. onLoadFinished
 * then replaces the contents of the ScansAdapter built in onViewCreated, so delivery depends on
 * that adapter already existing. Tapping a row launches the lead retrieval survey for that scan
 * through the polling SDK, and an action-bar button opens the lead scanner screen with the active
 * event attached.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Main fragment that provides the UI for scanning leads. The scans are
 * loaded through a loader and shown with a custom list adapter.
 */
public class LeadScanningFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<List<Scan>>
{

    /**
     * Created in onViewCreated and shared with the loader callbacks, which clear and refill it; it
     * is null until the view has been created.
     */
    ScansAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Start the loader that supplies the Scans.
        getLoaderManager().restartLoader(0, null, this);

        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState)
    {
        super.onViewCreated(view, savedState);

        // Setup the adapter that will drive the ListView of Scans
        adapter = new ScansAdapter(getActivity());
        setListAdapter(adapter);

        ListView listView = getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Get the associated Scan with the clicked item
                Scan scan = (Scan) getListAdapter().getItem(position);

                // Metadata sent with the survey launch so the answers are tied to this scan: the
                // entity type is the fixed value "Lead" and the entity id is the scan's oid.
                Map<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("entityType", "Lead");
                metadata.put("entityOid", scan.getOid());

                // Now we launch the survey
                Survey leadRetrievalSimpleSurvey = User.getInstance().getLeadRetrievalSimpleSurvey();

                // When the user has no lead retrieval survey, the tap does nothing.
                if (leadRetrievalSimpleSurvey != null)
                {
                    // The survey context ties the survey to the selected event and this scan.
                    UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), leadRetrievalSimpleSurvey.getCventSurveyId().toString(), scan.getOid());
                    SurveyHelper.launchSurvey(leadRetrievalSimpleSurvey, surveyContext, metadata, null, null,
                            ActiveEventHelper.getActiveEvent(LeadScanningFragment.this), new LaunchStatus()
                            {
                                @Override
                                public void call(LaunchStatus.LaunchStateEnum launchStateEnum)
                                {
                                    // The survey activity starts only on a successful launch and
                                    // only while the fragment is still attached, because the
                                    // callback can arrive after the fragment has left its
                                    // activity; 555 is the request code handed to
                                    // startActivityForResult.
                                    if ((launchStateEnum == LaunchStatus.LaunchStateEnum.SUCCESS && getActivity() != null))
                                    {
                                        startActivityForResult(new Intent(getActivity(), PollingSDKActivity.class), 555);
                                    }
                                    // The preparing flag is cleared whatever launch state is
                                    // reported, not only on success.
                                    SurveyHelper.isPreparingToLaunchSurvey = false;
                                }
                            });
                }
            }

        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setTitle(getString(R.string.cc_lead_scanning));
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        // Not used by this fragment; the data comes from the loader
    }

    @Override
    protected int specifyContentViewId()
    {
        return com.pelnenix.appGOz5rjFBqK.R.layout.view_lead_scans_layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The item is added on every call, but it only gets the styled text view and the
        // always-shown flag when buildScanMenuActionView returns a view; otherwise it stays a
        // plain menu item titled with the scan string.
        MenuItem scanItem = menu.add(65536, com.pelnenix.appGOz5rjFBqK.R.id.action_scan, Menu.NONE, R.string.scan_button);
        TextView saveMenuActionView = buildScanMenuActionView();

        if (saveMenuActionView != null)
        {
            saveMenuActionView.setText(R.string.scan_button);
            scanItem.setActionView(saveMenuActionView);
            MenuItemCompat.setShowAsAction(scanItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This method builds the scan button that is placed on the Action Bar.
     */
    protected TextView buildScanMenuActionView()
    {
        // Stays null unless the host activity is an AViewController, since the styling needs that
        // controller and its action bar title color.
        TextView view = null;
        if (getActivity() instanceof AViewController)
        {
            AViewController viewController = (AViewController) getActivity();
            view = ActionBarMenuItemStyler.getStyledTextActionView(viewController, viewController.getActionBarTitleColor(),
                    android.R.color.holo_blue_light, android.R.color.transparent, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click can come after the fragment is detached; without an activity
                    // nothing is opened.
                    if (getActivity() != null)
                    {
                        Bundle params = new Bundle();
                        // The active event is copied into the bundle that Navigator receives
                        // together with the lead scanner address.
                        params = ActiveEventHelper.bundleActiveEvent(getActivity(), params);
                        Navigator.getInstance().openUrl("nx://leadScanner", getActivity(), -1, params);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public Loader<List<Scan>> onCreateLoader(int loaderId, Bundle args)
    {
        // Create and return the AsyncTaskLoader here.
        return new ScansLoader(getActivity());
    }

    /**
     * Each load result replaces the list wholesale; clearing first keeps scans from an earlier
     * load from appearing twice.
     */
    @Override
    public void onLoadFinished(Loader<List<Scan>> loader, List<Scan> data)
    {
        adapter.clear();
        adapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Scan>> loader)
    {
        // After a reset the loader's data may no longer be used, so the adapter is emptied instead
        // of keeping it.
        adapter.clear();
    }
}
