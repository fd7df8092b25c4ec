package com.calletor.kenangan1001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view, the toolbar (the theme's action bar) with its
 * title and Up to the home screen, the toolbar colours and the ad hook.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the home screen lists an activity, so that Up can lead back to it. */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					if (name.equals(activity.getClass().getName()))
						return true;
				}
			}
			return false;
		}
	}

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the activities that the home screen lists. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled())
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				toolbar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen has set up its views by now; no accent is given, so it takes its toolbar theme's.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showNowPlaying) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called with the toolbar and accent colours of the theme (-1 = none). */
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	}

	/** Called once the screen is shown; the ad stand-in loads nothing. */
	public void onDelayedAdLoad() {
	}
}
