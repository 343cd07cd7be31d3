/*
 * Checks the selector screen. It must show its three labels, and each icon must ask for its own
 * gallery screen. Once a started gallery comes back cancelled, the selector must stop the Jetty
 * server. Phone resolves each requested intent to its activity class, and await polls
 * JettyHelper.isRunning. A last socket connection confirms the port is closed.
 */
package com.valvatro.mozz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvatro.mozz.jetty.JettyHelper;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorActivityTest {

    /**
     * Polls every 50 ms for at most 200 tries, about 10 seconds, then asserts, so a flag that
     * never changes fails with expected and actual values instead of hanging.
     */
    private static void await(boolean running) throws InterruptedException {
        for (int i = 0; i < 200 && JettyHelper.isRunning != running; i++) {
            Thread.sleep(50);
        }
        assertEquals(running, JettyHelper.isRunning);
    }

    @Test
    public void iconsOpenTheirScreensAndComingBackStopsTheServer() throws Exception {
        SelectorActivity selector = Phone.start(new Intent("com.valvatro.mozz.SelectorActivity"));
        assertTrue(Phone.visibleTexts(selector).containsAll(Arrays.asList("Locked files", "Lock videos", "Lock pictures")));

        int[] icons = { R.id.imageView1, R.id.imageView2, R.id.imageView3 };
        String[] screens = { "GalleryView", "IlockCustomVideoGalleryActivity", "IlockCustomImageGalleryActivity" };
        Intent opened = null;
        for (int i = 0; i < icons.length; i++) {
            selector.findViewById(icons[i]).performClick();
            // A click only asks for an activity and nothing is started, so the selector stays the
            // current screen and each nextIntent returns the intent of this click alone.
            opened = Phone.nextIntent(1);
            assertEquals("com.valvatro.mozz." + screens[i], Phone.resolve(opened));
        }

        JettyHelper.start();
        await(true);
        // The result comes back for the last intent, the picture gallery's. A cancelled result
        // must be enough to stop the server.
        shadowOf(selector).receiveResult(opened, Activity.RESULT_CANCELED, null);
        await(false);
        try {
            // Only a ConnectException counts as "nothing listens"; any other IOException fails the
            // test.
            new Socket("localhost", JettyHelper.PORT).close();
            fail("the server still answers");
        } catch (ConnectException expected) {
        }
    }
}
