/*
 * Runs a local HTTP server over a temporary copy of the sample content so that the app's updater
 * can install it in tests. The constructor copies the files, binds a loopback socket on a free
 * port, registers one handler for every path and points the theme's app.json at that port.
 * update() then runs UpdaterActivity against the server, and stop() shuts it down. Every JSON file
 * served has the fixed sample address rewritten to the real port, so links inside the content also
 * resolve here.
 */
package uk.co.lanbetro.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.Robolectric;

import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.updater.UpdaterActivity;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: serves a copy of the content-server stand-in's files on an ephemeral port (its
 * URLs rewritten to that port), points app.json's updater at it, and installs content through
 * the app's own UpdaterActivity.
 */
public final class TestContent {
    /**
     * The path is relative, so it resolves against the working directory the tests run in.
     */
    public static final File SAMPLE = new File("stubs/content-server/www");

    public final File www;
    public final HttpServer server;
    public final String base;

    public TestContent(Context context) throws Exception {
        www = Files.createTempDirectory("www").toFile();
        copy(SAMPLE, www);
        // Port 0 lets the system choose a free port, which the next line reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            File f = new File(www, exchange.getRequestURI().getPath());
            // Directories and missing files both get a 404 with no body.
            if (!f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(f.toPath());
            if (f.getName().endsWith(".json")) {
                body = new String(body, "UTF-8").replace("http://127.0.0.1:8765", base).getBytes("UTF-8");
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Last-Modified comes from the copy's file time, which copy() set to match the
            // sample's.
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // With HEAD, the length -1 sends headers only, so such a request gets Last-Modified
            // with no body.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        Theme.getInstance().configureFromString(AssetReader.readFileAsString(context, "app.json")
                .replace("http://127.0.0.1:8765", base));
    }

    /** Runs UpdaterActivity until it starts the main screen (or the timeout passes); returns the updater. */
    public Activity update() throws InterruptedException {
        // Polls for up to 30 seconds; peek leaves the started intent queued, so callers can still
        // take it afterwards.
        Activity updater = Robolectric.buildActivity(UpdaterActivity.class, new Intent()).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(updater).peekNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                break;
            }
            Thread.sleep(20);
        }
        return updater;
    }

    public void stop() {
        server.stop(0);
    }

    private static void copy(File from, File to) throws Exception {
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdirs();
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
                // Keeps the sample's modification time, which the Last-Modified header then
                // reports.
                t.setLastModified(f.lastModified());
            }
        }
    }
}
