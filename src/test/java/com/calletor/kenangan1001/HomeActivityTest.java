/*
 * Checks the home screen. It lists one row per class named in activity_000_classes, each titled
 * from that class's _activity_title string and given an icon through Glide. It also checks which
 * link the store entry opens. Tapping that entry records an ACTION_VIEW intent whose URL depends
 * on whether an app handles market links and on the device maker, and startedUrl() reads that
 * intent back. When nothing can take the intent, a toast is shown instead.
 */
package com.calletor.kenangan1001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private HomeActivity home;
	private ViewGroup list;

	@Before
	public void start() {
		// Each test gets a fully set-up home screen, so the list is already filled.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		list = (ViewGroup) home.findViewById(R.id.home_list);
	}

	/**
	 * The store entry is found by its class's index in the array the list is built from.
	 */
	private void tapStoreEntry() {
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		list.getChildAt(java.util.Arrays.asList(classes).indexOf(Market302039.class.getName())).performClick();
	}

	private String startedUrl() {
		// This takes the next recorded intent and checks that it is a view intent before returning
		// its URL.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void listsEachEntryWithItsTitleAndIcon() throws Exception {
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, list.getChildCount());
		for (int i = 0; i < classes.length; i++) {
			// For example, com.calletor.kenangan1001.Market302039 gives
			// Market302039_activity_title.
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			int title = home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName());
			assertEquals(home.getString(title), ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		// The icon comes through Glide, which runs with GlideConfiguration's options (Glide 3 would take RGB_565).
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.icon);
		// The loop sleeps and advances the main looper up to 100 times, about two seconds in all,
		// until Glide has set the icon.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(icon.getDrawable() instanceof GlideBitmapDrawable);
		// Glide's private decodeFormat field is read through reflection.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(home), "decodeFormat"));
	}

	@Test
	public void storeEntryOpensTheStoreAppOrItsWebPage() {
		tapStoreEntry();
		// With no app registered for market links, the web page URL is used.
		assertEquals("http://play.google.com/store/apps/details?id=com.calletor.kenangan1001", startedUrl());

		// Registering an activity that takes market-scheme view intents switches the link to the
		// market scheme.
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		market.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Main");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(store, market);
		tapStoreEntry();
		assertEquals("market://details?id=com.calletor.kenangan1001", startedUrl());
	}

	@Test
	public void amazonDevicesGetTheAppstoreLink() {
		// Setting Build.MANUFACTURER through reflection switches the link to the appstore URL
		// checked below.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		tapStoreEntry();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.calletor.kenangan1001", startedUrl());
	}

	@Test
	public void aLinkThatNothingOpensShowsTheToast() {
		// With checkActivities on, starting an intent that nothing resolves throws instead of
		// being recorded, so the screen falls back to its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapStoreEntry();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
