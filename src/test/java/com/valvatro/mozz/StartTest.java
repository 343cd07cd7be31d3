/*
 * Follows the app from the home screen. The launcher activity is Main, which shows only an image.
 * At least three seconds later it asks for Welcome, whose screen offers SET PASSWORD.
 */
package com.valvatro.mozz;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensWelcomeAfterThreeSeconds() throws Exception {
        long started = System.currentTimeMillis();
        Activity splash = Phone.launch();
        assertTrue(splash instanceof Main);
        assertTrue(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);

        Activity welcome = Phone.startNext(10);
        // started is read before launch, so setup time counts toward the three seconds; startNext
        // allows up to 10 s.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        assertTrue(welcome instanceof Welcome);
        assertTrue(Phone.visibleTexts(welcome).contains("SET PASSWORD"));
    }
}
