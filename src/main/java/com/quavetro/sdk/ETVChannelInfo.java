package com.quavetro.sdk;

import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>ETVChannelInfo</code> represents all information for a single channel.
 */
public class ETVChannelInfo {
    /** Logging tag. */
    private static final String TAG = "ETVChannelInfo";

    /** Attribute key for the configuration URL. */
    private static final String KEY_CONFIG_URL              = "url";
    /** Attribute key for the channel identifier. */
    private static final String KEY_ID                      = "id";
    /** Attribute key for the channel logo data. */
    private static final String KEY_LOGO_OBJECT             = "logo";
    /** Attribute key for the URL of the given logo, as a sub-object. */
    private static final String KEY_LOGO_OBJECT_URL         = "150";
    /** Attribute key for the URL of the given small logo, as a sub-object. */
    private static final String KEY_LOGO_OBJECT_URL_SMALL   = "75";
    /** Attribute key for the URL of the given logo. */
    private static final String KEY_LOGO_URL                = "logo_url";
    /** Attribute key for the URL of the given small logo image. */
    private static final String KEY_LOGO_URL_SMALL          = "logo_url_small";
    /** Attribute key for the channel title. */
    private static final String KEY_TITLE                   = "title";
    /** Attribute key for the array of videos. */
    private static final String KEY_VIDEOS                  = "items";

    private static final int MAX_YOUTUBE_VIDEOS_CHECKED_ON_LOAD = 25;

    /** If the channel is "loaded". */
    private volatile boolean        mLoaded         = false;
    /** Optional listener for loading events. */
    private OnLoadedListener        mOnLoadedListener;

    /**
     * This class only stores the count; it is set via setWatchedCount.
     */
    private int mWatchedCount;

    /** Position for the currently-centered element in the channel. */
    private int                     mCurrentPosition = 0;

    /**
     * This class only stores the value; it is set via setProcessOrder.
     */
    private int processOrder;

    /** Channel configuration URL. */
    private final String                mConfigUrl;
    /** Channel identifier. */
    private final String                mId;
    /** Channel logo resource. */
    private int                         mLogoResource;
    /** Image URL for the channel logo. */
    private final String                mLogoUrl;
    /** Image URL for the small channel logo. */
    private final String                mLogoUrlSmall;
    /** Image view containing the channel logo. */
    private WeakReference<ImageView>    mLogoView;
    /** Channel title. */
    private final String                mTitle;
    /** Set of videos. */
    private final ArrayList<ETVVideoInfo>   mVideos         = new ArrayList<ETVVideoInfo>();

    /**
     * Private constructor used by {@link Builder} to set the final value for the channel configuration blocks.
     */
    private ETVChannelInfo(final Builder pBuilder) {
        // Only the builder path can mark a channel loaded without load(). A channel built that way
        // starts with no videos.
        mConfigUrl      = pBuilder.bConfigUrl;
        mId             = pBuilder.bId;
        mLoaded         = pBuilder.bLoaded;
        mLogoResource   = pBuilder.bLogoResource;
        mLogoUrl        = pBuilder.bLogoUrl;
        mLogoUrlSmall   = pBuilder.bLogoUrlSmall;
        mTitle          = pBuilder.bTitle;
    }


    /**
     * Create a new <code>ETVChannelInfo</code> object for use within the SDK.
     *
     * @param   pChannelData    Channel data to use to populate this <code>ETVChannelInfo</code> object
     */
    public ETVChannelInfo(final Map<String, Object> pChannelData) {
        // Here mLoaded starts false and mLogoResource stays 0 until setLogoResource is called. A
        // non-String value makes these casts throw ClassCastException.
        mConfigUrl      = (String) pChannelData.get(KEY_CONFIG_URL);
        mId             = (String) pChannelData.get(KEY_ID);

        // A nested "logo" object takes precedence over the flat keys. If it lacks "150" or "75",
        // that URL is null with no fallback to the flat key.
        if (pChannelData.containsKey(KEY_LOGO_OBJECT)) {
            Map<String, Object> logoObject = (Map<String, Object>) pChannelData.get(KEY_LOGO_OBJECT);
            mLogoUrl        = (String) logoObject.get(KEY_LOGO_OBJECT_URL);
            mLogoUrlSmall   = (String) logoObject.get(KEY_LOGO_OBJECT_URL_SMALL);
        } else {
            mLogoUrl        = (String) pChannelData.get(KEY_LOGO_URL);
            mLogoUrlSmall   = (String) pChannelData.get(KEY_LOGO_URL_SMALL);
        }
        mTitle          = (String) pChannelData.get(KEY_TITLE);
    }

    /**
     * Adds a new video to a channel.
     *
     * @param   pVideoInfo  {@link ETVVideoInfo} object for the new video
     */
    public void addVideo(final ETVVideoInfo pVideoInfo) {
        // Videos are inserted at the front, while load() appends in feed order. mCurrentPosition
        // is not shifted, so after an insert it refers to the video that used to be one earlier.
        mVideos.add(0, pVideoInfo);
    }

