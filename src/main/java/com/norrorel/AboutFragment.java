/*
 * Builds the About view in code: a padded TextView that asks the PackageManager for the installed
 * package's versionName and shows it after a fixed label.
 */
package com.norrorel;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * About screen, opened by SettignsFragment in fragmentContainer: the app's version.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stays empty when the package lookup fails, so the label then ends with "version " and
		// nothing after it.
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView text = new TextView(getActivity());
		text.setPadding(32, 32, 32, 32);
		text.setTextSize(18);
		text.setText("Broadcast messenger, version " + versionName);
		return text;
	}
}
