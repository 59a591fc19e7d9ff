/*
 * Stand-in for the WebView provider's part of WebChromeClient.FileChooserParams.parseResult.
 * Robolectric has no WebView provider, so the real call throws there. As Android documents it,
 * the result of the file picker is the picked Uri on RESULT_OK, and null otherwise.
 */
package ir.drarotor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
	@Implementation
	protected static Uri[] parseResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return null;
		}
		return new Uri[] {data.getData()};
	}
}