    /**
     * Returns if the channel information has been successfully loaded.
     *
     * @return  <code>true</code> if the channel information has been successfully loaded,
     *          <code>false</code> otherwise
     */
    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Returns the configuration for this channel.
     *
     * @return  The remote URL for this channel configuration
     */
    public String getConfigUrl() {
        return mConfigUrl;
    }

    /**
     * Returns the current position for the denoted channel.
     *
     * @return  The current position for the denoted channel, clamped to the last known
     *          element, or zero if the channel has no elements
     */
    public int getCurrentPosition() {
        // The clamp is written back. For example, 5 videos with position 7 gives 4, and an empty
        // list gives 0. Only the upper bound needs checking, since setCurrentPosition never stores
        // a negative value.
        if (mCurrentPosition >= mVideos.size()) {
            if (mVideos.size() > 0) {
                mCurrentPosition = mVideos.size() - 1;
            } else {
                mCurrentPosition = 0;
            }
        }

        return mCurrentPosition;
    }

    /**
     * Returns the identifier for this channel.
     *
     * @return  The channel identifier
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the channel logo resource.
     *
     * @return  The channel logo resource
     */
    public int getLogoResource() {
        return mLogoResource;
    }

    /**
     * Returns the channel logo.
     *
     * @return  The channel logo
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * Returns the small channel logo.
     *
     * @return  The small channel logo
     */
    public String getLogoUrlSmall() {
        return mLogoUrlSmall;
    }

    /**
     * Returns the image view instance holding the channel logo.
     *
     * @return  The image view instance holding the channel logo, or <code>null</code>
     *          if there is no such view
     */
    public ImageView getLogoView() {
        return (mLogoView == null) ? null : mLogoView.get();
    }

    /**
     * Returns the channel title.
     *
     * @return  The channel title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns all videos for the denoted channel.
     *
     * @return  ArrayList of {@link ETVVideoInfo} objects representing all videos
     *          for the denoted channel
     */
    public ArrayList<ETVVideoInfo> getVideos() {
        return mVideos;
    }

    /**
     * Returns the count of videos which have been watched.
     */
    public int getWatchedCount() {
        return mWatchedCount;
    }

    public int processOrder() {
        return processOrder;
    }

    public void removeVideo(ETVVideoInfo pVideoInfo) {
        // List.remove drops the first element equal to pVideoInfo; mCurrentPosition is not
        // adjusted.
        getVideos().remove(pVideoInfo);
    }

    /**
     * Updates the current channel position for the denoted channel.  This method will not
     * update the position to a position outside of the elements managed by the channel.
     *
     * @param   pPosition   New channel position to use
     */
    protected void setCurrentPosition(final int pPosition) {
        // Out-of-range values are ignored silently. On an empty channel this means every value is
        // ignored.
        if ((pPosition >= 0) && (pPosition < mVideos.size())) {
            mCurrentPosition = pPosition;
        }
    }

    public void setLogoResource(int logoResource) {
        mLogoResource = logoResource;
    }

    /**
     * Set the logo view for this channel.
     *
     * @param   pLogoView   Image view containing the logo to use
     */
    public void setLogoView(final ImageView pLogoView) {
        // The view is held weakly so this long-lived channel info does not keep the view alive.
        mLogoView = new WeakReference<ImageView>(pLogoView);
    }

    /**
     * Set a listener for channel loaded events.
     *
     * @param   pOnLoadedListener   Listener for channel loaded events
     */
    public void setOnLoadedListener(final OnLoadedListener pOnLoadedListener) {
        // Only one listener is kept; setting another replaces the previous one.
        mOnLoadedListener = pOnLoadedListener;
    }

    public void setProcessOrder(int processOrder) {
        this.processOrder = processOrder;
    }

    public void setWatchedCount(int pWatchedCount) {
        mWatchedCount = pWatchedCount;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object pCompareObject) {
        // Equality is by id alone. A channel with a null id equals nothing, not even itself, and
        // hashCode gives 0 for it.
        boolean retValue = false;

        if ((pCompareObject != null) && (pCompareObject instanceof ETVChannelInfo)) {
            if (getId() != null) {
                ETVChannelInfo compareChannel = (ETVChannelInfo) pCompareObject;
                retValue = getId().equals(compareChannel.getId());
            }
        }

        return retValue;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return (getId() != null) ? getId().hashCode() : 0;
    }

