/*
 * Exercises the password screen: setting, checking and removing a password kept through DBAdapter,
 * plus the forgot-password flow. That flow picks a Google account from a dialog and calls the
 * server named by the mozz.password.server system property. @Before opens a fresh Welcome for each
 * test. Results are read from the latest toast, the database and button visibility. The mailing
 * test runs the JDK-only ForgotPasswordServer as a child process and reads what it prints.
 */
package com.valvatro.mozz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Welcome welcome;

    @Before
    public void openWelcome() throws Exception {
        welcome = Phone.start(new Intent("com.valvatro.mozz.Welcome"));
    }

    /**
     * The text goes in before the click so the handler reads it. Every button shares this one
     * field.
     */
    private void tap(int buttonId, String password) {
        ((EditText) welcome.findViewById(R.id.passwordText)).setText(password);
        welcome.findViewById(buttonId).performClick();
    }

    private String storedPassword() {
        // Opens and closes its own DBAdapter on each call, so every read sees what the activity
        // last stored. The tests expect null when no password is stored.
        DBAdapter db = new DBAdapter(welcome).open();
        String password = db.getPassword();
        db.close();
        return password;
    }

    private boolean shown(int id) {
        return welcome.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void setPassword() {
        tap(R.id.Set, "");
        assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
        assertNull(storedPassword());

        tap(R.id.Set, "secret");
        assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("secret", storedPassword());
        assertTrue(!shown(R.id.Set) && shown(R.id.Enter) && shown(R.id.Remove) && shown(R.id.ForgotPassword));
    }

    @Test
    public void enterChecksThePassword() throws Exception {
        tap(R.id.Set, "secret");
        tap(R.id.Enter, "");
        assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
        tap(R.id.Enter, "wrong");
        assertEquals("Incorrect password. Access Denied!", ShadowToast.getTextOfLatestToast());

        tap(R.id.Enter, "secret");
        assertTrue(Phone.startNext(1) instanceof SelectorActivity);
    }

    @Test
    public void removePassword() {
        tap(R.id.Set, "secret");
        tap(R.id.Remove, "wrong");
        assertEquals("Password incorrect and cannot be removed.", ShadowToast.getTextOfLatestToast());
        assertEquals("secret", storedPassword());

        tap(R.id.Remove, "secret");
        assertNull(storedPassword());
        assertTrue(shown(R.id.Set) && !shown(R.id.Enter) && !shown(R.id.Remove));
    }

    @After
    public void forgetServer() {
        // Runs after every test, so a port set by one test never reaches the next.
        System.clearProperty("mozz.password.server");
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port. The socket is closed before returning, so
        // the stub server can bind that port, and without it nothing listens there.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private void chooseAccount(int item, String... emails) {
        for (String email : emails) {
            shadowOf(AccountManager.get(welcome)).addAccount(new Account(email, "com.google"));
        }
        tap(R.id.Set, "secret");
        tap(R.id.ForgotPassword, "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose email", shadowOf(dialog).getTitle());
        shadowOf(dialog).clickOnItem(item);
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Same 200 × 50 ms limit as a poll elsewhere, for a toast that shows up only after the
        // server answers or fails.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordMailsItToTheChosenAccount() throws Exception {
        int port = freePort();
        // Uses this JVM's own java binary. The .java path is relative to the working directory, so
        // tests must run from the project root.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/server/ForgotPasswordServer.java", "" + port)
                .redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Waiting for the Listening line means the server has bound its port before the app
            // sends anything.
            assertTrue(output.readLine().startsWith("Listening"));
            System.setProperty("mozz.password.server", "http://localhost:" + port + "/IlockApp/");

            chooseAccount(1, "first@example.com", "second@example.com");
            awaitToast("Password sent. Please check email.");
            assertEquals("To: second@example.com", output.readLine());
            // Skips the Subject line.
            output.readLine();
            assertEquals("Your password is: secret", output.readLine());
        } finally {
            // destroy ends the child process even when an assertion failed.
            server.destroy();
        }
    }

    @Test
    public void forgotPasswordWithoutAccountOrServer() throws Exception {
        // No account has been added yet, so the app answers with a toast.
        tap(R.id.Set, "secret");
        tap(R.id.ForgotPassword, "");
        assertEquals("No google account found. Please setup phone using google account first.",
                ShadowToast.getTextOfLatestToast());

        // A free port with nothing behind it makes the request fail to connect, and the app
        // reports that as the internet error.
        System.setProperty("mozz.password.server", "http://localhost:" + freePort() + "/IlockApp/");
        chooseAccount(0, "first@example.com");
        awaitToast("ERR: Check internet connection.");
    }
}
