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

/**
 * The launcher's part, with Robolectric as the Android host: starts the activity of the app's
 * launch intent, lets the brand screen's 3.5 s pass and prints what a person would see. Not a
 * test: it checks nothing, and surefire runs it only when asked to (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static final String[] VIEWS = {"page", "progress bar", "error view", "brand screen"};

	@Test
	public void start() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ir.drarotor.app");
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		System.out.println("Started " + type.getName() + " from the launch intent");
		System.out.println("Title: " + activity.getTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < VIEWS.length; i++) {
			System.out.println(VIEWS[i] + (root.getChildAt(i).isShown() ? " shows" : " hidden"));
		}
		System.out.println("URL handed to the WebView: "
				+ shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
	}
}