    /**
     * Loads channel-specific data and stores the information contained
     * within this object.
     *
     * @param   pData  Map object representing the channel data
     *
     * @return  <code>true</code> if the channel is sucessfully loaded, <code>false</code> otherwise
     */
    protected boolean load(final Map<String, Object> pData) {
        boolean retValue = false;

        // Without "items" this returns false and leaves the videos, the loaded flag and the
        // listener untouched.
        if (pData.containsKey(KEY_VIDEOS)) {
            // The list is cleared before the cast, so a non-List "items" value leaves the channel
            // with no videos. The cast checks only the List type, not its elements.
            mVideos.clear();

            List<Map<String, Object>> videoData;

            try {
                videoData = (List<Map<String, Object>>) pData.get(KEY_VIDEOS);
            } catch (ClassCastException e) {
                Log.e(TAG, "load: unable to read video data for channel '" + getTitle() + "'");
                return retValue;
            }

            int numOffered = 0;
            Iterator<Map<String, Object>> videoIterator = videoData.iterator();
            while ((videoIterator != null) && videoIterator.hasNext()) {
                Map<String, Object> videoObject = videoIterator.next();
                // Channel fields are filled into each video map only where absent, which mutates
                // the caller's maps.
                if (!videoObject.containsKey("channelId")) {
                    videoObject.put("channelId", mId);
                }
                if (!videoObject.containsKey("sourceLogoResource")) {
                    videoObject.put("sourceLogoResource", mLogoResource);
                }
                if (!videoObject.containsKey("sourceLogoUrl")) {
                    videoObject.put("sourceLogoUrl", mLogoUrl);
                }
                ETVVideoInfo videoInfo = new ETVVideoInfo(videoObject);

                mVideos.add(videoInfo);

                // Only unchecked YouTube videos are offered, numbered by their own count. For
                // example, if items 0 and 2 qualify, they are offered as 0 and 1.
                if (videoInfo.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) {
                    if (!videoInfo.hasCheckedDirectData()) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.v(TAG, String.format("load: offering video '%s'", videoInfo.getTitle()));
                        }
                        ETVClient.getInstance().youTubeDataOffer(videoInfo, numOffered);
                        numOffered++;
                    }
                }
            }

            // The flag is set before the listener runs, so the listener sees isLoaded() as true.
            // An empty "items" list still counts as loaded.
            mLoaded = true;
            if (mOnLoadedListener != null) {
                mOnLoadedListener.loaded();
            }

            retValue = true;
        }

        return retValue;
    }

    /**
     * Failure fires the same listener without setting mLoaded, so listeners must check isLoaded()
     * before using the videos.
     */
    protected void loadError() {
        if (mOnLoadedListener != null) {
            mOnLoadedListener.loaded();
        }
    }

    /**
     * <code>Builder</code> helps to create a complete channel configuration.
     */
    public static class Builder {
        private String      bConfigUrl;
        private String      bId;
        private boolean     bLoaded = false;
        private int         bLogoResource;
        private String      bLogoUrl;
        private String      bLogoUrlSmall;
        private String      bTitle;

        /**
         * Sets the configuration URL for a channel.
         *
         * @param   pConfigUrl  Remote configuration URL to use
         *
         * @return  This instance for method chaining
         */
        public Builder configUrl(final String pConfigUrl) {
            bConfigUrl = pConfigUrl;
            return this;
        }

        /**
         * Sets the identifier for a channel.
         *
         * @param   pId  Identifier to use
         *
         * @return  This instance for method chaining
         */
        public Builder id(final String pId) {
            bId = pId;
            return this;
        }

        /**
         * Sets the flag representing if the information for the channel
         * has been successfully loaded.  Normally this should be left
         * at its default value as the loaded flag is updated when the
         * channel configuration is loaded.
         *
         * @see ETVChannelInfo#isLoaded()
         *
         * @param   pLoaded <code>true</code> to denote that the channel
         *                  data has been loaded, <code>false</code> otherwise
         *
         * @return  This instance for method chaining
         */
        public Builder loaded(final boolean pLoaded) {
            // Passing true makes the fragment skip the configuration request and bind videos
            // immediately.
            bLoaded = pLoaded;
            return this;
        }
        public Builder logoResource(final int pLogoResource) {
            bLogoResource = pLogoResource;
            return this;
        }

        /**
         * Sets the logo URL for a channel.
         *
         * @param   pLogoUrl    Remote URL containing the logo to use
         *
         * @return  This instance for method chaining
         */
        public Builder logoUrl(final String pLogoUrl) {
            bLogoUrl = pLogoUrl;
            return this;
        }

        /**
         * Sets the small logo URL for a channel.
         *
         * @param   pLogoUrlSmall   Remote URL containing the small logo to use
         *
         * @return  This instance for method chaining
         */
        public Builder logoUrlSmall(final String pLogoUrlSmall) {
            bLogoUrlSmall = pLogoUrlSmall;
            return this;
        }

        /**
         * Sets the title for a channel.
         *
         * @param   pTitle  Title for the channel
         *
         * @return  This instance for method chaining
         */
        public Builder title(final String pTitle) {
            bTitle = pTitle;
            return this;
        }

        /**
         * Create a new <code>ETVChannelInfo</code> object.
         *
         * @return  A newly-created <code>ETVChannelInfo</code> object
         */
        public ETVChannelInfo build() {
            return new ETVChannelInfo(this);
        }
    }

    /**
     * <code>OnLoadedListener</code> interface defines a listener to receive
     * asynchronous load callback events.
     */
    public interface OnLoadedListener {
        /**
         * Triggered when the channel has been successfully loaded.
         */
        void loaded();
    }
}
