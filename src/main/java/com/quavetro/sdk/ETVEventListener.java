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
     * @param   rawConfig   Raw configuration data
     */
    void appConfigurationFailed(final Map<String, Object> rawConfig);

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
     * @param   currentVideo    Video behind which the new position resides
     * @param   duration    Time for which the video was watched
     */
    void videoChanged(final ETVVideoInfo currentVideo, final long duration);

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
