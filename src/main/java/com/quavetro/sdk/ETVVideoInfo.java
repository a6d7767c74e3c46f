package com.quavetro.sdk;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.VideoView;

import java.util.Map;
import java.util.Random;

/**
 * Class to encapsulate relevant details about an video stream.
 * <p/>
 */
public class ETVVideoInfo {
    /**
     * The tag is also used by the FreeWheel parse error log in the map constructor.
     */
    @SuppressWarnings("unused")
    private static final String TAG = "ETVVideoInfo";

    /**
     * The value to use for video types that are unspecified.
     */
    public static final int TYPE_INVALID = -1;

    /**
     * The value to use for quaveTro video types.
     */
    public static final int TYPE_ENDLESS = 0;

    /**
     * The value to use for youtube video types.
     */
    public static final int TYPE_YOUTUBE = 1;

    /**
     * The value to use for brightcove video types.
     */
    public static final int TYPE_BRIGHTCOVE = 2;

    /**
     * The value to use for aol video types.
     */
    public static final int TYPE_AOL = 3;

    /**
     * The value to denote an empty string.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Map key for video's channel identifier
     */
    private static final String CHANNEL_ID_KEY = "channelId";

    /**
     * Map key for video's content duration
     */
    private static final String DURATION_KEY = "duration";

    /**
     * Map key for video's extern identifier
     */
    private static final String EXTERNAL_ID_KEY = "exid";

    /**
     * Map key for video's alternative external identifier
     */
    private static final String EXTERNAL_ID_KEY_OLD = "extern_id";

    /**
     * Map key for video's external URL
     */
    private static final String EXTERNAL_URL_KEY = "externalUrl";

    /**
     * Map key for video's unique identifier
     */
    private static final String ID_KEY = "id";

    /**
     * Map key for video's image URL
     */
    private static final String IMAGE_KEY = "image";

    /**
     * Map key for video's video content URL
     */
    private static final String VIDEO_URL_KEY = "videoUrl";

    /**
     * Map key for video's player (type)
     */
    private static final String PLAYER_KEY = "player";

    /**
     * Map key for video's source logo resource
     */
    private static final String SOURCE_LOGO_RESOURCE_KEY = "sourceLogoResource";

    /**
     * Map key for video's source logo URL
     */
    private static final String SOURCE_LOGO_URL_KEY = "sourceLogoUrl";

    /**
     * Map key for video's title
     */
    private static final String TITLE_KEY = "title";

    /**
     * Map key for FreeWheel's network identifier
     */
    private static final String FREEWHEEL_NETWORK_ID_KEY = "fwNetworkId";

    /**
     * Map key for FreeWheel's network profile identifier
     */
    private static final String FREEWHEEL_PROFILE_ID_KEY = "fwProfileId";

    /**
     * Map key for FreeWheel's network server URL
     */
    private static final String FREEWHEEL_SERVER_URL_KEY = "fwServerUrl";

    /**
     * Map key for FreeWheel's network site section identifier
     */
    private static final String FREEWHEEL_SITE_SECTION_ID_KEY = "fwSiteSectionId";

    /**
     * The content duration
     */
    public long duration;

    /**
     * The unique ID for video identification.
     */
    private final String mId;

    /**
     * The programmatic channel ID.
     */
    private String mChannelId;

    /**
     * The external ID for video.
     */
    public String externalId;

    /**
     * The external URL for video.
     */
    private String mExternalUrl;

    /**
     * Indicates that this video has been favorited by the user.
     */
    private boolean mFavorited = false;

    /**
     * The FreeWheel network identifier.
     */
    public int freeWheelNetworkId;

    /**
     * The FreeWheel network profile identifier.
     */
    public String freeWheelProfileId;

    /**
     * The FreeWheel server URL.
     */
    public String freeWheelServerUrl;

    /**
     * The FreeWheel site section identifier.
     */
    public String freeWheelSiteSectionId;

    /**
     * The resource identifier for the source logo or a value denoting none is available
     */
    private int mLogoResource;

    /**
     * The URL for the source logo.
     */
    private String mLogoUrl;

    /**
     * The current position of video's content.
     */
    public int currentPosition;

    /**
     * The title for video.
     */
    public String title = null;

    /**
     * The URL for source video.
     */
    public String videoUrl = null;

    /**
     * The VideoView which is attached to the video.
     */
    public VideoView view = null;

    /**
     * The thumbnail associated with the video.
     */
    public String thumbnailUrl = null;

    /**
     * The screen shot for the video.
     */
    public Bitmap screen = null;

    /**
     * The type of video player to play the video. Default is quaveTro.
     */
    public int player = 0;

