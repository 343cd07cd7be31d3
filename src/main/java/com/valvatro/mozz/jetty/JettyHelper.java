/*
 * Runs an embedded Jetty HTTP server on a fixed port, starting and stopping it on background
 * threads. The static block sends Jetty logging to the Android log and turns off XML validation
 * before any server is built. startJetty creates the shared static server, then adds a socket
 * connector and the handlers, then starts it. The two configure steps skip their work when no
 * server exists, so they must run after newServer. isRunning is set from those threads, and
 * start() returns before the server is up, so the flag can still read false right after the call.
 */
package com.valvatro.mozz.jetty;

import android.os.Environment;

import java.io.File;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.log.Log;
import org.mortbay.ijetty.handler.DefaultHandler;
import org.mortbay.ijetty.log.AndroidLog;

public class JettyHelper {
    private static final String TAG = "Jetty";
    private static final File __JETTY_DIR = new File(
            Environment.getExternalStorageDirectory(), "jetty");
    public static final int PORT = 15802;
    private static Server server;
    private static ContextHandlerCollection contexts;
    public static boolean isRunning;

    static {
        System.setProperty("org.eclipse.jetty.xml.XmlParser.Validating", "false");
        System.setProperty("org.eclipse.jetty.util.log.class", "org.mortbay.ijetty.log.AndroidLog");
        Log.setLog(new AndroidLog());
        isRunning = false;
    }

    public static void start() {
        // Each call starts a new thread. Exceptions are only printed there, so the caller is never
        // told that startup failed.
        new Thread() {
            public void run() {
                try {
                    startJetty();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    public static void stop() {
        new Thread() {
            public void run() {
                try {
                    stopJetty();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    private static void stopJetty() throws Exception {
        System.out.println("Stopping Jetty....");
        // If no server was ever created, nothing is stopped and only the two messages are printed.
        if (server != null) {
            server.stop();
            isRunning = false;
        }
        System.out.println("Jetty Stopped...");
    }

    @SuppressWarnings({ "HardCodedStringLiteral", "UseOfSystemOutOrSystemErr" })
    private static void startJetty() throws Exception {
        // A repeated start while the server is running only sets the flag and does not build a
        // second server.
        if(server != null && server.isRunning()){
            System.out.println("Started Jetty...");
            isRunning = true;
            return;
        }
        System.out.println("Starting Jetty...");
        System.setProperty("jetty.home", __JETTY_DIR.getAbsolutePath());
        System.setProperty("java.net.preferIPv6Addresses", "false");
        server = newServer();
        configureConnectors();
        configureHandlers();
        server.start();
        System.out.println("Started Jetty...");
        isRunning = true;
    }

    private static Server newServer() {
        return new Server();
    }

    private static void configureConnectors() {
        if (server != null) {
            SocketConnector bioConnector = new SocketConnector();
            // If the port cannot be bound, the error comes from server.start() and is printed by
            // the thread in start().
            bioConnector.setPort(PORT);
            server.addConnector(bioConnector);
            android.util.Log.i(TAG, "Configured " + SocketConnector.class.getName() + " on port " + PORT);
        }
    }

    @SuppressWarnings({ "HardCodedStringLiteral", "UseOfSystemOutOrSystemErr" })
    protected static void configureHandlers() {
        if (server != null) {
            HandlerCollection handlers = new HandlerCollection();
            contexts = new ContextHandlerCollection();
            // HandlerCollection passes each request to both handlers in turn. The contexts
            // collection has no contexts added here, so DefaultHandler handles what it leaves.
            handlers.setHandlers(new Handler[] { contexts, new DefaultHandler() });
            server.setHandler(handlers);
        }
    }
}
