/*
 * Boots the app under Robolectric the way a device launcher would, advances the main looper past
 * the brand screen's 3.5 s, then prints which of the root's four children show and the URL the
 * WebView was last asked to load. MainActivityTest reuses launch and root, so both start the
 * activity the same way.
 */
package ir.drarotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher's part, with Robolectric as the Android host: starts the activity of the app's
 * launch intent, lets the brand screen's 3.5 s pass and prints what a person would see. Not a
 * test: it checks nothing, and surefire runs it only when asked to (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Order follows the child indices of the activity's root view, because start prints VIEWS[i]
	 * for child i; reordering the layout's children without this array mislabels the output.
	 */
	private static final String[] VIEWS = {"page", "progress bar", "error view", "brand screen"};

	/** Starts the activity that the app's launch intent names, as Android's launcher does. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// The activity is found through the package's launch intent rather than named, so the
		// manifest's launcher entry is what gets tested; a null intent would fail with
		// NullPointerException on the next line.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ir.drarotor.app");
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and makes the activity visible, so its
		// views exist and its first load has been requested before this returns.
		return Robolectric.buildActivity(type, launch).setup();
	}

	/** The activity's own root view: the page, progress bar, error view and brand screen. */
	static ViewGroup root(Activity activity) {
		// The content frame's first child is the layout the activity set as its content view, and
		// the cast assumes it is a ViewGroup.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void start() throws ClassNotFoundException {
		Activity activity = launch().get();
		System.out.println("Started " + activity.getClass().getName() + " from the launch intent");
		System.out.println("Title: " + activity.getTitle());
		// Runs every main-looper task due within 3500 ms, including delayed ones such as the brand
		// screen's timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		ViewGroup root = root(activity);
		for (int i = 0; i < VIEWS.length; i++) {
			System.out.println(VIEWS[i] + (root.getChildAt(i).isShown() ? " shows" : " hidden"));
		}
		// Child 0 is cast to WebView, matching "page" as the first entry of VIEWS.
		System.out.println("URL handed to the WebView: "
				+ shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
	}
}
