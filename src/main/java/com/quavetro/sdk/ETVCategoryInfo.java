package com.quavetro.sdk;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holds one category's header, subheader, logo URL and its channels. The text fields are set once
 * from the parsed map. Channels are added afterwards through addChannel.
 */
public class ETVCategoryInfo {
    /** Fixed strings that are used to get data from the dictionaries we get back from parsing JSON data. */
    private static final String KEY_HEADER = "title";
    private static final String KEY_LOGO_URL = "category_logo_url";
    private static final String KEY_SUBHEADER = "subheader";

    /** ArrayList<ChannelInfo> mChannels - channels in this category. */
    private ArrayList<ETVChannelInfo> mChannels = new ArrayList<ETVChannelInfo>();
    /** String mHeader - current value of Header. */
    private String mHeader;
    /** String mLogoUrl - URL to the current Logo image. */
    private String mLogoUrl;
    /** String mSubheader - current value of Subheader. */
    private String mSubheader;

    /**
     * Create a Category with data from a Map.
     * @param theCategoryData Map<String, Object> containing data describing the category.
     */
    public ETVCategoryInfo(Map<String, Object> theCategoryData) {
        // A missing key leaves the field null. A value that is not a String throws
        // ClassCastException here.
        mHeader = (String)theCategoryData.get(KEY_HEADER);
        mSubheader = (String)theCategoryData.get(KEY_SUBHEADER);
        mLogoUrl = (String)theCategoryData.get(KEY_LOGO_URL);
    }

    /**
     * Add a channel to the category.
     * @param theChannelInfo The ChannelInfo instance to add.
     */
    public void addChannel(ETVChannelInfo theChannelInfo) {
        // Duplicates are not checked, so adding the same channel twice counts it twice.
        mChannels.add(theChannelInfo);
    }

    /**
     * Return the number of channels in this category.
     * @return The number of channels in this category.
     */
    public int getChannelCount() {
        return mChannels.size();
    }

    /**
     * Return the list of channels in this category.
     * @return The list of channels in this category.
     */
    public ArrayList<ETVChannelInfo> getChannels() {
        // Returns the internal list itself, so changes the caller makes to it change this
        // category.
        return mChannels;
    }

    /**
     * Return the header string for this category.
     * @return The header string for this category.
     */
    public String getHeader() {
        return mHeader;
    }

    /**
     * Return the channel logo URL string for this category.
     * @return The channel logo URL string for this category.
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * Return the sub-header string for this category.
     * @return The sub-header string for this category.
     */
    public String getSubheader() {
        return mSubheader;
    }

}
