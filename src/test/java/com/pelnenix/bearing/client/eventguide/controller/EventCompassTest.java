package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job F1 (with F3's note and photo): the event compass shows what the user shared and likes it at the hub. */
@RunWith(RobolectricTestRunner.class)
public class EventCompassTest {

    /** Signs in on the app's sign-in screen, as the user would. */
    public static void signIn(Activity from, String email, String password) {
        AuthenticationHelper.redirectToLoginPage(from);
        Activity auth = AppTestSupport.launchStartedActivity();
        ((EditText) auth.findViewById(R.id.auth_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_password)).setText(password);
        auth.findViewById(R.id.auth_sign_in).performClick();
        assertTrue(AppTestSupport.waitFor(AuthenticationHelper::isAuthenticated, 10000));
    }

    private static List<Map<String, Object>> hubList(String name, String field, Object value) {
        return AppTestSupport.hub().store().findAll(name, field, value);
    }

    @Test
    public void sharedPhotoAndNoteReachTheHubAndThePhotoIsLikedInTheCompass() throws Exception {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        signIn(guide, "ada@example.com", "harbor123");

        // A photo taken with the session page's photo button (the camera writes the file).
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=act-keynote", guide);
        AppTestSupport.waitFor(() -> guide.findViewById(R.id.view_session_detail_buttonbar_photo) != null, 5000);
        guide.findViewById(R.id.view_session_detail_buttonbar_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(guide).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(guide).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        // A note on the session, shared as the note editor does.
        SharedItem note = new SharedItem();
        note.setEntityTableName("activities");
        note.setEntityOid("act-keynote");
        note.setShareType(CompassItem.ShareType.NOTE);
        note.setMessage("Ask about fuel savings");
        new SocialSharingHandler().share(note);

        assertTrue(AppTestSupport.waitFor(() -> hubList("photos", "user_oid", "usr-ada").stream()
                .anyMatch(p -> "finished".equals(p.get("status"))), 20000));
        Map<String, Object> hubNote = hubList("notes", "user_oid", "usr-ada").get(0);
        assertEquals("Ask about fuel savings", hubNote.get("message"));
        CompassItem localNote = CompassItem.findFirstByOid(CompassItem.class, (String) hubNote.get("oid"));
        assertNotNull("the note keeps the hub's oid", localNote);

        Navigator.getInstance().openUrl("nx://eventCompass", guide);
        AppTestSupport.waitFor(() -> guide.findViewById(R.id.cc_social_feed_like_button) != null, 10000);
        String feed = AppTestSupport.viewTexts(guide.getWindow().getDecorView());
        System.out.println(feed);
        assertTrue(feed, feed.contains("Ada Lindqvist") && feed.contains("Opening keynote: Data on the water"));
        TextView badge = (TextView) guide.findViewById(R.id.notifications_badge_count);
        System.out.println("BADGE " + badge.getVisibility() + " " + badge.getText());

        Button like = (Button) guide.findViewById(R.id.cc_social_feed_like_button);
        like.performClick();
        assertTrue(AppTestSupport.waitFor(() -> hubList("likes", "user_oid", "usr-ada").size() == 1, 5000));
        assertEquals("1 like", like.getText().toString());
    }
}