    /**
     * The direct URL to the video file.
     */
    private String directUrl;

    /**
     * Values indicating the direct video data has or has not been checked.
     */
    private boolean directDataChecked;

    /**
     * Builder for a video information object.
     */
    public static class Builder {
        private final String bId;
        private String bChannelId;
        private long duration;
        private final String bVideoUrl;
        private String bExternalId;
        private boolean bFavorited;
        private String bExternalUrl;
        private String bThumbnailUrl;
        private int bLogoResource;
        private String bLogoUrl;
        private final int bPlayer;
        private String bTitle;

        /**
         * Id, video URL and player are fixed here; every other value is optional. The logo
         * resource defaults to 0, which makes the overlay load the logo from its URL instead. The
         * builder sets no FreeWheel values, so built objects report FreeWheel as disabled.
         */
        public Builder(final String pId, final String pVideoUrl, final int pPlayer) {
            bId = pId;
            bPlayer = pPlayer;
            bVideoUrl = pVideoUrl;
        }

        public Builder channelId(final String channelId) {
            bChannelId = channelId;
            return this;
        }

        public Builder duration(final long duration) {
            this.duration = duration;
            return this;
        }

        public Builder externalId(final String pExternalId) {
            bExternalId = pExternalId;
            return this;
        }

        public Builder externalUrl(final String externalUrl) {
            bExternalUrl = externalUrl;
            return this;
        }

        public Builder favorited(final boolean pFavorited) {
            bFavorited = pFavorited;
            return this;
        }

        public Builder logoResource(final int pLogoResource) {
            bLogoResource = pLogoResource;
            return this;
        }

        public Builder logoUrl(final String pLogoUrl) {
            bLogoUrl = pLogoUrl;
            return this;
        }

        public Builder thumbnailUrl(final String pThumbnailUrl) {
            bThumbnailUrl = pThumbnailUrl;
            return this;
        }

        public Builder title(final String pTitle) {
            bTitle = pTitle;
            return this;
        }

        public ETVVideoInfo build() {
            return new ETVVideoInfo(this);
        }
    }

    /**
     * Copies builder values as given. Unlike the map constructor, a null thumbnail is kept rather
     * than replaced by a download root path.
     */
    public ETVVideoInfo(final Builder builder) {
        mId = builder.bId;
        videoUrl = builder.bVideoUrl;
        player = builder.bPlayer;
        mChannelId = builder.bChannelId;
        duration = builder.duration;
        externalId = builder.bExternalId;
        mExternalUrl = builder.bExternalUrl;
        mFavorited = builder.bFavorited;
        mLogoResource = builder.bLogoResource;
        mLogoUrl = builder.bLogoUrl;
        thumbnailUrl = builder.bThumbnailUrl;
        title = builder.bTitle;
    }

