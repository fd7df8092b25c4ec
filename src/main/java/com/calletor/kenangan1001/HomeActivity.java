/*
 * Builds the home screen from R.array.activity_000_classes, one row per class name in the array's
 * order, titled by the string "<SimpleName>_activity_title" and drawn with a shared icon. A tap
 * opens the named screen, except the Market302039 entry, which runs its own intent.
 */
package com.calletor.kenangan1001;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** The start: lists the entries of R.array.activity_000_classes; a tap opens one. */
public class HomeActivity extends AndromoActivity {

	/**
	 * Matched against the array's class names to spot the store entry.
	 */
	private static final String STORE_ENTRY = Market302039.class.getName();

	@Override
	protected boolean isParentReachable() {
		// Home is the top screen: there is no parent to go up to.
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
		ViewGroup list = (ViewGroup) findViewById(R.id.home_list);
		LayoutInflater inflater = getLayoutInflater();
		for (final String className : getParentClassNamesArray()) {
			View row = inflater.inflate(R.layout.home_row, list, false);
			// Example: "com.calletor.kenangan1001.Audio1" gives "Audio1", so the title is
			// "Audio1_activity_title".
			String simpleName = className.substring(className.lastIndexOf('.') + 1);
			((TextView) row.findViewById(R.id.title)).setText(
					getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
			Glide.with(this).load(R.drawable.entry_icon).into((ImageView) row.findViewById(R.id.icon));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEntry(className);
				}
			});
			list.addView(row);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void openEntry(String className) {
		if (STORE_ENTRY.equals(className)) {
			new Market302039().runIntent(this);
		} else {
			// Opens the class by name in this package; it must be a declared activity.
			startActivity(new Intent().setClassName(this, className));
		}
	}
}
