/*
 * Stand-in for the FreeWheel ad SDK's ad context: the content video's state as the ad server sees it.
 */
package tv.freewheel.ad.interfaces;

public interface IAdContext {
    IConstants getConstants();

    void setVideoState(int videoState);
}
