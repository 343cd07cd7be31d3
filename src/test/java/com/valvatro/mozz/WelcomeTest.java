package com.valvatro.mozz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Welcome welcome;

    @Before
    public void openWelcome() throws Exception {
        welcome = Phone.start(new Intent("com.valvatro.mozz.Welcome"));
    }

    private void tap(int buttonId, String password) {
        ((EditText) welcome.findViewById(R.id.passwordText)).setText(password);
        welcome.findViewById(buttonId).performClick();
    }

    private String storedPassword() {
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
}
