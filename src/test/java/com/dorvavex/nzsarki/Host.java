package com.dorvavex.nzsarki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves out: it launches the manifest's launcher
 * activity, hands AudioCacheService to bindService, and runs each service that the app starts.
 * Also a local HTTP server for the app's downloads and lookups.
 */
final class Host {

    /**
     * Each Host gets the test's own application, so nothing held here outlives one test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    /**
     * The bind intent is kept so run() can tell Robolectric's record of bindService apart from
     * real starts.
     */
    private Intent bind;
    /**
     * Shared by every service and never reset within a Host, so the first start gets id 1 and each
     * later one the next number.
     */
    private int startId;

    Host() {
        // AsyncTasks run where they are executed; their results still come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new application each test: the last test's broadcast receivers go with the old one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    Audio457486 launch() throws Exception {
        bind = new Intent(app, AudioCacheService.class);
        // The binder is registered before the activity is built, so any bindService during setup()
        // gets this service's binder; this also creates the one AudioCacheService instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> screen = Class.forName(launch.getComponent().getClassName());
        // The manifest's launcher must be Audio457486 or a subclass of it, else asSubclass throws
        // ClassCastException.
        Audio457486 activity = (Audio457486) Robolectric.buildActivity(screen.asSubclass(Audio457486.class), launch).setup().get();
        // Services that the activity started during setup run before it is returned.
        run();
        return activity;
    }

    <T extends Service> T service(Class<T> type) {
        // One instance per class name, created on first use and reused for every later intent
        // until stop().
        return type.cast(services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get()));
    }

    /** The system destroys a service; the next intent for it makes a new one. */
    void stop(Class<? extends Service> type) {
        // Throws NullPointerException if no instance of this type is held.
        services.remove(type.getName()).onDestroy();
    }

    /** Records the local broadcasts of these actions. */
    List<Intent> record(String... actions) {
        List<Intent> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without DEFAULT in the filter, a broadcast that carries that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        return events;
    }

    /** Each event's action after its last dot, and the extra where the event has it. */
    static List<String> names(List<Intent> events, String extra) {
        List<String> names = new ArrayList<>();
        for (Intent event : events) {
            String action = event.getAction();
            String value = event.getStringExtra(extra);
            // lastIndexOf gives -1 when there is no dot, so the whole action is kept. For example
            // "a.broadcast.ERROR" with the extra "ERROR_SAVING" gives "ERROR ERROR_SAVING".
            names.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? " " + value : ""));
        }
        return names;
    }

    /** Every intent that the app started, in order. */
    List<Intent> started() {
        return started;
    }

    /** Starts what the app asked for, until its services and the main looper are quiet. */
    void run() {
        // Any started intent resets the count, so the loop ends two passes after the last one that
        // started something, or after three if none does.
        for (int quiet = 0; quiet < 3; quiet++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; quiet = 0) {
                // Robolectric records a bindService among the started services.
                if (!intent.filterEquals(bind)) {
                    start(intent);
                }
            }
            // All loopers are idled, not only the main one.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // The pause gives work on other threads time to post results before the next pass.
            sleep(10);
        }
    }

    void start(Intent intent) {
        started.add(intent);
        try {
            // Only explicit intents can be started here: getComponent() must name the service
            // class.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        // The condition is tested before each idle, so one that already holds returns at once; the
        // limit is wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles that the screen's list shows. */
    static List<String> listed(Audio457486 screen) {
        DetachingRecyclerView list = screen.findViewById(R.id.playlist);
        List<String> titles = new ArrayList<>();
        // Only child views that are laid out are read, not every adapter item, and each must be a
        // TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static HttpServer server() throws IOException {
        // Port 0 takes any free port and backlog 0 the system default; the server listens on
        // loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The fixed length becomes Content-Length; with HttpServer a length of 0 means chunked, so
        // an empty body goes out as an empty chunked response.
        exchange.sendResponseHeaders(code, body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String url(HttpServer server, String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }
}
