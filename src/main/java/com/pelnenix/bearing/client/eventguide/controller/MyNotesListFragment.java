/*
 * Shows the signed-in user's notes for the active event as a card list, lets them multi-select
 * notes for deletion and can export every note as an HTML email. The model is loaded off the main
 * thread and handed to a NotesDataSourceAdapter that also receives the deletion handler. Selection
 * changes come back through onToggleSelection, which starts, retitles or ends a contextual action
 * mode. The deletion handler and a loaded model are parcelled on save and restored in onCreate and
 * setupDataSource.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.list.NotesDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.text.DateFormat;
import java.util.Collection;

public class MyNotesListFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback, Navigator.NxUrlDefined {
    private static final boolean DEBUG		= DebugConstants.DEBUG_NOTES;
    private static final String TAG			= MyNotesListFragment.class.getSimpleName();

    private Bundle listState;
    /**
     * Holds the notes picked for deletion; the adapter, the action mode callback and the save and
     * restore paths all share this one instance.
     */
    private ListItemSelectionHandler<CompassItem> deletionHandler;
    /**
     * Created or restored in setupDataSource; stays null until then, which is why
     * onSaveInstanceState and onPrepareOptionsMenu check it.
     */
    private MyNotesModel model;

    /**
     * Non-null only while the contextual bar is showing; onDestroyActionMode resets it so the next
     * selection starts a fresh mode.
     */
    protected ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Adds the only contextual item, delete; returning true lets the mode start.
            MenuItem delete = menu.add(0, R.id.action_delete, 0, com.pelnenix.bearing.R.string.delete_button);
            delete.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(delete, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        // Called each time the action mode is shown. Always called after oncreateactionmode but may be
        // called multiple times if the mode is invalidated
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Deletes every queued note, then onToggleSelection either retitles the bar
                    // with the remaining count or finishes it when nothing is left selected.
                    deletionHandler.deleteItemsInQueue();
                    onToggleSelection(deletionHandler);

                    // Once the last note is gone, the options menu is rebuilt so
                    // onPrepareOptionsMenu can hide the export item.
                    if (model.isEmpty()) {
                        getActivity().supportInvalidateOptionsMenu();
                    }

                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }

        // Called when the user exits the action mode by hitting DONE or BACK
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and redraws the rows so no item still looks checked. The view
            // check matters because onStop can finish the mode after the view is torn down.
            if(mActionMode != null && deletionHandler != null) {
                deletionHandler.clear();
                if (getView() != null) {
                    getListView().invalidateViews();
                }
            }

            mActionMode = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if(savedInstanceState != null) {
            // Restores the handler that onSaveInstanceState parcelled under "deleteQueue".
            deletionHandler = savedInstanceState.getParcelable("deleteQueue");
        }
        else {
            deletionHandler = new CompassItemListItemDeletionHandler();
        }

        // Set on both paths so selection toggles and confirmations reach this fragment.
        deletionHandler.setCallback(this);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_card_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setItemsCanFocus(true);
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.my_notes_no_data));
        getListView().setSelector(android.R.color.transparent);
        // The list stays hidden until setupDataSource sees a loaded model or loadNotes finishes.
        setListShown(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DEBUG) CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));

        if (getArguments() != null) {
            // Copies the fragment arguments into the saved state so they come back with it.
            outState.putAll(getArguments());
        }
        // Only a non-empty model is parcelled. An empty or missing one makes setupDataSource build
        // a new model and load it again.
        if (model != null && model.getCount() > 0) {
            outState.putParcelable("model", model);
            saveDeleteQueueState(outState);
        }
        // Writes the handler under "deleteQueue", the key onCreate reads on restore.
        outState.putParcelable("deleteQueue", deletionHandler);
        super.onSaveInstanceState(outState);
        mActionMode = null;
    }

    /**
     * Stores the selected notes as a CompassItem array under "deleteQueue". Nothing is written
     * when the selection is null or empty.
     */
    protected void saveDeleteQueueState(Bundle outState) {
        Collection<CompassItem> deleteQueue = deletionHandler.getSelectedItems();
        if (deleteQueue != null && !deleteQueue.isEmpty()) {
            outState.putParcelableArray("deleteQueue", deleteQueue.toArray(new CompassItem[deleteQueue.size()]));
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        Bundle bundle = getArguments();
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", String.format("bundle = %s", bundle));
        // The adapter gets the same deletion handler so rows can show and change selection state.
        NotesDataSourceAdapter notesAdapter = new NotesDataSourceAdapter(deletionHandler);

        if(intentExtras != null) {
            // Reads a model under "model", the key onSaveInstanceState writes.
            model = intentExtras.getParcelable("model");
        }

        if(model == null) {
            model = new MyNotesModel();
        }

        notesAdapter.setModel(model);
        notesAdapter.setDelegate(this);
        // The adapter registers as a model delegate so it hears of load and content changes.
        model.addDelegate(notesAdapter);
        setListAdapter(notesAdapter);

        // A restored model that is already loaded is shown at once; otherwise a background load
        // runs first.
        if (!model.isLoaded()) {
            loadNotes();
        } else {
            setListShown(true);
        }
    }

    private void loadNotes() {
        // onPreExecute and onPostExecute run on the main thread and doInBackground runs off it.
        // didStartLoad and didFinishLoad bracket the blocking loadWithMore(false) call.
        AsyncTask<Void, Void, Void> load = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) { // the view may be gone when the task takes a long time
                    setListShown(false);
                }
                model.didStartLoad();
            }

            @Override
            protected Void doInBackground(Void... params) {
                model.loadWithMore(false);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                model.didFinishLoad();
                if (getView() != null) { // the view may be gone when the task takes a long time
                    setListShown(true);
                }
            }
        };
        // Runs on the thread pool, so the load does not wait behind other tasks on the serial
        // default executor.
        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(com.pelnenix.bearing.R.string.cc_notes));

        checkIfAuthenticated("nx://notes", android.R.id.empty,
                getString(com.pelnenix.bearing.R.string.login_to_use_feature_message, getString(com.pelnenix.bearing.R.string.notes_feature)));

        // The activity title is recorded as the view title for the page-view event when it is
        // available.
        if (getActivity() != null && getActivity().getTitle() != null) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }

    @Override
    public void onPause() {
        if(listState == null) {
            listState = new Bundle();
        }

        if(!listState.isEmpty()) {
            listState.clear();
        }

        // Stores the current selection in listState, replacing whatever was saved there on a
        // previous pause.
        saveDeleteQueueState(listState);
        
        super.onPause();
    }

    @Override
    public void onStop() {
        // Hides the activity's title bar right button while this fragment is not started.
        View titleBarRightButtonImage = getActivity().findViewById(R.id.cc_title_bar_right_button);
        if (titleBarRightButtonImage != null) {
            titleBarRightButtonImage.setVisibility(View.GONE);
        }
        if(mActionMode != null) {
            // Finishing the mode runs onDestroyActionMode, which clears the selection and nulls
            // mActionMode.
            mActionMode.finish();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If selections are still held, for example after a restore, the contextual bar is started
        // again and titled with the count, such as 3 items giving the number_selected text
        // formatted with 3.
        if (deletionHandler != null && !deletionHandler.isEmpty()) {
            if (mActionMode == null) {
                // Start the CAB using the ActionMode.Callback defined above
                mActionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
        }
    }

    @Override
    public Uri getNxUrl() {
        // Builds the "notes" entity URI for whichever event ActiveEventHelper reports as active.
        return EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "notes").build();
    }

    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> caller) {
        // Reloads the notes synchronously on the calling thread after a confirmed action.
        model.loadWithMore(false);
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> caller) {

        if(getActivity() != null) {
            // The first toggle starts the contextual bar, and later toggles reuse it.
            if (mActionMode == null && getActivity() instanceof AppCompatActivity) {
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
            } else {
                CCLogger.warn(TAG, "onToggleSelection: ", "activity not of expected type.");
            }

            if (deletionHandler != null && mActionMode != null) {

                // Emptying the selection ends the mode; otherwise the title shows the new count.
                if (deletionHandler.isEmpty()) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Export is added on every menu build; visibility is decided later in
        // onPrepareOptionsMenu.
        MenuItem exportItem = menu.add(0, R.id.action_export, 0, com.pelnenix.bearing.R.string.export_button);
        exportItem.setIcon(com.pelnenix.bearing.R.drawable.ic_nav_export_contacts_selector);
        MenuItemCompat.setShowAsAction(exportItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // In a drawer activity, export is only shown to authenticated users who have notes
        if(this.getActivity() instanceof BaseDrawerActivity) {
            MenuItem exportItem = menu.findItem(R.id.action_export);
            // Visible only when the user is signed in, the model exists and it holds at least one
            // note.
            exportItem.setVisible(AuthenticationHelper.isAuthenticated() && model != null && !model.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;
        switch (item.getItemId()) {
            case R.id.action_export:
                shareNotesByEmail();
                // Logs the number of exported notes.
                AnalyticsEngine.logNoteExport(model.getCount());
                response = true;
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }

        return response;
    }

    private void shareNotesByEmail() {
        String mailId = "";
        // ACTION_SENDTO with a mailto URI targets apps that handle email. The chooser lets the
        // user pick one.
        Intent shareIntent = new Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mailId, null));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
        // The HTML body is turned into styled text so the mail app keeps the links and line
        // breaks.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));
        getActivity().startActivity(Intent.createChooser(shareIntent, getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title)));
    }

    private String getEmailSubject () {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        // Returns null when no event is active, leaving the subject unset.
        return activeEvent != null ? getString(com.pelnenix.bearing.R.string.my_notes_from_eventname, activeEvent.getName()) : null;
    }

    /**
     * Builds an HTML body for the active event, or returns null without one. It starts with a
     * paragraph that links the event and also prints its URL in full. Each note then follows a
     * separator with its linked name, last-updated time and escaped text.
     */
    String getEmailBody() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        if (activeEvent == null) {
            return null;
        } else {
            String eventUrlId = activeEvent.getShortName();
            // For a short name "expo", the path becomes "/expo" under the online guide base URL.
            String eventUrl = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s", eventUrlId));

            StringBuilder body = new StringBuilder();
            body.append("<p>")
                    .append(getString(com.pelnenix.bearing.R.string.my_notes_have_taken_at) + " ")
                    .append(String.format("<a href=\"%s\">%s</a>", eventUrl, activeEvent.getName()))
                    .append(".").append("<br><br>")
                    .append(eventUrl)
                    .append("</p>");

            for (int i = 0; i < model.getCount(); i++ ) {
                MyNotesModel.MyNote myNote = model.getItem(i);
                CompassItem compassItem = myNote.getCompassItem();
                String entityId = compassItem.getEntityRecordOid();
                String entityTableName = compassItem.getEntityTableName();
                CompassItem.TableNameProvider tableProvider = CompassItem.TableNameProvider.providerFor(entityTableName);
                // The text is HTML-escaped, and newlines become <br> because HTML would collapse them.
                String note = TextUtils.htmlEncode(compassItem.getMessage()).replace("\n", "<br>");
                // Formatted with the device's default locale date and time style.
                String lastUpdated = DateFormat.getDateTimeInstance().format(compassItem.getUpdatedAt());
                String lastUpdatedText = String.format(getString(com.pelnenix.bearing.R.string.my_notes_last_updated), lastUpdated);
                String entityName = myNote.getName();

                body.append(getString(com.pelnenix.bearing.R.string.my_notes_export_separator))
                    .append("<p>");

                // If it's a contact or we have no table provider, skip making a link
                if (entityTableName.equals("contacts") || tableProvider == null) {
                    body.append(entityName);

                    body.append("<br>")
                        .append(lastUpdatedText)
                        .append("<br><br>")
                        .append(note)
                        .append("</p>");
                } else {
                    String entityType = tableProvider.getSingularForm();
                    // For short name "expo", singular form "session" and record id "42", the path
                    // is "/expo/session/42".
                    String entityUrl = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s/%s/%s", eventUrlId, entityType, entityId));

                    body.append(String.format("<a href=\"%s\">%s</a>", entityUrl, entityName));

                    body.append("<br>")
                        .append(lastUpdatedText)
                        .append("<br><br>")
                        .append(note)
                        .append("<br><br>")
                        .append(entityUrl)
                        .append("</p>");
                }
            }

            return body.toString();
        }
    }

    private static String buildUrl(String scheme, String authority, String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.encodedAuthority(authority);
        builder.path(path);
        return builder.build().toString();
    }
}