    /**
     * Builds from a decoded key/value map. Duration and player must be Long and the logo resource
     * an Integer, or the casts throw. The string fields take whatever the key holds, including
     * null.
     */
    @SuppressWarnings("unchecked")
    public ETVVideoInfo(final Map<String, Object> data) {
        if (data.containsKey(ID_KEY)) {
            // toString lets the id arrive as any type, such as a number or a string.
            mId = data.get(ID_KEY).toString();
        } else {
            // Without an id, a random id in [0, Integer.MAX_VALUE) is made. Equality and hashing
            // rest on it, so two such objects are equal only if their draws match.
            final Random generator = new Random();
            mId = Integer.toString(generator.nextInt(Integer.MAX_VALUE));
        }

        mChannelId = (String) data.get(CHANNEL_ID_KEY);
        title = (String) data.get(TITLE_KEY);
        if (data.containsKey(DURATION_KEY)) {
            duration = (Long) data.get(DURATION_KEY);
        }

        if (data.containsKey(PLAYER_KEY)) {
            final long p = (Long) data.get(PLAYER_KEY);
            // Values outside the int range are ignored, so player keeps its default of 0
            // (TYPE_ENDLESS) instead of wrapping. For example, 4294967296L would otherwise cast to
            // 0.
            if (p >= Integer.MIN_VALUE && p <= Integer.MAX_VALUE) {
                player = (int) p;
            }
        }

        // The newer key wins when both are present. A key present with a null value still sets
        // null.
        if (data.containsKey(EXTERNAL_ID_KEY)) {
            externalId = (String) data.get(EXTERNAL_ID_KEY);
        } else if (data.containsKey(EXTERNAL_ID_KEY_OLD)) {
            externalId = (String) data.get(EXTERNAL_ID_KEY_OLD);
        }

        if (data.containsKey(EXTERNAL_URL_KEY)) {
            mExternalUrl = (String) data.get(EXTERNAL_URL_KEY);
        }
        videoUrl = (String) data.get(VIDEO_URL_KEY);

        String thumbnail = (String) data.get(IMAGE_KEY);
        // A null or empty image falls back to "<download root>/<id>.jpg". For id "42" that gives
        // ".../42.jpg".
        if (thumbnail == null || thumbnail.equals(EMPTY_STRING)) {
            thumbnail = String.format("%s/%s.jpg", ETVClient.getInstance().getThumbnailDownloadRoot(), mId);
        }
        thumbnailUrl = thumbnail;
        // A missing or null logo resource leaves it at 0, so the logo URL is used.
        if (data.get(SOURCE_LOGO_RESOURCE_KEY) != null) {
            mLogoResource = (Integer) data.get(SOURCE_LOGO_RESOURCE_KEY);
        }
        mLogoUrl = (String) data.get(SOURCE_LOGO_URL_KEY);

        if (data.containsKey(FREEWHEEL_NETWORK_ID_KEY)) {
            try {
                // Parsing the string form accepts Integer, Long or String values. A form like
                // "123.0" fails, is logged, and leaves the id at 0, which disables FreeWheel.
                freeWheelNetworkId = Integer.parseInt(data.get(FREEWHEEL_NETWORK_ID_KEY).toString());
            } catch (Exception e) {
                Log.e(TAG, "ETVVideoInfo: invalid FreeWheel network identifier");
            }
        }
        if (data.containsKey(FREEWHEEL_PROFILE_ID_KEY)) {
            freeWheelProfileId = (String) data.get(FREEWHEEL_PROFILE_ID_KEY);
        }
        if (data.containsKey(FREEWHEEL_SERVER_URL_KEY)) {
            freeWheelServerUrl = (String) data.get(FREEWHEEL_SERVER_URL_KEY);
        }
        if (data.containsKey(FREEWHEEL_SITE_SECTION_ID_KEY)) {
            freeWheelSiteSectionId = (String) data.get(FREEWHEEL_SITE_SECTION_ID_KEY);
        }
    }

    public String getChannelId() {
        return mChannelId;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public long getDuration() {
        return duration;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getExternalUrl() {
        return mExternalUrl;
    }

    public int getFreeWheelNetworkId() {
        return freeWheelNetworkId;
    }

    public String getFreeWheelProfileId() {
        return freeWheelProfileId;
    }

    public String getFreeWheelServerUrl() {
        return freeWheelServerUrl;
    }

    public String getFreeWheelSiteSectionId() {
        return freeWheelSiteSectionId;
    }

    public boolean getFavorited() {
        return mFavorited;
    }

    public String getId() {
        return mId;
    }

    public int getLogoResource() {
        return mLogoResource;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * @return the percentage of the video consumed as an integer from 0 to 100
     */
    public long getPercentComplete() {
        // A zero duration returns 0 instead of dividing by zero. For example, position 30000 of
        // duration 120000 gives 25.
        long percentComplete = 0;
        if (duration != 0) {
            final float fPercentComplete = ((float) 100 * currentPosition) / duration;
            percentComplete = Math.round(fPercentComplete);
        }
        return percentComplete;
    }

    public int getPlayer() {
        return player;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public boolean equals(final Object object) {
        // Equality depends only on the id; titles, URLs and positions are ignored. This matches
        // hashCode.
        boolean equal = false;
        if (object != null && object instanceof ETVVideoInfo) {
            if (this.getId() != null) {
                final ETVVideoInfo that = (ETVVideoInfo) object;
                equal = this.getId().equals(that.getId());
            }
        }
        return equal;
    }

    public boolean hasCheckedDirectData() {
        return directDataChecked;
    }

    public boolean hasDirectData() {
        // Direct data counts as present once any non-null URL is set, whether or not the check
        // flag is set.
        return directUrl != null;
    }

    public boolean isFreeWheelEnabled() {
        // All four values are required. The network id must be positive, and 0 is what it holds
        // when the key is missing or unparsable.
        return freeWheelNetworkId > 0
               && freeWheelProfileId != null
               && freeWheelServerUrl != null
               && freeWheelSiteSectionId != null;
    }

    @Override
    public int hashCode() {
        return getId() != null ? this.getId().hashCode() : 0;
    }

    public void setCurrentPosition(final int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setDirectDataChecked(final boolean directDataChecked) {
        this.directDataChecked = directDataChecked;
    }

    public void setDirectUrl(final String directUrl) {
        this.directUrl = directUrl;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setFavorited(final boolean pFavorited) {
        mFavorited = pFavorited;
    }

    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
