package com.pelnenix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in its host. It starts the hub stand-in, launches
 * the manifest's launcher activity through the manifest's Application class, lets the startup work
 * finish, prints the texts of the visible screen and saves a picture of it. With -Dnx.url=... it
 * enters the first listed event and opens that URL in it as the app's links do
 * (Navigator.openEventUrl); the screen it opens is shown. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the launcher activity through the Application, until the directory lists the hub's events
        EventDirectoryController directory = AppTestSupport.startApp();
        Activity activity = directory;
        String url = System.getProperty("nx.url");
        if (url == null || url.isEmpty()) {
            AppTestSupport.pump(Long.getLong("start.wait", 2000L));
        } else {
            // as a user: choose the first listed event, then the URL opens in it as a link does
            ListView list = AppTestSupport.directoryList(directory);
            String first = AppTestSupport.viewTexts(list.getAdapter().getView(0, null, list)).split("\n")[0];
            activity = AppTestSupport.enterEvent(directory, first);
            Navigator.getInstance().openEventUrl(Event.getSelectedEvent(), url, activity, null);
        }
        Activity next;
        while ((next = AppTestSupport.launchStartedActivity()) != null) {
            activity = next;
            AppTestSupport.pump(3000);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ") ===");
        printTexts(root, "");
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen saved to " + png.getAbsolutePath() + " ===");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Robolectric plays view animations on its own clock, not in a draw pass, so a removed
            // fragment view never leaves its container's disappearing children; Android drops it
            // when its exit animation ends, which here has happened already.
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
