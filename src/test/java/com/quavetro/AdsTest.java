/*
 * Tests the ad paths under Robolectric. A ready YuMe preroll is handed to YuMeViewer before a
 * channel's first video, the AdLayout in the channel overlay reloads each time the overlay shows,
 * and a video's FreeWheel ad context receives playback states. State is shared through the
 * ETVClient singleton, AppHarness's static activity and the YuMe availability flag, so each test
 * launches through launchWithAd or ChannelPlaybackTest.watchingDailyNews and ends in tearDown.
 */
package com.quavetro;

import static com.quavetro.ChannelPlaybackTest.adapter;
import static com.quavetro.ChannelPlaybackTest.overlayControl;
import static com.quavetro.ChannelPlaybackTest.pager;
import static com.quavetro.ChannelPlaybackTest.playing;
import static com.quavetro.ChannelPlaybackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoFragment;
import com.quavetro.sdk.YuMeViewer;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import tv.freewheel.ad.AdManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class AdsTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        // launchWithAd turns the flag on through a static call, so it is turned off here before
        // the next test launches.
        YuMeSDKInterfaceImpl.setAdAvailable(false);
    }

    /** Opens Daily News with a preroll ad ready and shows the viewer that the app starts for it. */
    private static ActivityController<YuMeViewer> prerollOpened(ActivityController<QuaveTro> app) {
        QuaveTro activity = app.get();
        // Opening the channel before the ad is ready would play the video directly, with no viewer
        // started.
        AppHarness.waitFor("the grid and a ready ad", () -> AppHarness.grid(activity).getChildCount() == 4 && ETVClient.getInstance().isAdReady());
        AppHarness.openChannel(activity, "Daily News");
        AppHarness.waitFor("the preroll", () -> ETVClient.getInstance().isAdPlaying());
        // The app only records the start of the viewer, so the test builds that activity from the
        // recorded intent and runs its lifecycle itself.
        Intent viewerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YuMeViewer.class.getName(), viewerIntent.getComponent().getClassName());
        ActivityController<YuMeViewer> viewer = Robolectric.buildActivity(YuMeViewer.class, viewerIntent).setup();
        // The app is paused and stopped as it would be under the viewer, and the tests later bring
        // it back with restart and resume.
        app.pause().stop();
        return viewer;
    }

    /**
     * adMillis sets the preroll's length, and videos last 60 s so none ends within a test.
     */
    private static ActivityController<QuaveTro> launchWithAd(int adMillis) {
        YuMeSDKInterfaceImpl.setAdAvailable(true);
        YuMeSDKInterfaceImpl.setAdDurationMillis(adMillis);
        AppHarness.playVideosOf(60000);
        return AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void aReadyPrerollPlaysInTheViewerAndThenTheVideoStarts() {
        ActivityController<QuaveTro> app = launchWithAd(3000);
        ActivityController<YuMeViewer> viewer = prerollOpened(app);
        FrameLayout container = (FrameLayout) viewer.get().findViewById(R.id.yumeContainer);
        // The viewer's container is sized to the full screen the client reports.
        assertEquals(ETVClient.getInstance().getScreenWidth(), container.getLayoutParams().width);
        assertEquals(ETVClient.getInstance().getScreenHeight(), container.getLayoutParams().height);
        assertEquals(1, container.getChildCount());
        // The channel's first video must stay stopped while the preroll plays.
        assertFalse(playing(app.get(), 0));

        // The app has already paused at this point, and after 1000 ms the ad must still be in its
        // container and playing.
        AppHarness.idleFor(1000);
        assertEquals("the ad survives the app's pause", 1, container.getChildCount());
        assertTrue(ETVClient.getInstance().isAdPlaying());

        // A 3000 ms ad ends well inside waitFor's 15 s limit, and at its end the viewer finishes
        // itself.
        AppHarness.waitFor("the end of the ad", () -> viewer.get().isFinishing());
        assertEquals(0, container.getChildCount());
        // A played ad is used up, so the client no longer reports one ready.
        assertFalse(ETVClient.getInstance().isAdReady());
        // The video is checked only after the app is brought back in front, as when the viewer
        // closes on a device.
        app.restart().resume();
        AppHarness.waitFor("the video", () -> playing(app.get(), 0));
    }

    @Test
    public void backDuringThePrerollEndsItAndStartsTheVideo() {
        // A 60 s ad cannot end on its own within the test, so only the back press can end it.
        ActivityController<QuaveTro> app = launchWithAd(60000);
        ActivityController<YuMeViewer> viewer = prerollOpened(app);
        viewer.get().onBackPressed();
        AppHarness.idleFor(100);
        assertFalse(ETVClient.getInstance().isAdPlaying());
        assertTrue(viewer.get().isFinishing());
        // The viewer is torn down fully before the app returns.
        viewer.pause().stop().destroy();
        app.restart().resume();
        AppHarness.waitFor("the video", () -> playing(app.get(), 0));
    }

    @Test
    public void theOverlayHoldsAnAdThatReloadsEachTimeItShows() {
        QuaveTro activity = ChannelPlaybackTest.watchingDailyNews(60000);
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.channelOverlay);
        // The ad is the overlay's last child, after the top, info and bottom groups.
        AdLayout ad = (AdLayout) overlay.getChildAt(overlay.getChildCount() - 1);
        float density = ETVClient.getInstance().getScreenDensity();
        // The ad is 300 by 250 dp, converted with the density and truncated by the int cast; for
        // example, density 1.5 gives 450 by 375 pixels.
        assertEquals((int) (300 * density), ad.getLayoutParams().width);
        assertEquals((int) (250 * density), ad.getLayoutParams().height);
        // One load when the overlay is first built.
        assertEquals(1, ad.getLoadCount());

        // A tap pauses the video and shows the overlay, which loads the ad again: 2.
        tap(pager(activity));
        assertEquals(2, ad.getLoadCount());
        overlayControl(activity, "play").performClick();
        AppHarness.waitFor("the video", () -> playing(activity, 0));
        // The overlay hid when playback resumed, so showing it again gives a third load.
        tap(pager(activity));
        assertEquals(3, ad.getLoadCount());
    }

    /**
     * Reads the private fwAdContext field of the page by reflection; it stays null for pages that
     * have no FreeWheel ad.
     */
    private static AdManager.AdContext adContext(ETVVideoFragment fragment) throws ReflectiveOperationException {
        Field field = ETVVideoFragment.class.getDeclaredField("fwAdContext");
        field.setAccessible(true);
        return (AdManager.AdContext) field.get(fragment);
    }

    @Test
    public void aFreeWheelVideoHasAnAdContextToldOfPlayPauseAndCompletion() throws Exception {
        // With 4 s videos, the first ends and the pager moves to position 1, the FreeWheel video,
        // within the wait.
        QuaveTro activity = ChannelPlaybackTest.watchingDailyNews(4000);
        assertNull(adContext((ETVVideoFragment) adapter(activity).getItem(0)));

        AppHarness.waitFor("the FreeWheel video", () -> playing(activity, 1));
        AdManager.AdContext context = adContext((ETVVideoFragment) adapter(activity).getItem(1));
        int playingState = context.getConstants().VIDEO_STATE_PLAYING();
        int paused = context.getConstants().VIDEO_STATE_PAUSED();
        int completed = context.getConstants().VIDEO_STATE_COMPLETED();
        // The context keeps every state in order, so the exact list shows that each state was sent
        // only once.
        AppHarness.waitFor("the context told playing", () -> context.getVideoStates().equals(List.of(playingState)));
        tap(pager(activity));
        assertEquals(List.of(playingState, paused), context.getVideoStates());

        // Resuming adds playing again, and the 4 s video then ends, adding completed before the
        // pager moves to position 2.
        overlayControl(activity, "play").performClick();
        AppHarness.waitFor("the next video", () -> pager(activity).getCurrentItem() == 2);
        assertEquals(List.of(playingState, paused, playingState, completed), context.getVideoStates());
    }
}
