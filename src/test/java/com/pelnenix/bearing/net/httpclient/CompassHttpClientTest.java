/*
 * Checks that an HTTP answer posted back to the main thread still reaches its callback when the
 * only reference to the callback is held by the client, even after a garbage collection runs while
 * the answer is pending.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.AppTestSupport;
import com.pelnenix.bearing.client.global.service.HubError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Runs under Robolectric, so the main looper is simulated and answers queued for it wait until the
 * test lets the looper run.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassHttpClientTest {

    @Test
    public void anAnswerQueuedForTheMainThreadSurvivesACollection() throws Exception {
        final List<Object> answers = new ArrayList<>();
        // The anonymous callback is not kept in any variable; only the client refers to it.
        CompassHttpClient.getInstance().get(AppTestSupport.hub().getBaseUrl() + "/v3/events", new HttpClientResultCallback() {
            @Override public void didStartRequest() { }
            @Override public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) { answers.add(statusCode); }
            @Override public void didFinishWithError(HubError hubError) { answers.add(hubError); }
        });
        // Polls until the hub has logged the request, so the collection below happens while a
        // request is in flight.
        while (AppTestSupport.hub().requestLog().isEmpty()) {
            Thread.sleep(20);
        }
        // The extra pause lets the response arrive and be queued for the main thread before the
        // collection.
        Thread.sleep(500);
        // A collection at this point would drop the callback if the client held it only weakly.
        System.gc();
        AppTestSupport.waitFor(() -> !answers.isEmpty(), 5000);
        // Exactly one answer arrives, a 200 status, and no error.
        assertEquals("[200]", answers.toString());
    }
}
