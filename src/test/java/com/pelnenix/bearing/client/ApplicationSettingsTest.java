/*
 * Checks how feature flags are resolved: a name matched against a configured list, the list from
 * resources, screenshot mode turning the game flag off ahead of any override, and debug overrides
 * that count only while switched on and only for debug feature names. Overrides and screenshot
 * mode are static state, so each test's changes are undone after it.
 */
package com.pelnenix.bearing.client;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job A8: feature flags from R.array.enabled_features, screenshot mode and the debug overrides. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @After
    public void resetStaticState() {
        // Static override state outlives a test, so each debug flag is set back to its configured
        // value rather than just left as is; a later test that switches overrides on then sees the
        // resource list's values.
        DebugApplicationSettings.setOverrideFlags(false);
        for (String name : DebugApplicationSettings.debugFeatureNames) {
            DebugApplicationSettings.overrideFeatureFlag(name, ApplicationSettings.isConfiguredFeatureEnabled(name));
        }
        PreferencesHelper.setIsScreenshotMode(false);
    }

    @Test
    public void configuredNamesMatchIgnoringSpacesAndCase() {
        // Entries match after trimming and ignoring case, so " Game " counts; "games" does not, so
        // the match is on whole entries, not substrings, and a null list gives false.
        assertTrue(ApplicationSettings.isFeatureEnabled("game", new String[]{"side_nav", " Game "}));
        assertFalse(ApplicationSettings.isFeatureEnabled("game", new String[]{"games"}));
        assertFalse(ApplicationSettings.isFeatureEnabled("game", null));
    }

    @Test
    public void featuresComeFromTheResourceList() {
        assertTrue(ApplicationSettings.isFeatureEnabled("game"));
        assertTrue(ApplicationSettings.isFeatureEnabled("side_nav"));
        assertFalse(ApplicationSettings.isFeatureEnabled("live_qa"));
    }

    @Test
    public void screenshotModeTurnsGameOffBeforeAnyOverride() {
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("game", true);
        PreferencesHelper.setIsScreenshotMode(true);

        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
        assertTrue(ApplicationSettings.isFeatureEnabled("side_nav"));
    }

    @Test
    public void overridesApplyOnlyWhileOnAndOnlyToDebugNames() {
        DebugApplicationSettings.overrideFeatureFlag("live_qa", true);
        DebugApplicationSettings.overrideFeatureFlag("side_nav", false);
        assertFalse(ApplicationSettings.isFeatureEnabled("live_qa"));

        DebugApplicationSettings.setOverrideFlags(true);
        assertTrue(ApplicationSettings.isFeatureEnabled("live_qa"));
        // side_nav is not a debug feature name, so its override is ignored
        assertTrue(ApplicationSettings.isFeatureEnabled("side_nav"));
    }
}
