/*
 * Starts the activity from its launch intent and drives its WebView callbacks directly to check
 * what shows: brand screen timing, progress and error views, which links leave the app, file
 * chooser results, back navigation, recreation, and the scripts it injects into pages. launch runs
 * before each test and bind caches the root's four children and the clients the activity
 * registered on the WebView. The last tests replay the recorded scripts in HtmlUnit against small
 * HTML bodies and check what they do to the DOM.
 */
package ir.drarotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
	/**
	 * The page expected as the first load; other test URLs append paths to it so they share its
	 * host.
	 */
	private static final String HOME = "https://learnsite.example/";

	/** ShadowWebView keeps only the last script evaluated; this one keeps them all. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Every script passed to evaluateJavascript, in call order; tests clear it before a step
		 * to count only that step's scripts.
		 */
		final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Calling super keeps ShadowWebView's own bookkeeping.
			super.evaluateJavascript(script, callback);
		}
	}

	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private WebView webView;
	private View progressBar;
	private TextView errorView;
	private View brandScreen;
	private RecordingWebView shadow;
	private WebViewClient client;
	private WebChromeClient chrome;

	@Before
	public void launch() throws ClassNotFoundException {
		controller = Launcher.launch();
		bind();
	}

	/**
	 * Reads the views by child position, the same order as Launcher's VIEWS; it must run again
	 * after recreate, because the activity and its views are then new objects.
	 */
	private void bind() {
		activity = controller.get();
		ViewGroup root = Launcher.root(activity);
		webView = (WebView) root.getChildAt(0);
		progressBar = root.getChildAt(1);
		errorView = (TextView) root.getChildAt(2);
		brandScreen = root.getChildAt(3);
		shadow = Shadow.extract(webView);
		// Tests call these clients themselves to stand for page events.
		client = shadow.getWebViewClient();
		chrome = shadow.getWebChromeClient();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Only the URL and the main-frame flag vary; the rest is fixed as a user-initiated GET with no
	 * headers.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/**
	 * Single-file open mode accepting any type.
	 */
	private static WebChromeClient.FileChooserParams pickAnyFile() {
		return new WebChromeClient.FileChooserParams() {
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] {"*/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
		};
	}

	/**
	 * Checks only the most recent toast.
	 */
	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchIntentOpensTheHomePageBehindTheBrandScreenForAtMostThreeAndAHalfSeconds() {
		assertEquals(MainActivity.class, activity.getClass());
		assertEquals(HOME, shadow.getLastLoadedUrl());
		// At 3400 ms the brand screen still shows and by 3800 ms it is gone, which brackets the
		// 3.5 s timeout.
		idle(3400);
		assertEquals(View.VISIBLE, brandScreen.getVisibility());
		idle(400);
		assertEquals(View.GONE, brandScreen.getVisibility());
	}

	@Test
	public void pageCommitDismissesTheBrandScreenEarly() {
		// A commit before the timeout hides the brand screen after only 300 ms of idle, far short
		// of 3.5 s.
		client.onPageCommitVisible(webView, HOME);
		idle(300);
		assertEquals(View.GONE, brandScreen.getVisibility());
	}

	@Test
	public void progressBarShowsUntilTheLoadCompletes() {
		// 100 hides the bar and 99 shows it again, so visibility follows each progress value
		// rather than only the first finish.
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, progressBar.getVisibility());
		chrome.onProgressChanged(webView, 99);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
	}

	@Test
	public void mainFrameErrorShowsTheTapToReloadViewUntilTheNextPageStarts() {
		// A failing subresource request, one not for the main frame, must leave the page shown;
		// the error argument is null, so the activity must not rely on it here.
		client.onReceivedError(webView, request(HOME + "logo.png", false), null);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, errorView.getVisibility());
		client.onReceivedError(webView, request(HOME, true), null);
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, errorView.getVisibility());
		assertEquals(activity.getString(R.string.load_error), errorView.getText().toString());
		// Tapping the error view asks the WebView to reload exactly once.
		errorView.performClick();
		assertEquals(1, shadow.getReloadInvocations());
		// The next page start swaps the page back in for the error view.
		client.onPageStarted(webView, HOME, null);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, errorView.getVisibility());
	}

	@Test
	public void siteLinksStayInsideWhileOtherLinksAndDownloadsGoToOtherApps() {
		// false means the WebView loads the URL itself: site pages and the dl subdomain, even over
		// plain http.
		assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "product/a/", true)));
		assertFalse(client.shouldOverrideUrlLoading(webView, request("http://dl.learnsite.example/a.zip", true)));
		ShadowActivity shadowActivity = shadowOf(activity);
		// Hosts that only contain the site name, another scheme, mailto and intent URLs all go to
		// an ACTION_VIEW intent carrying the exact URL string.
		for (String url : new String[] {"https://learnsite.example.evil.test/", "https://evillearnsite.example/",
				"ftp://learnsite.example/a.zip",
				"mailto:help@learnsite.example", "intent://scan/#Intent;scheme=zxing;end"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
			Intent viewed = shadowActivity.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewed.getAction());
			assertEquals(url, viewed.getDataString());
		}
		// Downloads take the same ACTION_VIEW path with the download URL as data.
		shadow.getDownloadListener().onDownloadStart(HOME + "a.pdf", "", "", "application/pdf", 1);
		assertEquals(HOME + "a.pdf", shadowActivity.getNextStartedActivity().getDataString());

		// With checkActivities(true), starting an intent that no activity resolves fails; the URL
		// is still kept from the WebView (true) and a toast is shown instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@learnsite.example", true)));
		assertToast(R.string.no_app_found);
	}

	@Test
	public void fileChooserHandsThePickedFileToThePageAndReleasesEveryOtherCallback() {
		List<Uri[]> first = new ArrayList<>();
		List<Uri[]> second = new ArrayList<>();
		List<Uri[]> cancelled = new ArrayList<>();
		// true means the activity took the callback and will answer it.
		assertTrue(chrome.onShowFileChooser(webView, first::add, pickAnyFile()));
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The picker is started for result with request code 1001, which the activity matches when
		// the result comes back.
		assertEquals(1001, picker.requestCode);
		// A second chooser while the first is pending answers the first callback with null exactly
		// once, so that request does not stay open.
		assertTrue(chrome.onShowFileChooser(webView, second::add, pickAnyFile()));
		assertEquals(1, first.size());
		assertNull(first.get(0));
		Uri file = Uri.parse("content://media/external/file/7");
		// RESULT_OK with data delivers a one-element array to the latest callback only.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, second.get(0));

		chrome.onShowFileChooser(webView, cancelled::add, pickAnyFile());
		// A cancel answers with null; the later OK result then reaches no callback, so cancelled
		// stays at size one, showing the callback is dropped after its first answer.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(1, cancelled.size());
		assertNull(cancelled.get(0));

		// With no picker app, false is returned and a toast explains why.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(chrome.onShowFileChooser(webView, first::add, pickAnyFile()));
		assertToast(R.string.no_file_picker);
	}

	@Test
	public void backWalksTheRecordedPagesThenExitsOnASecondPressWithinTwoSeconds() throws InterruptedException {
		// Back walks a list of started URLs: back from b loads a, and the start of a that follows
		// does not add a again, so after c the list is home, a, c and two presses reach a and then
		// home.
		client.onPageStarted(webView, HOME, null);
		client.onPageStarted(webView, HOME + "a/", null);
		client.onPageStarted(webView, HOME + "b/", null);
		activity.onBackPressed();
		assertEquals(HOME + "a/", shadow.getLastLoadedUrl());
		client.onPageStarted(webView, HOME + "a/", null);
		client.onPageStarted(webView, HOME + "c/", null);
		activity.onBackPressed();
		assertEquals(HOME + "a/", shadow.getLastLoadedUrl());
		client.onPageStarted(webView, HOME + "a/", null);
		activity.onBackPressed();
		assertEquals(HOME, shadow.getLastLoadedUrl());
		client.onPageStarted(webView, HOME, null);

		// At the first recorded page, a press only toasts instead of finishing.
		activity.onBackPressed();
		assertToast(R.string.press_back_again);
		// A real sleep, not a looper idle, so the test relies on the two-second window being timed
		// by wall-clock time; 2100 ms puts the next press past it, which only toasts again.
		Thread.sleep(2100);
		activity.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		// A press within two seconds of the last one finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreationRestoresTheWebViewInsteadOfLoadingTheHomePage() {
		// The pushed history entry must survive recreate through the WebView's saved state;
		// loading home instead would make the URL check fail.
		shadow.pushEntryToHistory(HOME + "product/a/");
		controller.recreate();
		bind();
		assertEquals(HOME + "product/a/", webView.getUrl());
	}

	@Test
	public void pageScriptsSuitThePageAndRunAgainOnlyWhileItStillShows() {
		// The home page gets the carousel and app-footer scripts but not the product downloads
		// script.
		client.onPageFinished(webView, HOME);
		String home = String.join("\n", shadow.scripts);
		assertTrue(home.contains("swiper-slide") && home.contains("drarotor-app-footer"));
		assertFalse(home.contains("drarotor-downloads"));
		idle(2200);
		// 18 is 6 scripts run three times: once at page finish and twice more within 2200 ms,
		// because the WebView's URL is still home.
		assertEquals(3 * 6, shadow.scripts.size());

		shadow.scripts.clear();
		client.onPageCommitVisible(webView, HOME + "product/a/");
		String product = String.join("\n", shadow.scripts);
		assertTrue(product.contains("drarotor-hide-product-breadcrumbs") && product.contains("drarotor-downloads"));
		assertFalse(product.contains("swiper-slide"));
		idle(2200);
		// 7 scripts means the product set ran once with no reruns, since the WebView never loaded
		// the product URL and so is not showing that page.
		assertEquals(7, shadow.scripts.size());

		shadow.scripts.clear();
		// A page on another host gets none of the site-specific footer or downloads scripts.
		client.onPageFinished(webView, "https://other.example/product/a/");
		String other = String.join("\n", shadow.scripts);
		assertFalse(other.contains("drarotor-app-footer") || other.contains("drarotor-downloads"));
	}

	/** Runs the scripts that the activity hands over for url on a small page, twice, as it does. */
	private HtmlPage runPageScripts(String url, String body) throws Exception {
		shadow.scripts.clear();
		client.onPageFinished(webView, url);
		WebClient browser = new WebClient();
		MockWebConnection connection = new MockWebConnection();
		// Every request gets this same page, so the URL only sets the location the scripts see.
		connection.setDefaultResponse("<html><head></head><body>" + body + "</body></html>",
				"text/html;charset=UTF-8", StandardCharsets.UTF_8);
		browser.setWebConnection(connection);
		HtmlPage page = browser.getPage(url);
		// HtmlUnit lacks Node.isConnected, which the browsers that the WebView stands on have.
		page.executeJavaScript("Object.defineProperty(Node.prototype,'isConnected',"
				+ "{get:function(){return document.documentElement.contains(this);}});");
		// Two passes, as the activity runs scripts more than once; results such as a single app
		// footer show the scripts are safe to repeat.
		for (int pass = 0; pass < 2; pass++) {
			for (String script : shadow.scripts) {
				page.executeJavaScript(script);
			}
		}
		return page;
	}

	/**
	 * String.valueOf turns a missing result into the text "null" rather than throwing.
	 */
	private static String innerHtml(HtmlPage page, String id) {
		return String.valueOf(page.executeJavaScript(
				"document.getElementById('" + id + "').innerHTML").getJavaScriptResult());
	}

	@Test
	public void homepageScriptsCleanTheCarouselCutThePageAndAddTheAppFooterOnce() throws Exception {
		HtmlPage page = runPageScripts(HOME, ""
				+ "<div class='swiper-slide'><div class='product' id='card'><span class='price'>۱۰۰</span>"
				+ "<a href='/p/1'>اطلاعات بیشتر</a><button>افزودن به سبد خرید</button><a href='/p/1'>کتاب</a></div></div>"
				+ "<div class='product' id='outside'><span class='price'>۱۰۰</span><button>افزودن به سبد خرید</button></div>"
				+ "<span class='fb2-badge' id='badge'></span>"
				+ "<section><div><div class='elementor-element-252d5f1f'>end</div><p id='inner'>x</p></div></section>"
				+ "<section id='after'>y</section><footer id='colophon'>site</footer>");
		// Inside a slide the card keeps only its last link; outside a slide the card keeps its
		// price and button.
		assertEquals("<a href=\"/p/1\">کتاب</a>", innerHtml(page, "card"));
		assertEquals(2, page.getElementById("outside").getChildElementCount());
		assertEquals("رایگان", page.getElementById("badge").getTextContent());
		// Everything from the section holding the marked element onward, including the site
		// footer, is removed, leaving only the app's footer.
		assertNull(page.getElementById("inner"));
		assertNull(page.getElementById("after"));
		assertNull(page.getElementById("colophon"));
		assertEquals(1, page.querySelectorAll("footer").size());
		assertEquals("learnsite.example© 2026 LearnSite",
				page.getElementById("drarotor-app-footer").getTextContent());
	}

	@Test
	public void noticeScriptsDropTheNoticesButKeepTheirDownloadLinksAndDropComments() throws Exception {
		HtmlPage page = runPageScripts(HOME + "blog/a/", ""
				+ "<p id='notice'>می‌تونین از طریق لینک زیر دانلود کنید</p>"
				+ "<p id='keep'>دانلود بدون ساختن حساب کاربری "
				+ "<a id='link' href='https://dl.learnsite.example/a.zip'>فایل</a></p>"
				+ "<p id='plain'>متن</p><div id='comments'>c</div><div class='woocommerce-Reviews' id='reviews'>r</div>");
		// The notice paragraph is removed; the paragraph with a download link keeps only the
		// link's text, and comments and reviews go.
		assertNull(page.getElementById("notice"));
		assertEquals("فایل", page.getElementById("keep").getTextContent());
		assertEquals("متن", page.getElementById("plain").getTextContent());
		assertNull(page.getElementById("comments"));
		assertNull(page.getElementById("reviews"));
		assertEquals(1, page.querySelectorAll("footer").size());
	}

	/**
	 * Two identical download links and a shop link, so the free-product tests can check that links
	 * are deduplicated and the shop link dropped.
	 */
	private static String productPage(String price) {
		return "<nav class='woocommerce-breadcrumb' id='crumbs'>home</nav>"
				+ "<main><div class='product type-product' id='product'>"
				+ "<div class='summary'><p class='price'>" + price + " تومان</p></div>"
				+ "<p><a href='https://dl.learnsite.example/a.zip'>a</a></p>"
				+ "<p><a href='https://dl.learnsite.example/a.zip'>a</a></p>"
				+ "<a href='https://learnsite.example/shop/'>shop</a>"
				+ "<div class='woocommerce-Tabs-panel--description' id='description'>about</div></div></main>";
	}

	@Test
	public void productScriptsDropBreadcrumbsAndShowFreeProductsAsDownloadsAndDescription() throws Exception {
		HtmlPage free = runPageScripts(HOME + "product/free/", productPage("۰"));
		assertNull(free.getElementById("crumbs"));
		// At price zero the product keeps one copy of the duplicated link in a download block,
		// then the description; style and class attributes are stripped before comparing.
		assertEquals("<div id=\"drarotor-downloads\"><h2>دانلود</h2>"
				+ "<p><a href=\"https://dl.learnsite.example/a.zip\">a</a></p></div>"
				+ "<div id=\"description\">about</div>",
				innerHtml(free, "product").replaceAll(" (style|class)=\"[^\"]*\"", ""));
		HtmlPage paid = runPageScripts(HOME + "product/paid/", productPage("۱۲۰٬۰۰۰"));
		assertNull(paid.getElementById("crumbs"));
		// A paid product keeps all five children: summary, both link paragraphs, shop link and
		// description.
		assertEquals(5, paid.getElementById("product").getChildElementCount());
	}
}
