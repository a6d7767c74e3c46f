/*
 * Connects the player page's JavaScript callbacks to its fragment and to the ETVClient singleton.
 * ready and synchronize set the fragment's player-ready and user-initialized flags. played, paused
 * and ended pass playback events on to the client, and isCurrentVideo lets the page ask whether
 * its fragment holds the client's current video. Only the calls that read the fragment check
 * whether it is gone. They do nothing, or return false, once it has been collected; paused and
 * ended reach the client regardless.
 */
package com.quavetro.sdk;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * The <code>playerListener</code> object of the web-view player page. The page calls it on the web
 * view's own thread, so the client posts any view work.
 */
public class ETVWebViewJsInterface {
    /**
     * Held weakly so this bridge never keeps the fragment reachable; get() returns null after
     * collection.
     */
    private final WeakReference<ETVWebViewPlayerFragment> mFragment;

    public ETVWebViewJsInterface(final ETVWebViewPlayerFragment pFragment) {
        mFragment = new WeakReference<ETVWebViewPlayerFragment>(pFragment);
    }

    @JavascriptInterface
    public void ready() {
        ETVWebViewPlayerFragment fragment = mFragment.get();
        if (fragment != null) {
            fragment.setPlayerReady(true);
            // readyForPlayback is sent only for the current video, so a page that loads early for
            // another video only marks its own fragment ready.
            if (isCurrentVideo()) {
                ETVClient.getInstance().readyForPlayback();
            }
        }
    }

    @JavascriptInterface
    public void played() {
        ETVWebViewPlayerFragment fragment = mFragment.get();
        if (fragment != null) {
            fragment.setUserInitialized(true);
            ETVClient.getInstance().played();
        }
    }

    @JavascriptInterface
    public void paused() {
        ETVClient.getInstance().paused();
    }

    @JavascriptInterface
    public void ended() {
        ETVClient.getInstance().requestAdvance();
    }

    @JavascriptInterface
    public boolean isCurrentVideo() {
        ETVWebViewPlayerFragment fragment = mFragment.get();
        // A collected fragment gives false; otherwise the client compares the fragment's video id
        // with its current one.
        return fragment != null && ETVClient.getInstance().isCurrentVideo(fragment.getVideoInfo().getId());
    }

    @JavascriptInterface
    public void synchronize(final boolean pReady, final boolean pInitialized) {
        ETVWebViewPlayerFragment fragment = mFragment.get();
        if (fragment != null) {
            // Overwrites both flags with the page's own state.
            fragment.setPlayerReady(pReady);
            fragment.setUserInitialized(pInitialized);
        }
    }
}
