/*
 * Turns the home grid's channel list into tiles. The ArrayAdapter holds the channels, and getCount
 * adds one slot past them when the ETVClient singleton's configuration has a more URL. getItem
 * returns null for that slot, which getView draws as the More tile. A click calls back into the
 * hosting QuaveTro activity, either showMore or showChannel. A logo comes from a resource when the
 * channel has one; otherwise a task downloads it, given the view and the channel id.
 */
package com.quavetro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.util.ArrayList;

/**
 * The tiles of the home grid: one per channel, the favorites channel first, and a last "More" tile
 * when the app configuration has a more URL.
 */
public class EtvChannelGridAdapter extends ArrayAdapter<ETVChannelInfo> {
	private final QuaveTro activity;
	private final int layout;

	public EtvChannelGridAdapter(Context context, int layout, ArrayList<ETVChannelInfo> channels) {
		super(context, layout, channels);
		// The cast means the adapter must be built with a QuaveTro activity as its context; any
		// other context throws ClassCastException here.
		this.activity = (QuaveTro) context;
		this.layout = layout;
	}

	/** Adds a channel once; the favorites channel always goes first. */
	public void addChannel(ETVChannelInfo channel) {
		// getPosition relies on ETVChannelInfo equality, so a channel already in the list is
		// ignored and repeated adds don't duplicate tiles.
		if (getPosition(channel) >= 0) return;
		if (QuaveTro.FAVORITES_CHANNEL_ID.equals(channel.getId())) {
			insert(channel, 0);
		} else {
			add(channel);
		}
	}

	private boolean hasMore() {
		return ETVClient.getInstance() != null && ETVClient.getInstance().moreUrl() != null;
	}

	private int channelCount() {
		return super.getCount();
	}

	@Override
	public int getCount() {
		// Example: 5 channels with a more URL give 6 tiles, positions 0 to 4 for the channels and
		// 5 for More.
		return channelCount() + (hasMore() ? 1 : 0);
	}

	@Override
	public ETVChannelInfo getItem(int position) {
		// Positions at or past the channel count map to null, which getView takes as the More
		// tile.
		return position < channelCount() ? super.getItem(position) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled tile keeps its old tag, listener and image, so both branches below set all
		// three again.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		ImageView logo = (ImageView) view.findViewById(R.id.channelLogo);
		TextView title = (TextView) view.findViewById(R.id.channelTitle);
		title.setTypeface(QuaveTro.typeface());
		final ETVChannelInfo channel = getItem(position);
		if (channel == null) {
			String moreTitle = getContext().getString(R.string.more_title);
			view.setTag(moreTitle);
			title.setText(moreTitle);
			logo.setImageDrawable(new ColorDrawable(Color.rgb(0x45, 0x5A, 0x64)));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showMore();
				}
			});
		} else {
			view.setTag(channel.getId());
			title.setText(channel.getTitle());
			if (channel.getLogoResource() > 0) {
				logo.setImageResource(channel.getLogoResource());
			} else {
				// Cleared first so a recycled tile does not show the previous channel's logo while
				// the download runs.
				logo.setImageDrawable(null);
				new ETVDownloadImageTask(logo, view, channel.getId()).execute(channel.getLogoUrl());
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showChannel(channel);
				}
			});
		}
		return view;
	}
}
