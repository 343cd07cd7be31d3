/*
 * Drives the app's activities under Robolectric the way the phone would. An intent is resolved
 * through the package manager to the manifest's activity class, which is then built and taken
 * through setup. nextIntent pumps the main looper and polls for the activities the app asked for.
 * A test can therefore chain launch, nextIntent and start to follow the app from screen to screen.
 * newProcess resets the one static the app keeps for its storage folder.
 */
package com.valvatro.mozz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The phone's part under Robolectric: starts activities from their intents as Android would. */
public class Phone {

    /**
     * Points the app's static state at this test's storage, as a new process on the phone does:
     * Robolectric keeps the app's static fields from one test to the next.
     */
    public static void newProcess() {
        Utils.ILOCK_MOZZ_DIR = new File(Environment.getExternalStorageDirectory(), ".ilockmozz");
        // mkdirs leaves an existing folder as it is.
        Utils.ILOCK_MOZZ_DIR.mkdirs();
    }

    /** Starts the manifest's launcher activity as the home screen would. */
    public static Activity launch() throws Exception {
        // Setting the package limits resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Starts the activity that the manifest registers for the intent. */
    public static <T extends Activity> T start(Intent intent) throws Exception {
        return Phone.<T>controller(intent).get();
    }

    /** Starts the activity that the manifest registers for the intent; its controller ends it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) throws Exception {
        // The cast is unchecked, so a wrong T only shows up later as a ClassCastException where
        // the caller assigns the result.
        Class<T> type = (Class<T>) Class.forName(resolve(intent));
        // The intent is copied so the activity's changes to it don't reach the caller's object.
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(type, new Intent(intent)).setup();
    }

    /** The name of the activity class that the manifest registers for the intent. */
    public static String resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // A null match becomes an assertion naming the intent rather than a NullPointerException
        // on activityInfo.
        if (info == null) {
            throw new AssertionError("no activity for " + intent);
        }
        return info.activityInfo.name;
    }

    /** Waits up to the given seconds for the app to ask for an activity, and returns its intent. */
    public static Intent nextIntent(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The deadline is in wall-clock milliseconds, and seconds * 1000L multiplies in long. For
        // example, nextIntent(1) checks up to about 20 times, 50 ms apart.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            // Idling runs the main looper's messages that are due, so the app gets to call
            // startActivity before each check.
            shadowOf(Looper.getMainLooper()).idle();
            // This takes the intent off Robolectric's queue, so each started activity is returned
            // once, oldest first.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity was started within " + seconds + " s");
    }

    /** Starts the activity that the app asked for next. */
    public static <T extends Activity> T startNext(int seconds) throws Exception {
        return start(nextIntent(seconds));
    }

    /** The texts that are shown on the activity's screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Walks depth-first from the decor view, so texts come in layout-tree order. isShown also
     * checks every ancestor, so text inside a hidden parent is skipped, and empty texts are
     * dropped.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
