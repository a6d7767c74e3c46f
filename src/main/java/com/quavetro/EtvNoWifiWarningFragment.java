/*
 * Inflates the no-Wi-Fi warning and hands a click on its Continue button to the hosting activity's
 * ignoreClicked.
 */
package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Warns that the device is not on Wi-Fi; Continue goes on over the mobile connection.
 */
public class EtvNoWifiWarningFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.no_wifi_warning, container, false);
		// The host activity must be a QuaveTro; with any other activity the click throws
		// ClassCastException.
		view.findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((QuaveTro) getActivity()).ignoreClicked();
			}
		});
		return view;
	}
}
