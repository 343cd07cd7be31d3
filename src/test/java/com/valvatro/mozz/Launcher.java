/*
 * A test with no assertions that prints the first two screens' class names and visible texts; it
 * fails only if starting them throws.
 */
package com.valvatro.mozz;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would: the launcher activity from the manifest, then, after the
 * splash, the activity it asks for; prints what is on screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity splash = Phone.launch();
        System.out.println("Started " + splash.getClass().getSimpleName() + ", on screen: " + Phone.visibleTexts(splash));
        Activity next = Phone.startNext(10);
        System.out.println("On screen: " + next.getClass().getSimpleName() + " " + Phone.visibleTexts(next));
    }
}
