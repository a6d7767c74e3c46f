/*
 * A fragment that only inflates the no-internet layout; it keeps no state and sets no listeners of
 * its own.
 */
package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Says that there is no connection; back closes the app.
 */
public class EtvNoInternetFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.no_internet, container, false);
	}
}
