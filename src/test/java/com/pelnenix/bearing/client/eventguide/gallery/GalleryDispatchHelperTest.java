/*
 * Opens gallery pages through Navigator URLs and through a thumbnail tap, and reads the activity
 * title for the photo position. open runs the given action, waits up to 5 s for the centre
 * fragment to be of the wanted type with a view, and returns it. The plain URL shows the slideshow
 * at photo 1 of 3. The grid for act-cranes holds two organizer thumbnails and one attendee
 * thumbnail, and tapping the attendee's opens the slideshow at 3 of 3.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.pelnenix.AppTestSupport;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassTest;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.widget.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job D5: nx://gallery opens the slideshow (also with no parameters), the grid mode splits the
 * organizer's photos from the attendees', and a tapped thumbnail opens the viewer at that photo.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryDispatchHelperTest {

    @After
    public void tearDown() {
        EventCompassTest.leaveEvent();
    }

    /**
     * type.isInstance lets one helper wait for either fragment class, and the view check keeps the
     * caller from reading a page that has no view yet.
     */
    private static Fragment open(GuideActivity guide, Class<?> type, Runnable action) {
        action.run();
        assertTrue(AppTestSupport.waitFor(() -> type.isInstance(EventCompassTest.center(guide)) && EventCompassTest.center(guide).getView() != null, 5000));
        return EventCompassTest.center(guide);
    }

    @Test
    public void galleryOpensTheGridOrTheSlideshowAtTheTappedPhoto() {
        GuideActivity guide = AppTestSupport.enterEvent("Harbor Tech Summit 2026");
        open(guide, GalleryDetailFragment.class, () -> Navigator.getInstance().openUrl("nx://gallery", guide));
        // The title reads position / count.
        assertEquals("1 / 3", guide.getTitle().toString());

        Fragment grid = open(guide, GalleryGridFragment.class,
                () -> Navigator.getInstance().openUrl("nx://gallery?galleryMode=grid&tableName=activities&oid=act-cranes", guide));
        ViewGroup organizer = (ViewGroup) grid.getView().findViewById(R.id.cc_event_guide_detail_photos);
        ViewGroup attendees = (ViewGroup) grid.getView().findViewById(R.id.cc_event_guide_detail_photos_user);
        assertEquals(2, organizer.getChildCount());
        assertEquals(1, attendees.getChildCount());

        Fragment viewer = open(guide, GalleryDetailFragment.class, () -> attendees.getChildAt(0).performClick());
        // Worked position: the two organizer photos come first, so the one attendee photo is 3 of
        // 3, and the viewer names the person who shared it.
        assertEquals("3 / 3", guide.getTitle().toString());
        assertTrue(AppTestSupport.viewTexts(viewer.getView()).contains("Shared by Omar Haddad"));
    }
}
