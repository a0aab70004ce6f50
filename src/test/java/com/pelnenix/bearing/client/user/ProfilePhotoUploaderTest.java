/*
 * Plays the camera in the profile photo flow: choosing "Edit profile photo" in the drawer starts
 * the camera screen for a result, the test writes a JPEG to the output uri it was given and
 * returns RESULT_OK, then checks the upload at the hub, the resized size, the drawer icon's new
 * url and the closed progress dialog. A second round answers with an empty intent instead of null
 * data and must still upload a new picture.
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.global.controller.CustomCameraController;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.bearing.widget.GuideDriver;
import com.pelnenix.view.LoadableImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job A10: the menu's "Edit profile photo" takes a picture, which is resized, uploaded and shown. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoUploaderTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    @Test
    public void aNewPhotoIsResizedUploadedAndBecomesTheAvatar() throws Exception {
        // Signed in as the account whose avatar is stored under usr-ada.
        GuideActivity guide = EventCompassTest.enterEventSignedIn("Harbor Tech Summit 2026", "ada@example.com", "harbor123");
        assertNotNull(GuideDriver.drawerRows(guide, "Edit profile photo"));

        // The camera screen writes its picture to the file it is given and answers RESULT_OK
        // without data (the test is the camera).
        ShadowActivity.IntentForResult camera = shadowOf(guide).getNextStartedActivityForResult();
        // The camera request must go to the app's own camera screen.
        assertEquals(CustomCameraController.class.getName(), camera.intent.getComponent().getClassName());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A blank 640×480 JPEG written at the EXTRA_OUTPUT path before the result is delivered.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // Null data: the picture can only come from the output file.
        shadowOf(guide).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Up to ten seconds for the upload to reach the hub's avatars list.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.hub().store().find("avatars", "user_oid", "usr-ada") != null, 10000));
        Map<String, Object> avatar = AppTestSupport.hub().store().find("avatars", "user_oid", "usr-ada");
        // The hub keeps the image as Base64; decoding it gives its real pixel size.
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) avatar.get("data"))));
        // Resized to 150 wide with the aspect kept: 480 × 150 / 640 = 112.5, and the 0.5 delta
        // accepts 112 or 113.
        assertEquals(150, uploaded.getWidth());
        assertEquals(112.5, uploaded.getHeight(), 0.5);

        // The user's record now names the photo, and the drawer shows it.
        LoadableImageView icon = (LoadableImageView) guide.findViewById(R.id.cc_user_icon_async);
        // The drawer icon's loadable switches to the avatar url built from the user's oid.
        assertTrue(AppTestSupport.waitFor(() -> icon.getLoadable() instanceof ListLoadable
                && ((ListLoadable) icon.getLoadable()).getAssetUrl().endsWith("/v3/user/avatars/usr-ada.png"), 10000));
        assertNull("the progress dialog is closed", guide.getSupportFragmentManager().findFragmentByTag("progress_indicator"));

        // A camera that answers with an empty result intent: the picture it wrote is used all the same.
        Object first = avatar.get("data");
        assertNotNull(GuideDriver.drawerRows(guide, "Edit profile photo"));
        camera = shadowOf(guide).getNextStartedActivityForResult();
        output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 300×300 picture, so the new upload differs from the first.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(guide).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // Success is a changed data value for the same user: the first upload has been replaced.
        assertTrue(AppTestSupport.waitFor(() -> !first.equals(AppTestSupport.hub().store().find("avatars", "user_oid", "usr-ada").get("data")), 10000));
    }
}
