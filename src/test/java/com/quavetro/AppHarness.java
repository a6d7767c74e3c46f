/*
 * Drives QuaveTro as the tests need it. One ApiServer runs for the whole run, connectivity is set
 * through the Robolectric shadows, and every video is given a fixed duration. One activity at a
 * time is kept in static fields between launch and finish. waitFor stands in for the device's
 * passing time: it runs the main looper one 16 ms frame at a time, then calls composeSurfaces so
 * that laid-out SurfaceViews get surfaces, and sleeps 20 ms of real time so background work can
 * finish, for up to 15 s. Call finish between launches so the last activity is torn down and
 * composeSurfaces works on the new one.
 */
package com.quavetro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quavetro.stubs.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs QuaveTro under Robolectric against the stand-in API server, as a device would. */
final class AppHarness {
    /**
     * Shared by all tests in the JVM; null until server() first runs and again after stopServer.
     */
    private static ApiServer server;

    private AppHarness() {
    }

    /** The stand-in server, started once for the whole run. */
    static synchronized ApiServer server() {
        if (server == null) {
            try {
                // Data is served from the data folder under the stubs.dir system property, which
                // defaults to "stubs".
                server = new ApiServer(Paths.get(System.getProperty("stubs.dir", "stubs"), "data"));
            } catch (IOException e) {
                // Rethrown unchecked so that callers need not declare IOException.
                throw new UncheckedIOException(e);
            }
            // Started only when created, so later calls return the running server.
            server.start();
        }
        return server;
    }

    /**
     * After this call, the next server() starts a fresh server, which lets tests swap the data or
     * work with no server at all.
     */
    static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Connects the device: TYPE_WIFI, TYPE_MOBILE, or -1 for no connection. */
    static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Cleared first so that -1 leaves no active network and an earlier type is not left
        // active.
        shadow.setActiveNetworkInfo(null);
        if (type >= 0) {
            // A connected, available network of the requested type, which then becomes the active
            // one.
            NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            shadow.setNetworkInfo(type, up);
            shadow.setActiveNetworkInfo(up);
        }
    }

    static ActivityController<QuaveTro> launch(Intent intent) {
        return launch(intent, null);
    }

    /** Launches with the state that the activity saved before its process was killed, or none. */
    static ActivityController<QuaveTro> launch(Intent intent, Bundle saved) {
        // Views of the previous activity must not count as having surfaces.
        surfaces.clear();
        ActivityController<QuaveTro> built = Robolectric.buildActivity(QuaveTro.class, intent);
        // setup(saved) runs the lifecycle with the saved bundle, as after the process was killed.
        controller = saved == null ? built.setup() : built.setup(saved);
        activity = controller.get();
        return controller;
    }

    /** Closes the launched activity, as a device does before the app's next start. */
    static void finish() {
        // Does nothing when nothing was launched or a test has already destroyed the activity.
        if (controller != null && !activity.isDestroyed()) {
            // The activity may have finished itself, so finish is called only when it has not.
            if (!activity.isFinishing()) {
                activity.finish();
            }
            controller.pause().stop().destroy();
        }
        controller = null;
        activity = null;
    }

    private static ActivityController<QuaveTro> controller;
    private static QuaveTro activity;
    /**
     * Each view mapped to the holder passed to its callbacks; a view in this map has been sent
     * surfaceCreated and not yet surfaceDestroyed.
     */
    private static final Map<SurfaceView, SurfaceHolder> surfaces = new HashMap<>();

    /**
     * The device's part that Robolectric leaves out: a surface view on screen gets a valid surface,
     * and loses it when it leaves the window.
     */
    static void composeSurfaces() {
        if (activity == null) {
            return;
        }
        // Iterates a copy so that entries can be removed during the loop.
        for (Map.Entry<SurfaceView, SurfaceHolder> entry : new ArrayList<>(surfaces.entrySet())) {
            if (!entry.getKey().isAttachedToWindow()) {
                surfaces.remove(entry.getKey());
                for (SurfaceHolder.Callback callback : shadowOf(entry.getKey()).getFakeSurfaceHolder().getCallbacks()) {
                    // Detached views get surfaceDestroyed with the same holder that surfaceCreated
                    // received.
                    callback.surfaceDestroyed(entry.getValue());
                }
            }
        }
        List<SurfaceView> views = new ArrayList<>();
        findSurfaceViews(activity.getWindow().getDecorView(), views);
        for (SurfaceView view : views) {
            // Only attached views with a nonzero width get a surface, so a view that is laid out
            // later gets its surface on a later frame.
            if (!surfaces.containsKey(view) && view.isAttachedToWindow() && view.getWidth() > 0) {
                SurfaceHolder holder = hostHolder(view);
                surfaces.put(view, holder);
                for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    /**
     * Depth-first search of the view tree that does not look inside a SurfaceView.
     */
    private static void findSurfaceViews(View view, List<SurfaceView> views) {
        if (view instanceof SurfaceView) {
            views.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaceViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * Builds a holder with a real Surface on a SurfaceTexture and a frame the size of the view.
     * Equality and hashing use the proxy's identity, so each holder stays a distinct map key.
     * Every other call goes to Robolectric's fake holder, where the callbacks are registered.
     */
    private static SurfaceHolder hostHolder(final SurfaceView view) {
        final Surface surface = new Surface(new SurfaceTexture(0));
        final SurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface": return surface;
                        case "getSurfaceFrame": return new Rect(0, 0, view.getWidth(), view.getHeight());
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "host surface of " + view;
                        default: return method.invoke(fake, args);
                    }
                });
    }

    /** Runs the main looper a frame at a time and waits for background work until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses real time, because the looper clock moves only when idleFor is called.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // One frame is 16 ms, about 60 frames a second.
            idleFor(16);
            composeSurfaces();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep uses real time so that background threads, such as requests to the
                // server, can finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper's clock run on by the given time. */
    static void idleFor(long millis) {
        // Runs every main-looper task that falls due within the time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The device's media player: every video lasts durationMillis and prepares in a second. */
    static void playVideosOf(int durationMillis) {
        // Applies to every data source, including those set after this call.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 1000));
    }

    /** Starts the server and connects Wi-Fi; the intent launches the app. */
    static Intent onWifi(Intent intent) {
        // The server and Wi-Fi are ready before the intent is launched, so the app's first network
        // check finds Wi-Fi.
        server();
        connect(ConnectivityManager.TYPE_WIFI);
        return intent;
    }

    /** Launches on Wi-Fi and waits for the channel grid. */
    static QuaveTro launchOnWifi(Intent intent) {
        QuaveTro launched = launch(onWifi(intent)).get();
        GridView grid = grid(launched);
        // Waits until every adapter item has a child view; a grid with no adapter yet counts as
        // not ready.
        waitFor("the channel grid", () -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
        return launched;
    }

    /** Taps the grid tile with this title and waits for the channel's pager. */
    static void openChannel(QuaveTro activity, String title) {
        GridView grid = grid(activity);
        // Only the tiles that the grid has laid out as children are searched.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(((TextView) grid.getChildAt(i).findViewById(R.id.channelTitle)).getText().toString())) {
                grid.getChildAt(i).performClick();
                waitFor("the channel " + title, () -> activity.findViewById(R.id.channelPager) != null);
                return;
            }
        }
        // Fails the test when no laid-out tile has this title.
        fail("no tile " + title);
    }

    static GridView grid(QuaveTro activity) {
        return (GridView) activity.findViewById(R.id.homeGridView);
    }

    /** The texts of the visible text views below a view, one a line. */
    static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the result has no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
