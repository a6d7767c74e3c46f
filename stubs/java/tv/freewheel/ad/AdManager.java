/*
 * Stand-in for the FreeWheel ad SDK's ad manager. The ad service is not rebuilt: the manager makes
 * ad contexts for a network, server, profile and site section, and each context keeps the video
 * states it is told.
 */
package tv.freewheel.ad;

import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

public class AdManager {
    private static final IConstants CONSTANTS = new IConstants() {
        @Override
        public int VIDEO_STATE_PLAYING() {
            return 1;
        }

        @Override
        public int VIDEO_STATE_PAUSED() {
            return 2;
        }

        @Override
        public int VIDEO_STATE_COMPLETED() {
            return 4;
        }
    };

    public AdManager(int networkId, String serverUrl) {
    }

    public AdContext newContext(String profileId, String siteSectionId) {
        return new AdContext();
    }

    public class AdContext implements IAdContext {
        private final List<Integer> mVideoStates = new ArrayList<Integer>();

        @Override
        public IConstants getConstants() {
            return CONSTANTS;
        }

        @Override
        public synchronized void setVideoState(int videoState) {
            mVideoStates.add(videoState);
        }

        /** The states told so far, oldest first. */
        public synchronized List<Integer> getVideoStates() {
            return new ArrayList<Integer>(mVideoStates);
        }
    }
}
