/*
 * Loads the Session named by the oid argument in onCreate, then rebuilds the list from scratch
 * when the view is created. The main section comes first, followed by the optional banner, photos,
 * documents, presenters, subsessions and description. The main section model is shared state:
 * button handlers and onActivityResult change it, then call refreshMainSection to redraw that
 * binder. cameraFilePath and bannerDismissed survive recreation through the saved-state bundle.
 * Reminder and camera results come back through onActivityResult with request codes 9001 and 100.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.pelnenix.bearing.client.eventguide.detail.SubsessionHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.NoteManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Session detail page (nx://detail?tableName=activities&oid= with the session detail feature,
 * or nx://sessionDetail?oid=): the main section with the button bar, then the live survey banner,
 * photos, documents, presenters, subsessions and description.
 */
public class SessionDetailFragment extends Fragment implements SessionDetailMainCallback, AlertBannerCallback, Navigator.NxUrlDefined {
    private static final String TAG = SessionDetailFragment.class.getSimpleName();

    private Session session;
    /**
     * Set by buildRows and read by onBannerClick; null when the session has no live survey.
     */
    private Survey liveSurvey;
    private SessionDetailMainSection mainSection;
    private SessionMainSectionDataBinder mainBinder;
    private RecyclerView recyclerView;
    /**
     * Holds the path of a pending camera capture. It is set on the photo tap, survives recreation
     * and is cleared once a successful result is handled.
     */
    private String cameraFilePath;
    /**
     * Once set, the banner is left out of every later build, including builds after recreation.
     */
    private boolean bannerDismissed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored here, before onViewCreated calls buildRows, so a dismissed banner is
        // not added again.
        if (savedInstanceState != null) {
            cameraFilePath = savedInstanceState.getString("cameraFilePath");
            bannerDismissed = savedInstanceState.getBoolean("bannerDismissed");
        }
        String oid = getArguments() != null ? getArguments().getString("oid") : null;
        session = SyncObject.findFirstByOid(Session.class, oid);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraFilePath", cameraFilePath);
        outState.putBoolean("bannerDismissed", bannerDismissed);
    }

    @Override
    public Uri getNxUrl() {
        Uri.Builder uri = EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(this), "activities");
        return session != null ? uri.appendPath(session.getOid()).build() : uri.build();
    }

    private void buildRows() {
        RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
        // With no session, the list is left empty and mainSection stays null; onActivityResult
        // checks for that.
        if (session == null) {
            recyclerView.setAdapter(adapter);
            return;
        }
        if (getActivity() != null) {
            getActivity().setTitle(session.getName());
        }
        String oid = session.getOid();
        mainSection = buildMainSection();
        mainBinder = new SessionMainSectionDataBinder(adapter, this, mainSection);
        adapter.addBinder(mainBinder);

        // Only the first live survey attached to this session is used.
        liveSurvey = SyncObject.findFirstByCriteria(Survey.class, "entity_table_name = ? AND entity_record_oid = ? AND is_live = 1",
                new String[]{"activities", oid});
        if (liveSurvey != null && !bannerDismissed) {
            adapter.addBinder(new AlertBannerDataBinder(adapter, getString(R.string.session_detail_survey_banner), this));
        }

        // The photos header and row are shown even when there are no photos, unless sharing is
        // disabled or the user is blocked.
        if (!SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
            adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_photos)));
            adapter.addBinder(new PhotoDataBinder(adapter, new DetailPhotosModel(Asset.findForEntity("activities", oid, true), this),
                    "activities", oid, getActivity()));
        }

        // The same asset lookup as for photos, with false as the last argument; the section
        // appears only when it returns items.
        List<Asset> docs = Asset.findForEntity("activities", oid, false);
        if (!docs.isEmpty()) {
            adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_documents)));
            adapter.addBinder(new DocsDataBinder(adapter, docs));
        }

        // Presenters are listed in sort_order.
        List<Presenter> presenters = session.getRelatedObjectsForTable("presenters", Presenter.class, "sort_order");
        if (!presenters.isEmpty()) {
            adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_speakers)));
            adapter.addBinder(new PresenterDataBinder(adapter, presenters));
        }

        List<SessionRow> subsessions = new ArrayList<SessionRow>();
        for (Session subsession : session.getSubsessions()) {
            subsessions.add(new SessionRow(subsession));
        }
        if (!subsessions.isEmpty()) {
            adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_sessions)));
            adapter.addBinder(new SessionRowDataBinder(adapter, subsessions));
        }

        if (!TextUtils.isEmpty(session.getSessionDescription())) {
            adapter.addBinder(new SectionHeaderDataBinder(adapter, getString(R.string.detail_section_description)));
            adapter.addBinder(new DescriptiveTextDataBinder(adapter, new ExpandableText(session.getSessionDescription())));
        }
        recyclerView.setAdapter(adapter);
    }

    private SessionDetailMainSection buildMainSection() {
        // The parent is looked up only for subsessions. isSubsession then follows whether the
        // parent was found, so a subsession whose parent row is missing counts as not a subsession
        // here.
        Session parent = SubsessionHelper.isSubsession(session)
                ? SyncObject.findFirstByOid(Session.class, session.getParentSessionOid()) : null;
        // With no track, the track name and colour stay null.
        Track track = SyncObject.findFirstByOid(Track.class, session.getTrackOid());
        SessionDetailMainSection section = new SessionDetailMainSection.Builder()
                .oid(session.getOid())
                .tableName("activities")
                .sessionName(session.getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(session.getStartDatetime(), session.getEndDatetime(),
                        Event.getSelectedEventTimeZone(), true))
                .imageUrl(session.getAsString("asset_url"))
                .locationName(session.getLocationName())
                .locationOid(session.getLocationOid())
                .parentName(parent != null ? parent.getName() : null)
                .parentOid(parent != null ? parent.getOid() : null)
                .trackName(track != null ? track.getName() : null)
                .trackColor(track != null ? track.getColor() : null)
                .codeName(session.getSessionCode())
                .isSubsession(parent != null)
                .hasSubsessions(SubsessionHelper.hasSubsessions(session))
                .hasReminder(Reminder.reminderForRemindable(session) != null)
                .isBookmarked(new BookmarkHelper().isBookmarked("activities", session.getOid()))
                .build();
        // This is set after build; toggleSchedule relies on this value to decide whether to add or
        // remove.
        section.setAvailableScheduleAction(new MyScheduleHandler().getNextAvailableScheduleUserAction("activities", session.getOid()));
        section.setSessionDetailMainCallback(this);
        return section;
    }

    private void refreshMainSection() {
        if (mainBinder != null) {
            mainBinder.notifyBinderDataSetChanged();
        }
    }

    /**
     * True when the action needs a login first and the user was sent there.
     */
    private boolean actionRedirected(SyncableAction action) {
        // Returns false when the fragment is detached or no handler is registered, so the caller
        // runs the action itself.
        FragmentActivity activity = getActivity();
        AccessHandler accessHandler = activity == null ? null
                : (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
        return accessHandler != null && accessHandler.handleAccess(action, null, getArguments(), null);
    }

    @Override
    public void bottomButtonClicked(int buttonIndex) {
        if (session == null || getActivity() == null) {
            return;
        }
        switch (buttonIndex) {
            case 0:
                if (!actionRedirected(SyncableAction.NOTE)) {
                    Navigator.getInstance().openUrl(new NoteManager("activities", session.getOid()).getNoteEditUrl(), getActivity());
                }
                break;
            case 1:
                SessionDetailReminderDialogFrag reminderDialog = new SessionDetailReminderDialogFrag();
                reminderDialog.setRemindable(session);
                // Request code 9001 tells onActivityResult to reread the reminder state when the
                // dialog returns.
                reminderDialog.setTargetFragment(this, 9001);
                reminderDialog.show(getFragmentManager(), "reminder_dialog");
                break;
            case 2:
                if (!actionRedirected(SyncableAction.SCHEDULE)) {
                    toggleSchedule();
                }
                break;
            case 3:
                if (!actionRedirected(SyncableAction.BOOKMARK)) {
                    toggleBookmark();
                }
                break;
            case 4:
                if (!actionRedirected(SyncableAction.PHOTO)) {
                    // The string form of the capture target is kept so that onActivityResult can
                    // parse it back after a possible recreation.
                    cameraFilePath = new CameraHandler(getActivity()).captureImage(this).toString();
                }
                break;
            default:
                break;
        }
    }

    private void toggleSchedule() {
        // add is true only for ADD_TO_SCHEDULE; REMOVE_FROM_SCHEDULE gives a removal, and
        // NO_AVAILABLE_ACTION returns before anything changes.
        final boolean add = mainSection.getAvailableScheduleAction() == AvailableAction.ADD_TO_SCHEDULE;
        if (mainSection.getAvailableScheduleAction() == AvailableAction.NO_AVAILABLE_ACTION) {
            return;
        }
        Runnable single = new Runnable() {
            @Override
            public void run() {
                SubsessionHelper.toggleScheduleSingleAsync(session, add);
                // The section is updated as soon as the toggle call returns, without waiting for
                // any later result.
                scheduleToggled(add);
            }
        };
        // For a session with a parent or with children, a dialog is shown with a group runnable
        // and the single runnable; otherwise the single toggle runs at once.
        if (SubsessionHelper.isSubsession(session) || SubsessionHelper.hasSubsessions(session)) {
            SubsessionHelper.showSubsessionDialog(add ? 1 : 3, getActivity(), new Runnable() {
                @Override
                public void run() {
                    SubsessionHelper.toggleScheduleGroupAsync(session, add);
                    scheduleToggled(add);
                }
            }, single);
        } else {
            single.run();
        }
    }

    private void scheduleToggled(boolean added) {
        // The button flips: after adding, the next action is removal, and the other way round.
        mainSection.setAvailableScheduleAction(added ? AvailableAction.REMOVE_FROM_SCHEDULE : AvailableAction.ADD_TO_SCHEDULE);
        refreshMainSection();
        // A player action is recorded only for additions, and only when the host is a
        // GuideActivity.
        if (added && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
        }
    }

    private void toggleBookmark() {
        // The new state is the inverse of the cached flag, computed before the dialog so both
        // runnables apply the same state.
        final boolean bookmark = !mainSection.isBookmarked();
        Runnable single = new Runnable() {
            @Override
            public void run() {
                BookmarkHelper helper = new BookmarkHelper();
                if (bookmark) {
                    helper.bookmarkSingle("activities", session.getOid());
                } else {
                    helper.unBookmarkSingle("activities", session.getOid());
                }
                bookmarkToggled(bookmark);
            }
        };
        if (SubsessionHelper.isSubsession(session) || SubsessionHelper.hasSubsessions(session)) {
            // The bookmark path passes its own dialog codes (0 and 2) and the same group-or-single
            // split as scheduling.
            SubsessionHelper.showSubsessionDialog(bookmark ? 0 : 2, getActivity(), new Runnable() {
                @Override
                public void run() {
                    SubsessionHelper.toggleBookmarkGroupAsync(session, bookmark);
                    bookmarkToggled(bookmark);
                }
            }, single);
        } else {
            single.run();
        }
    }

    private void bookmarkToggled(boolean bookmarked) {
        mainSection.setIsBookmarked(bookmarked);
        refreshMainSection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (session == null || mainSection == null) {
            return;
        }
        // The reminder state is reread from the database whatever the result code, so a reminder
        // set or cleared in the dialog shows in the main section.
        if (requestCode == 9001) {
            mainSection.setHasReminder(Reminder.reminderForRemindable(session) != null);
            refreshMainSection();
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK && cameraFilePath != null) {
            Uri photo = new CameraHandler(getActivity(), Uri.parse(cameraFilePath).getPath()).getCameraResultUri();
            if (photo != null) {
                SharedItem sharedItem = new SharedItem();
                sharedItem.setEntityTableName("activities");
                sharedItem.setEntityOid(session.getOid());
                sharedItem.setShareType(CompassItem.ShareType.PHOTO);
                sharedItem.setImagePath(photo);
                // The time of the share is used as the photo's date.
                sharedItem.setDateTaken(new Date());
                new SocialSharingHandler().share(sharedItem);
            }
            // Clearing the path after a successful result means a later result with code 100 finds
            // no pending path and shares nothing.
            cameraFilePath = null;
        }
    }

    @Override
    public void onBannerClick() {
        // Depends on liveSurvey found by the last buildRows; does nothing without one or while
        // detached.
        if (liveSurvey != null && getActivity() != null) {
            Navigator.getInstance().openSurvey(liveSurvey, session, getActivity());
        }
    }

    @Override
    public void onDismiss() {
        // The flag is read only by buildRows and saved in onSaveInstanceState, so it affects later
        // builds.
        bannerDismissed = true;
    }
}
