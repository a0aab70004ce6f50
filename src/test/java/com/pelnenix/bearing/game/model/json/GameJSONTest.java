/*
 * Checks that the hub's game definition is copied into the game provider's tables on entering the
 * event. It then edits the hub's definition in place, renaming the first achievement and dropping
 * the last rule action, and opens the game screen. The stored rows must then be replaced, not
 * appended. The teardown reverses both edits on the shared hub data.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** Job I4: the hub's game definition is stored on entering the event and replaced when the game screen loads a new one. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class GameJSONTest {

    /**
     * These fields alias the hub's live definition, so edits here change what the hub serves next.
     */
    private final Map<String, Object> game = (Map<String, Object>) AppTestSupport.hub().store().getEvent("evt-harbor-2026").get("game");
    private final Map<String, Object> firstLook = ((List<Map<String, Object>>) game.get("achievements")).get(0);
    private final List<Object> rules = (List<Object>) game.get("rule_actions");
    /**
     * Null unless the test removed a rule; the teardown only restores it then.
     */
    private Object removedRule;

    @After
    public void restore() {
        firstLook.put("name", "First look");
        // The rule was removed from the end, so appending it puts the list back in its original
        // order.
        if (removedRule != null) rules.add(removedRule);
    }

    /**
     * Joins one column for the event's rows with a '|' after each, e.g. "A|B|"; splitting on '|'
     * drops the trailing empty piece, so the split length equals the row count.
     */
    private static String stored(ContentResolver resolver, String table, String column) {
        StringBuilder values = new StringBuilder();
        try (Cursor c = resolver.query(GameContentProvider.getUri(table), new String[]{column}, "event_oid = ?", new String[]{"evt-harbor-2026"}, null)) {
            while (c.moveToNext()) values.append(c.getString(0)).append('|');
        }
        return values.toString();
    }

    @Test
    public void theDefinitionIsStoredAndReplaced() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        ContentResolver resolver = guide.getContentResolver();
        // Storing runs asynchronously after entry; all 9 rule actions must appear within 10
        // seconds.
        assertTrue(AppTestSupport.waitFor(() -> stored(resolver, "rule_actions", "trigger_name").split("\\|").length == 9, 10000));
        assertEquals("Explorer|Learner|Networker|", stored(resolver, "categories", "name"));
        assertTrue(stored(resolver, "achievements", "name").startsWith("First look|Planner|"));
        assertEquals("2026-05-14T15:00:00Z|", stored(resolver, "game_info", "ends_at"));

        firstLook.put("name", "First glance");
        // Removing the last of the 9 rules means the reloaded set should hold 8.
        removedRule = rules.remove(rules.size() - 1);
        // Opening the game screen is what fetches the edited definition.
        Navigator.getInstance().openUrl("nx://game", guide);
        // The renamed first achievement shows that the new definition has been stored.
        assertTrue(AppTestSupport.waitFor(() -> stored(resolver, "achievements", "name").startsWith("First glance|"), 10000));
        assertEquals(7, stored(resolver, "achievements", "name").split("\\|").length);
        assertEquals(8, stored(resolver, "rule_actions", "trigger_name").split("\\|").length);
        // The game info stays a single row, so the reload replaced it rather than adding a second
        // row.
        assertEquals(1, stored(resolver, "game_info", "ends_at").split("\\|").length);
        // Appending id 2 to the categories URI selects that single row.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(GameContentProvider.getUri("categories"), 2), null, null, null, null)) {
            assertEquals("one row by its id", 1, c.getCount());
        }
    }
}
