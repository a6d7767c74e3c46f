package com.quavetro.sdk;

import java.util.Map;

/**
 * <code>ETVEventListener</code> interface defines a collection of listeners for
 * configuration management and playback events.
 */
public interface ETVEventListener {
    /**
     * Triggered when the application configuration is not successfully loaded.
     *
     * @param   error   Error map, with the message under "error"
     */
    void appConfigurationFailed(final Map<String, Object> error);

    /**
     * Triggered when the application configuration is successfully loaded.
     */
    void appConfigurationLoaded();

    /**
     * Triggered when the channel changes for any reason.
     */
    void channelChanged();

    /**
     * Receives the info of the channel that was prepared.
     */
    void channelPrepared(final ETVChannelInfo newChannelInfo);

    /**
     * Triggered when a video change occurs for any reason.
     *
     * @param   previousVideo   Video that was left
     * @param   direction   Pages moved from it: positive forward, negative back
     */
    void videoChanged(final ETVVideoInfo previousVideo, final long direction);

    /**
     * Triggered when the user "favorites" a video during playback.
     */
    void videoFavorited(final ETVVideoInfo currentVideo);

    /**
     * Triggered when the user pauses a video during playback.
     */
    void videoPaused(final ETVVideoInfo currentVideo);

    /**
     * Triggered when the user starts playback on a video.
     */
    void videoPlayed(final ETVVideoInfo currentVideo);

    /**
     * Triggered when a channel video is fully prepared for playing.
     */
    void videoPrepared();

    /**
     * Receives the video whose playback resumed, like the single-video argument of videoPaused and
     * videoPlayed.
     */
    void videoResumed(final ETVVideoInfo currentVideo);

    /**
     * Triggered when the user shares a video during playback.
     */
    void videoShared(final ETVVideoInfo currentVideo);

    /**
     * Triggered when the user "un-favorites" a video during playback.
     */
    void videoUnfavorited(final ETVVideoInfo currentVideo);
}
