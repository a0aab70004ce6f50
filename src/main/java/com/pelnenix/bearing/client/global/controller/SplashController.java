package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;

/**
 * Entry of an event (nx://eventSplashScreen): it hands its launch extras (the active event, the
 * url to open after start, extra data) on to the event guide and closes.
 */
public class SplashController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent guide = new Intent(this, EventGuideController.class);
        if (getIntent().getExtras() != null) {
            guide.putExtras(getIntent().getExtras());
        }
        startActivity(guide);
        finish();
    }
}
