/*
 * Tests removing a downloaded event from the event directory. The test enters the event, so the
 * event's database file, its asset folder and one game player row all exist. It then opens the
 * directory, long-presses the event's row and confirms the dialog. It waits until the row offers a
 * download again, then checks that both files are gone, the event is no longer marked downloaded,
 * the player row is deleted and the hub received a registration delete.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.game.content.GameContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job A5: removing a downloaded event from the directory (long press, confirm). */
@RunWith(RobolectricTestRunner.class)
public class EventModuleManagerTest {

    /**
     * Oid used in the file paths, the player query and the hub request path, while NAME is the
     * text matched in the directory's rows.
     */
    private static final String HARBOR = "evt-harbor-2026";
    private static final String NAME = "Harbor Tech Summit 2026";

    /** StorageManager keeps the databases of an earlier test open; this test starts on its own files. */
    @Before
    public void openThisTestsDatabases() {
        StorageManager.getInstance().closeAppDatabase();
        StorageManager.getInstance().closeEventDatabase(HARBOR);
        User.getInstance().reload();
    }

    @Test
    public void removingADownloadedEventDeletesItsFilesRowsAndGamePlayer() {
        AppTestSupport.enterEvent(NAME);
        File database = new File(DatabaseHelper.getEventDBFullPathForOid(HARBOR));
        File assets = new File(FileManager.getEventAssetAbsolutePath(HARBOR));
        // Precondition: without both files present at the start, the absence checks after removal
        // would prove nothing.
        assertTrue(database.exists() && assets.exists());
        assertEquals(1, players());

        EventDirectoryController directory = AppTestSupport.startApp();
        ListView list = AppTestSupport.directoryList(directory);
        int position = rowOf(list);
        // Calls the long-click listener directly with a freshly built row view; it must return
        // true, meaning the press was consumed and the confirm dialog is shown.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position)));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The row is located and rendered again on each poll because removal finishes later,
        // waiting up to ten seconds for the row's text to show the download prompt.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.viewTexts(list.getAdapter().getView(rowOf(list), null, list)).contains("Tap to download"), 10000));
        assertFalse(database.exists());
        assertFalse(assets.exists());
        assertFalse(SyncObject.findFirstByOid(Event.class, HARBOR).isDownloaded());
        assertEquals(0, players());
        // Counts recorded hub requests matching this method and path prefix; any count above zero
        // passes.
        assertTrue(AppTestSupport.hubRequests("DELETE /v3/events/" + HARBOR + "/registrations/") > 0);
    }

    /**
     * Returns the first index whose rendered row text contains NAME, building each row through the
     * adapter so rows off screen are found too; fails the test if no row matches.
     */
    private static int rowOf(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.viewTexts(row).contains(NAME)) {
                return i;
            }
        }
        throw new AssertionError(NAME + " not listed");
    }

    private static int players() {
        // Counts player rows of this event through the game content provider; the finally block
        // closes the cursor even if counting throws.
        Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(GameContentProvider.getUri("player"),
                null, "event_oid = ?", new String[]{HARBOR}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
