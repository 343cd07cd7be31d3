/*
 * Runnable that asks a remote servlet to email a password and reports the outcome with a toast
 * from its own thread. The base URL comes from the mozz.password.server system property, with a
 * built-in default, and the email and password are URL-encoded into the query string.
 */
package com.valvatro.mozz;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PasswordSender implements Runnable {
    private String email,password;
    private Context context;
    public PasswordSender(Context context,String email,String password) {
        this.context=context;
        this.email=email;
        this.password=password;
    }
    @Override
    public void run() {
        // Prepares a Looper so this background thread can create Toasts. Looper.loop at the end
        // then blocks, running the thread's message queue until the looper is quit.
        Looper.prepare();
        try {
            StringBuilder local_url=new StringBuilder();
            local_url.append(System.getProperty("mozz.password.server", "http://server.example:7080/IlockApp/"));
            local_url.append("ForgotPasswordServlet");
            local_url.append("?email="+URLEncoder.encode(email,"utf-8"));
            local_url.append("&password="+URLEncoder.encode(password,"utf-8"));
            URL url = new URL(local_url.toString());
            HttpURLConnection conn=(HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
     
            // The read timeout is 8000 ms; no connect timeout is set.
            conn.setReadTimeout(8000);
            String response_msg = "";
            int ch;
            // The response is read one char at a time and only printed. An HTTP error status makes
            // getInputStream throw, which shows the connection-error toast.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((ch = br.read()) != -1) {
                response_msg = response_msg + (char) ch;
            }
            System.out.println(response_msg);
            br.close();
            conn.disconnect();
            Toast.makeText(context, "Password sent. Please check email.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "ERR: Check internet connection.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        Looper.loop();
    }
}
