/*
 * Applies bookmark and schedule changes to sessions that form a parent-with-subsessions group,
 * either for the whole group or for one session. The group methods first resolve any member to its
 * parent with getParent. They then act on the parent and on each of its subsessions, and return
 * how many individual changes took effect. showSubsessionDialog lets the user choose between those
 * two scopes. The toggle...Async methods run the same work off the main thread on AsyncTask's
 * thread pool. Every bookmark and schedule call uses the fixed "activities" category.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Declared abstract with only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class SubsessionHelper {
    private static final String TAG = SubsessionHelper.class.getSimpleName();

    /**
     * True only for a Session whose subsession list is non-empty; any other SyncObject type gives
     * false.
     */
    public static boolean hasSubsessions(SyncObject item) {
        return item instanceof Session && !((Session) item).getSubsessions().isEmpty();
    }

    /**
     * A session counts as a subsession when its parent oid is neither null nor empty, the same
     * test getParent uses to decide whether to look up a parent.
     */
    public static boolean isSubsession(SyncObject item) {
        return item instanceof Session && !TextUtils.isEmpty(((Session) item).getParentSessionOid());
    }

    /**
     * dialogType picks the title through getTitle, using the codes 0 to 3. Returns true once the
     * dialog is shown and false when context is null. The listeners run later, when the user taps
     * an item, not before this method returns.
     */
    public static boolean showSubsessionDialog(int dialogType, Context context, final Runnable allListener, final Runnable singleListener) {
        boolean shown = false;
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            CharSequence[] items = getItems();
            if (items != null) {
                builder.setTitle(getTitle(dialogType));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // 0: full session, 1: subsession only
                        switch (which) {
                            case 0:
                                allListener.run();
                                break;
                            case 1:
                                singleListener.run();
                        }

                    }
                });
                builder.show();
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Reordering these two strings would swap which listener each choice runs in
     * showSubsessionDialog, since the click index is tied to this order.
     */
    static CharSequence[] getItems() {
        return new CharSequence[]{ApplicationDelegate.getContext().getString(R.string.full_session), ApplicationDelegate.getContext().getString(R.string.subsession_only)};
    }

    /**
     * Maps 0 to the add-bookmark title, 1 to add-schedule, 2 to remove-bookmark and 3 to
     * remove-schedule; any other type leaves the title null.
     */
    static String getTitle(int type) {
        String title = null;
        switch (type) {
            case 0: {
                title = ApplicationDelegate.getContext().getString(R.string.add_bookmark_subsession_title);
                break;
            }
            case 1: {
                title = ApplicationDelegate.getContext().getString(R.string.add_schedule_subsession_title);
                break;
            }
            case 2: {
                title = ApplicationDelegate.getContext().getString(R.string.remove_bookmark_subsession_title);
                break;
            }
            case 3: {
                title = ApplicationDelegate.getContext().getString(R.string.remove_schedule_subsession_title);
                break;
            }
        }
        return title;
    }

    /**
     * Bookmarks the resolved parent and then each subsession, returning how many bookmarkSingle
     * calls reported true. For example, if the parent call returns true and two of three
     * subsession calls do, the result is 1 + 2 = 3. A non-Session item, or a null parent from
     * getParent, gives 0.
     */
    public static int bookmarkGroup(SyncObject item) {
        int added = 0;
        Session parent = getParent(item);
        int result;
        if (parent == null) {
            result = 0;
        } else {
            if (bookmarkSingle(parent)) {
                added++;
            }
            result = bookmarkChildren(parent) + added;
        }
        return result;
    }

    /**
     * Same shape as bookmarkGroup, but scheduleSingle skips and does not count sessions already
     * scheduled. For example, if the parent is new and one of two subsessions is already
     * scheduled, the result is 1 + 1 = 2.
     */
    public static int scheduleGroup(SyncObject item) {
        int added = 0;
        Session parent = getParent(item);
        int result;
        if (parent == null) {
            result = 0;
        } else {
            if (scheduleSingle(parent)) {
                added++;
            }
            result = scheduleChildren(parent) + added;
        }
        return result;
    }

    /**
     * Counts only the subsessions whose bookmark call returned true, and an empty subsession list
     * gives 0. Only direct subsessions are visited, not subsessions of subsessions.
     */
    static int bookmarkChildren(Session parent) {
        int added = 0;
        List<Session> subsessions = parent.getSubsessions();

        for (Session subsession : subsessions) {
            if (bookmarkSingle(subsession)) {
                ++added;
            }
        }
        return added;
    }

    public static int scheduleChildren(Session parent) {
        int added = 0;
        List<Session> subsessions = parent.getSubsessions();

        for (Session subsession : subsessions) {
            if (scheduleSingle(subsession)) {
                ++added;
            }
        }
        return added;
    }

    /**
     * Removes the parent and then its subsessions from the schedule, counting each
     * removeFromSchedule call that returned true.
     */
    public static int unScheduleGroup(SyncObject item) {
        int count = 0;
        Session parent = getParent(item);
        int result;
        if (parent == null) {
            result = 0;
        } else {
            if (MyScheduleHandler.removeFromSchedule("activities", parent.getOid())) {
                count++;
            }
            result = unScheduleChildren(parent) + count;
        }
        return result;
    }

    public static int unScheduleChildren(Session session) {
        int count = 0;
        List<Session> subSessions = session.getSubsessions();

        for (Session subSession : subSessions) {
            if (MyScheduleHandler.removeFromSchedule("activities", subSession.getOid())) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Mirror of bookmarkGroup for removal: the parent is unbookmarked first, then each subsession,
     * and the number of calls that returned true is the result.
     */
    public static int unBookmarkGroup(SyncObject item) {
        int count = 0;
        Session parent = getParent(item);
        int result;
        if (parent == null) {
            result = 0;
        } else {
            if (unBookmarkSingle(parent)) {
                count++;
            }
            result = unBookmarkChildren(parent) + count;
        }
        return result;
    }

    public static int unBookmarkChildren(Session session) {
        int count = 0;
        List<Session> subSessions = session.getSubsessions();

        for (Session subSession : subSessions) {
            if (unBookmarkSingle(subSession)) {
                ++count;
            }
        }
        return count;
    }

    // Returns the parent session of a subsession, or the session itself if it has no parent
    private static Session getParent(SyncObject item) {
        Session parent = null;
        if (item instanceof Session) {
            Session session = (Session) item;
            // A null or empty oid means no parent, as in isSubsession.
            if (!TextUtils.isEmpty(session.getParentSessionOid())) {
                // Passing a subsession therefore makes every group method act on its whole family,
                // including its sibling subsessions.
                parent = SyncObject.findFirstByOid(Session.class, session.getParentSessionOid());
            } else {
                parent = session;
            }
        }
        return parent;
    }

    /**
     * Adds only when ScheduleItem.isScheduleItem says the oid is not yet scheduled. A repeated
     * call therefore adds nothing and returns false.
     */
    static boolean scheduleSingle(Session session) {
        boolean added = false;
        if (!ScheduleItem.isScheduleItem(session.getOid())) {
            MyScheduleHandler.addToSchedule(session);
            added = true;
        }
        return added;
    }

    /**
     * A new BookmarkHelper is created per call; its boolean decides whether the group methods
     * count this session.
     */
    private static boolean bookmarkSingle(Session session) {
        return new BookmarkHelper().bookmarkSingle("activities", session.getOid());
    }

    private static boolean unBookmarkSingle(Session session) {
        return new BookmarkHelper().unBookmarkSingle("activities", session.getOid());
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR, so several toggles may run in parallel instead of
     * one after another as on the default serial executor. The session is passed as the single
     * task argument.
     */
    public static void toggleBookmarkGroupAsync(Session session, boolean intentToBookmark) {
        ToggleBookmarkGroupTask task = new ToggleBookmarkGroupTask(intentToBookmark);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Session[] sessions = new Session[]{session};
        // Run through the New Relic instrumentation wrapper
        if(!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, sessions);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, sessions);
        }

    }

    /**
     * Acts on one session only, not its group. Adding goes through scheduleSingle, so an already
     * scheduled session is left as is.
     */
    public static void toggleScheduleSingleAsync(Session session, boolean intentToAdd) {
        ToggleScheduleSingleTask task = new ToggleScheduleSingleTask(intentToAdd);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Session[] sessions = new Session[]{session};
        // Run through the New Relic instrumentation wrapper
        if(!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, sessions);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, sessions);
        }

    }

    /**
     * Same dispatch as the other toggles; the group work, including parent resolution, happens in
     * ToggleScheduleGroupTask.
     */
    public static void toggleScheduleGroupAsync(Session session, boolean intentToAdd) {
        ToggleScheduleGroupTask task = new ToggleScheduleGroupTask(intentToAdd);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Session[] sessions = new Session[]{session};
        // Run through the New Relic instrumentation wrapper
        if(!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, sessions);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, sessions);
        }

    }

    /**
     * Bookmarks, or removes the bookmarks of, a session group.
     */
    static class ToggleBookmarkGroupTask extends AsyncTask<Session, Void, Integer> {
        /**
         * Fixed at construction, and AsyncTask runs an instance at most once, so each toggle needs
         * a new task.
         */
        private final boolean intentToBookmark;

        ToggleBookmarkGroupTask(boolean intentToBookmark) {
            this.intentToBookmark = intentToBookmark;
        }

        @Override
        protected Integer doInBackground(Session... sessions) {
            // Only sessions[0] is read, so the caller must pass at least one session; the static
            // toggle methods pass exactly one.
            return intentToBookmark ? SubsessionHelper.bookmarkGroup(sessions[0]) : SubsessionHelper.unBookmarkGroup(sessions[0]);
        }
    }

    /**
     * Adds one session to, or removes it from, the schedule.
     */
    static class ToggleScheduleSingleTask extends AsyncTask<Session, Void, Boolean> {
        private final boolean intentToAdd;

        ToggleScheduleSingleTask(boolean intentToAdd) {
            this.intentToAdd = intentToAdd;
        }

        @Override
        protected Boolean doInBackground(Session... sessions) {
            // Removal bypasses scheduleSingle and calls removeFromSchedule directly, returning its
            // boolean as the result.
            return intentToAdd ? SubsessionHelper.scheduleSingle(sessions[0])
                    : MyScheduleHandler.removeFromSchedule("activities", sessions[0].getOid());
        }
    }

    /**
     * Adds a session group to, or removes it from, the schedule.
     */
    static class ToggleScheduleGroupTask extends AsyncTask<Session, Void, Integer> {
        private final boolean intentToAdd;

        ToggleScheduleGroupTask(boolean intentToAdd) {
            this.intentToAdd = intentToAdd;
        }

        @Override
        protected Integer doInBackground(Session... sessions) {
            // true runs scheduleGroup and false runs unScheduleGroup. Both resolve the parent
            // first, so passing a subsession toggles its whole group.
            return intentToAdd ? SubsessionHelper.scheduleGroup(sessions[0]) : SubsessionHelper.unScheduleGroup(sessions[0]);
        }
    }
}
