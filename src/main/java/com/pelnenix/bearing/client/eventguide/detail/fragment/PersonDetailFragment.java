/*
 * Loads the Person named by the oid argument once in onCreate. When the view is created, it fills
 * a fresh RecyclerViewListBindAdapter with one binder per section, and adds a header and section
 * only when that section's data is non-empty. mainSection and mainBinder are kept in fields so
 * that button taps and onResume can change the note and bookmark flags and redraw the list. Note
 * and bookmark taps first go to an AccessHandler fragment found by tag, which can take over the
 * action.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.CustomFieldsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.NoteManager;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Person (speaker) detail page (nx://detail?tableName=people&oid= with the person detail feature,
 * or nx://personDetail?oid=): main section with note and bookmark buttons, social links, contact
 * rows, custom fields, biography and the person's sessions.
 */
public class PersonDetailFragment extends Fragment implements PersonDetailMainCallback, Navigator.NxUrlDefined {
    private static final String TAG = PersonDetailFragment.class.getSimpleName();

    private Person person;
    private PersonDetailMainSection mainSection;
    private PersonMainSectionDataBinder mainBinder;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String oid = getArguments() != null ? getArguments().getString("oid") : null;
        // With no arguments or an unknown oid, person stays null; the later methods check it, and
        // buildRows then shows an empty list.
        person = SyncObject.findFirstByOid(Person.class, oid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buildRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A note may have been written meanwhile.
        if (person != null && mainSection != null && mainSection.hasNote() != new NoteManager("people", person.getOid()).containsNote()) {
            buildRows();
        }
    }

    @Override
    public Uri getNxUrl() {
        Uri.Builder uri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "people");
        // With no person, the URI stops at the people table path.
        return person != null ? uri.appendPath(person.getOid()).build() : uri.build();
    }

    /**
     * Each call creates a new adapter and replaces the old one, so a rebuild redraws every row;
     * recyclerView must already exist, so calls must come after onCreateView.
     */
    private void buildRows() {
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        if (person != null) {
            if (getActivity() != null) {
                getActivity().setTitle(person.getDisplayName());
            }
            String oid = person.getOid();
            // The note and bookmark states are read from the database only here; after that,
            // mainSection holds them until the next rebuild.
            mainSection = new PersonDetailMainSection(person.getAvatarUrl(), person.getDisplayName(), person.getJobTitle(),
                    person.getCompany(), new NoteManager("people", oid).containsNote(),
                    new BookmarkHelper().isBookmarked("people", oid));
            mainSection.setDetailMainCallback(this);
            mainBinder = new PersonMainSectionDataBinder(adapter, mainSection);
            adapter.addBinder(mainBinder);

            // The social row is added when at least one of the three links is non-empty.
            if (!TextUtils.isEmpty(person.getLinkedinUrl()) || !TextUtils.isEmpty(person.getFacebookUrl())
                    || !TextUtils.isEmpty(person.getTwitterUrl())) {
                adapter.addBinder(new SocialNetworkDataBinder(adapter, person));
            }

            List<ContactInfoRow> contact = contactRows();
            if (!contact.isEmpty()) {
                adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_contact)));
                adapter.addBinder(new ContactInfoRowDataBinder(adapter, contact));
            }

            LinkedHashMap<String, String> customFields = person.getCustomFields();
            // The details header and the custom fields row are added together, only when the map
            // has entries.
            if (!customFields.isEmpty()) {
                adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_details)));
                adapter.addBinder(new CustomFieldsDataBinder(adapter, customFields));
            }

            if (!TextUtils.isEmpty(person.getBiography())) {
                adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_description)));
                adapter.addBinder(new DescriptiveTextDataBinder(adapter, new ExpandableText(person.getBiography())));
            }

            List<SessionRow> sessions = new ArrayList<SessionRow>();
            // The subquery picks sessions that list this person as a presenter, sorted by start
            // time with the earliest first.
            for (Session session : SyncObject.findByCriteria(Session.class,
                    "oid IN (SELECT activity_oid FROM presenters WHERE person_oid = ?)", new String[]{oid},
                    "datetime(start_datetime) ASC")) {
                sessions.add(new SessionRow(session));
            }
            if (!sessions.isEmpty()) {
                adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_sessions)));
                adapter.addBinder(new SessionRowDataBinder(adapter, sessions));
            }
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rows come in a fixed order: address, email, phone, website. Empty values are skipped, so the
     * list can be empty, and then buildRows adds no contact section.
     */
    private List<ContactInfoRow> contactRows() {
        List<ContactInfoRow> rows = new ArrayList<ContactInfoRow>();
        addRow(rows, R.string.detail_contact_address, person.getAddress(), ContactInfoRow.TYPE_ADDRESS);
        addRow(rows, R.string.detail_contact_email, person.getEmail(), ContactInfoRow.TYPE_EMAIL);
        addRow(rows, R.string.detail_contact_phone, person.getPhone(), ContactInfoRow.TYPE_PHONE);
        addRow(rows, R.string.detail_contact_website, person.getWebsite(), ContactInfoRow.TYPE_WEBSITE);
        return rows;
    }

    private void addRow(List<ContactInfoRow> rows, int title, String detail, int type) {
        if (!TextUtils.isEmpty(detail)) {
            rows.add(new ContactInfoRow(getString(title), detail, type));
        }
    }

    @Override
    public void bottomButtonClicked(int buttonIndex) {
        FragmentActivity activity = getActivity();
        // Taps are ignored while the fragment is detached or when no person was found.
        if (person == null || activity == null) {
            return;
        }
        // With no fragment under this tag, the action runs directly; when handleAccess returns
        // true, the handler has taken the tap and the local action is skipped.
        AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
        // Only indices 0 and 1 are handled on this page; any other index does nothing.
        if (buttonIndex == 0) {
            if (accessHandler == null || !accessHandler.handleAccess(SyncableAction.NOTE, null, getArguments(), null)) {
                // Opens the note editor; the result is picked up when onResume compares the note
                // flag.
                Navigator.getInstance().openUrl(new NoteManager("people", person.getOid()).getNoteEditUrl(), activity);
            }
        } else if (buttonIndex == 1) {
            if (accessHandler == null || !accessHandler.handleAccess(SyncableAction.BOOKMARK, null, getArguments(), null)) {
                BookmarkHelper helper = new BookmarkHelper();
                // The new state is the inverse of the cached flag. For example, cached false leads
                // to bookmarkSingle, the flag set to true, and a redraw through mainBinder.
                boolean bookmark = !mainSection.isBookmarked();
                if (bookmark) {
                    helper.bookmarkSingle("people", person.getOid());
                } else {
                    helper.unBookmarkSingle("people", person.getOid());
                }
                mainSection.setIsBookmarked(bookmark);
                mainBinder.notifyBinderDataSetChanged();
            }
        }
    }
}
