/*
 * Lists the attendees who can be invited and lets the user check several of them. onStart loads
 * the candidates in the background, leaving out the user and those already in the host's
 * invitations. Each check is measured against the limit together with the existing invitations.
 * done turns the checked rows into pending invitation JSON keyed by attendee oid and passes them
 * to the host MyScheduleAddController, which must be the activity.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks attendees to invite to the appointment being edited (the user and those already invited
 * are not offered). "Done" hands the picks to {@link MyScheduleAddController#onInvitationsAdded};
 * an appointment invites at most 9 attendees.
 */
public class AddInviteesFragment extends ListFragment {
    private static final String TAG = AddInviteesFragment.class.getSimpleName();
    /**
     * The limit counts existing invitations plus new checks; MyScheduleAddFragment uses it too.
     */
    static final int MAX_INVITEES = 9;

    /**
     * An attendee row of the list.
     */
    static class Choice {
        final Attendee attendee;

        Choice(Attendee attendee) {
            this.attendee = attendee;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows toString, so this is the row text.
            return attendee.fullNameWithSuffix();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(inflater.getContext());
        // ListFragment looks up its list by android.R.id.list, so this id is required for
        // getListView and onListItemClick to work.
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Height 0 with weight 1 lets the list take all the space left above the button.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(inflater.getContext());
        done.setText(R.string.my_schedule_add_invitees_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host is read on the main thread before the task starts; its invitations are then
        // read from the background thread.
        final MyScheduleAddController controller = (MyScheduleAddController) getActivity();
        final String myIdent = User.getInstance().getIdent();
        new AsyncTask<Void, Void, List<Choice>>() {
            @Override
            protected List<Choice> doInBackground(Void... params) {
                List<Choice> choices = new ArrayList<Choice>();
                // The query excludes attendees without an ident, so the getIdent call below cannot
                // return null.
                for (Attendee attendee : SyncObject.findByCriteria(Attendee.class, "ident IS NOT NULL", null,
                        "sort_index, last_name COLLATE NOCASE, first_name COLLATE NOCASE")) {
                    // Skips attendees with an empty name, the current user, and anyone already
                    // invited (invitations are keyed by attendee oid).
                    if (!TextUtils.isEmpty(attendee.fullNameWithSuffix()) && !attendee.getIdent().equals(myIdent)
                            && !controller.getInvitations().containsKey(attendee.getOid())) {
                        choices.add(new Choice(attendee));
                    }
                }
                return choices;
            }

            @Override
            protected void onPostExecute(List<Choice> choices) {
                // The activity may be gone by the time loading finishes; then the result is
                // dropped.
                if (getActivity() != null) {
                    setListAdapter(new ArrayAdapter<Choice>(getActivity(), android.R.layout.simple_list_item_multiple_choice, choices));
                }
            }
        }.execute();
    }

    private List<Choice> checkedChoices() {
        List<Choice> checked = new ArrayList<Choice>();
        // The array can hold positions that were unchecked again with value false, so valueAt is
        // tested for each entry.
        SparseBooleanArray positions = getListView().getCheckedItemPositions();
        for (int i = 0; positions != null && i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                checked.add((Choice) getListView().getItemAtPosition(positions.keyAt(i)));
            }
        }
        return checked;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MyScheduleAddController controller = (MyScheduleAddController) getActivity();
        // The click has already toggled the row, so checkedChoices includes it. Example: 7
        // existing invitations and a third new check give 7 + 3 = 10, more than 9, so that row is
        // unchecked again.
        if (l.isItemChecked(position) && controller.getInvitations().size() + checkedChoices().size() > MAX_INVITEES) {
            l.setItemChecked(position, false);
            Toast.makeText(getActivity(), R.string.max_invitees, Toast.LENGTH_SHORT).show();
        }
    }

    void done() {
        // Keys are attendee oids, the same keys the host's invitations and the filter in onStart
        // use.
        Map<String, JSONObject> added = new HashMap<String, JSONObject>();
        for (Choice choice : checkedChoices()) {
            JSONObject invitation = new JSONObject();
            try {
                invitation.put("ident", choice.attendee.getIdent());
                invitation.put("first_name", choice.attendee.getFirstName());
                invitation.put("last_name", choice.attendee.getLastName());
                invitation.put("state", "pending");
            } catch (JSONException e) {
                CCLogger.warn(TAG, "done", e.getMessage());
            }
            added.put(choice.attendee.getOid(), invitation);
        }
        // Choices are cleared before the handoff, so the rows start unchecked if this list is
        // shown again.
        getListView().clearChoices();
        ((MyScheduleAddController) getActivity()).onInvitationsAdded(added);
    }
}
