/*
 * Launches HomeActivity under Robolectric after binding every service through Services. Optionally
 * it clicks one home entry, builds the screen that the click asked for, then clicks one row of its
 * recycler. It gives background work about a second to finish. Then it prints every visible
 * non-empty text and draws the decor view into a PNG.
 */
package com.calletor.kenangan1001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's host here: starts the home screen under Robolectric (the system's part: Services),
 * prints what it shows and saves a screenshot to target/&lt;screen&gt;.png.
 * Run: mvn -q test -Dtest=AppHost [-Dopen=Audio474431 [-Dplay=0]]: opens that home entry and
 * plays that row of its list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		Services services = new Services();
		services.bindAll();
		Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String open = System.getProperty("open");
		if (open != null) {
			// The entry's index in this array is used as the child index in home_list, so the list
			// must show entries in array order.
			String[] entries = screen.getResources().getStringArray(R.array.activity_000_classes);
			((ViewGroup) screen.findViewById(R.id.home_list)).getChildAt(
					Arrays.asList(entries).indexOf(AppHost.class.getPackage().getName() + "." + open)).performClick();
			// Under Robolectric the click only records the start request; the screen is built here
			// from that intent, so its extras reach it.
			Intent intent = shadowOf(services.app).getNextStartedActivity();
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			services.run();
		}
		String play = System.getProperty("play");
		if (play != null) {
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(Integer.parseInt(play)).performClick();
			services.run();
		}
		// Real sleeps let background threads progress while idling the main looper runs what they
		// post back: 20 rounds of 50 ms, about one second.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		System.out.println("Screen: " + screen.getTitle());
		print(screen.getWindow().getDecorView(), "");
		View root = screen.getWindow().getDecorView();
		// Sized to the laid-out decor view; native graphics mode makes the draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory and named after the shown activity's class.
		File png = new File("target/" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that is not visible, GONE or INVISIBLE, hides its whole subtree from the
		// printout.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
