/*
 * Stand-in for the FreeWheel ad SDK's constants.
 */
package tv.freewheel.ad.interfaces;

public interface IConstants {
    int VIDEO_STATE_PLAYING();

    int VIDEO_STATE_PAUSED();

    int VIDEO_STATE_COMPLETED();
}
