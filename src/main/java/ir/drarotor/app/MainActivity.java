/*
 * Hosts one full-screen WebView that shows a single website inside the app, with a logo splash, a
 * thin progress bar and a tap-to-reload error panel stacked above it. onCreate builds that view
 * stack and configures the WebView, whose DrarotorWebViewClient keeps navigation on the site's
 * host, records visited URLs for the back key and shows the error panel when a page fails. Each
 * page commit or finish calls schedulePageCustomizations, which injects JavaScript that hides
 * breadcrumbs, footers, comments, prices and notices and rebuilds free product pages around their
 * download links. Links to other hosts, downloads and file-picker requests are handed to other
 * apps through intents, and the picker result comes back through onActivityResult to the stored
 * callback.
 */
package ir.drarotor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
	private static final String HOME_URL = "https://learnsite.example/";
	/**
	 * Arbitrary request code; onActivityResult forwards a result to the pending file callback only
	 * when it carries this code.
	 */
	private static final int FILE_CHOOSER_REQUEST = 1001;

	private WebView webView;
	private FrameLayout brandScreen;
	private ProgressBar progressBar;
	private TextView errorView;
	/**
	 * Pending callback from the page's file input. Only one is kept: it is answered with the
	 * picker result, or with null when a new request replaces it.
	 */
	private ValueCallback<Uri[]> fileCallback;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means none is
	 * pending, and each in-app back step resets it to 0.
	 */
	private long lastBackPressedAt = 0;
	/**
	 * URLs of main-frame loads in visit order, appended by onPageStarted and popped by
	 * onBackPressed; the last entry is the page currently shown.
	 */
	private final ArrayList<String> navigationHistory = new ArrayList<>();
	/**
	 * Set just before onBackPressed loads an earlier URL, so the next onPageStarted does not
	 * append that URL again; that callback clears it.
	 */
	private boolean navigatingBack = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setStatusBarColor(getColor(R.color.brand_cream));
		getWindow().setNavigationBarColor(getColor(R.color.brand_green));
		// Dark status-bar icons keep them visible on the light cream status bar set above.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(getColor(R.color.brand_cream));
		// Pads the root by the system-bar insets so the page, splash and error panel are not drawn
		// under the status and navigation bars; the insets are returned unconsumed.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});
		webView = new WebView(this);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		errorView = new TextView(this);

		// A FrameLayout stacks children in add order: the WebView at the bottom, then the progress
		// bar, the error panel, and the brand screen on top, covering everything until it is
		// dismissed.
		root.addView(webView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A 3 dp strip pinned to the top edge; at density 2.0, dp(3) gives 6 pixels.
		root.addView(progressBar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

		errorView.setText(R.string.load_error);
		errorView.setTextSize(16);
		errorView.setTextColor(getColor(R.color.brand_ink));
		errorView.setBackgroundColor(getColor(R.color.brand_cream));
		errorView.setGravity(Gravity.CENTER);
		errorView.setPadding(dp(32), dp(32), dp(32), dp(32));
		errorView.setVisibility(View.GONE);
		// Tapping the panel reloads the page; onPageStarted then hides the panel and shows the
		// WebView again.
		errorView.setOnClickListener(view -> webView.reload());
		root.addView(errorView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		brandScreen = new FrameLayout(this);
		brandScreen.setBackgroundColor(getColor(R.color.brand_cream));

		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.drarotor_logo);
		logo.setContentDescription(getString(R.string.logo_description));
		logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(190), dp(190));
		logoParams.gravity = Gravity.CENTER;
		brandScreen.addView(logo, logoParams);
		root.addView(brandScreen, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		// The brand screen is dismissed after three and a half seconds at the latest.
		new Handler(Looper.getMainLooper()).postDelayed(this::dismissBrandScreen, 3500);

		WebSettings settings = webView.getSettings();
		webView.setBackgroundColor(getColor(R.color.brand_cream));
		// JavaScript must be on because every page customization runs through evaluateJavascript.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Local file URLs are blocked while content URIs stay readable, and the mixed-content mode
		// refuses http resources on https pages.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(true);
		settings.setMediaPlaybackRequiresUserGesture(true);
		// With multiple windows off, links that target a new window load in this same WebView.
		settings.setSupportMultipleWindows(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		CookieManager.getInstance().setAcceptCookie(true);
		// Third-party cookie acceptance is set per WebView, so it is passed this view explicitly.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		webView.setWebViewClient(new DrarotorWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar is hidden once progress reaches 100; at 40 it shows 40 percent filled.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// A request still waiting is answered with null first, so the page's earlier file
				// input is released before the new callback takes its place.
				if (fileCallback != null) {
					fileCallback.onReceiveValue(null);
				}
				fileCallback = filePathCallback;
				try {
					// createIntent builds the picker intent from the page's file-input parameters;
					// the chosen files arrive later in onActivityResult.
					startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
					return true;
				} catch (ActivityNotFoundException ex) {
					// No app can pick files, so the callback is dropped and false is returned,
					// telling the WebView the request was not handled.
					fileCallback = null;
					Toast.makeText(MainActivity.this, R.string.no_file_picker, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		});
		// The app does not save downloads itself; the download URL is passed to another app
		// through openExternal.
		webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
				openExternal(Uri.parse(url)));

		// A fresh start loads the home page; after recreation, the WebView's saved back/forward
		// state is restored instead.
		if (savedInstanceState == null) {
			webView.loadUrl(HOME_URL);
		} else {
			webView.restoreState(savedInstanceState);
		}
	}

	/**
	 * Runs all eight page scripts now and again at 800 ms and 2200 ms, so content the page adds
	 * after loading is processed too. Because both onPageCommitVisible and onPageFinished call
	 * this, one page can be processed up to six times; the scripts guard their injected styles and
	 * elements with ids, so repeated runs do not add duplicates.
	 */
	private void schedulePageCustomizations(WebView view, String pageUrl) {
		cleanHomepageCarousel(view, pageUrl);
		fixAssessmentBadge(view);
		roundProductImages(view);
		cleanProductChrome(view, pageUrl);
		removeDownloadAccountNotice(view);
		removeCommentingAreas(view);
		applyHomepageLayout(view, pageUrl);
		applyFreeProductLayout(view, pageUrl);

		// Apply the customizations again after short delays while the same page is still shown.
		Handler handler = new Handler(Looper.getMainLooper());
		// A delayed run is skipped if the WebView now shows another URL, so scripts meant for a
		// page the user has left do not act on the new one.
		handler.postDelayed(() -> {
			if (pageUrl.equals(view.getUrl())) {
				cleanHomepageCarousel(view, pageUrl);
				fixAssessmentBadge(view);
				roundProductImages(view);
				cleanProductChrome(view, pageUrl);
				removeDownloadAccountNotice(view);
				removeCommentingAreas(view);
				applyHomepageLayout(view, pageUrl);
				applyFreeProductLayout(view, pageUrl);
			}
		}, 800);
		handler.postDelayed(() -> {
			if (pageUrl.equals(view.getUrl())) {
				cleanHomepageCarousel(view, pageUrl);
				fixAssessmentBadge(view);
				roundProductImages(view);
				cleanProductChrome(view, pageUrl);
				removeDownloadAccountNotice(view);
				removeCommentingAreas(view);
				applyHomepageLayout(view, pageUrl);
				applyFreeProductLayout(view, pageUrl);
			}
		}, 2200);
	}

	/**
	 * Acts only on the home page: a host equal to the site host, ignoring case, with a missing,
	 * empty or '/' path. A path of '/product/x' returns at once.
	 */
	private void cleanHomepageCarousel(WebView view, String pageUrl) {
		Uri uri = Uri.parse(pageUrl);
		String path = uri.getPath();
		boolean isHomepage = "learnsite.example".equalsIgnoreCase(uri.getHost())
				&& (path == null || path.isEmpty() || "/".equals(path));
		if (!isHomepage) {
			return;
		}

		// Remove prices and "more info" / "add to cart" buttons from carousel product cards.
		String script = "(function(){"
				+ "function norm(s){return(s||'').replace(/[\\u200c\\u200d\\s]/g,'')"
				+ ".replace(/[\\u064A\\u0649]/g,'\\u06CC').replace(/\\u0643/g,'\\u06A9');}"
				+ "var more='\\u0627\\u0637\\u0644\\u0627\\u0639\\u0627\\u062A\\u0628\\u06CC\\u0634\\u062A\\u0631';"
				+ "var cart='\\u0627\\u0641\\u0632\\u0648\\u062F\\u0646\\u0628\\u0647\\u0633\\u0628\\u062F\\u062E\\u0631\\u06CC\\u062F';"
				+ "var cards=document.querySelectorAll('.swiper-slide .product,.swiper-slide.product,'"
				+ "+'.slick-slide .product,.slick-slide.product,.owl-item .product,.owl-item.product');"
				+ "cards.forEach(function(card){"
				+ "card.querySelectorAll('.price,.woocommerce-Price-amount,"
				+ ".ast-sticky-add-to-cart-action-price').forEach(function(e){e.remove();});"
				+ "card.querySelectorAll('a,button').forEach(function(e){"
				+ "var t=norm(e.innerText);"
				+ "if(t.indexOf(more)>=0||t.indexOf(cart)>=0)e.remove();});"
				+ "});"
				+ "})();";
		// Both labels are compared after norm strips whitespace and zero-width joiners and folds
		// letter variants to one form, so the stored labels contain no spaces and match however
		// the page spaces or spells them. No result is read back, so the callback is null.
		view.evaluateJavascript(script, null);
	}

	/**
	 * Adds the badge stylesheet once, keyed by its id, then on every run gives each badge whose
	 * text is empty or whitespace a fixed label; badges that already have text keep it.
	 */
	private void fixAssessmentBadge(WebView view) {
		String script = "(function(){"
				+ "if(!document.getElementById('drarotor-badge-style')){"
				+ "var style=document.createElement('style');style.id='drarotor-badge-style';"
				+ "style.textContent="
				+ "'.fb2-host{position:relative!important;overflow:visible!important}'"
				+ "+'.fb2-badge{display:inline-flex!important;visibility:visible!important;opacity:1!important;'"
				+ "+'position:absolute!important;z-index:20!important;top:-10px!important;left:-8px!important;'"
				+ "+'align-items:center!important;justify-content:center!important;min-width:42px!important;'"
				+ "+'height:23px!important;padding:0 8px!important;border-radius:999px!important;'"
				+ "+'background:#FFC83D!important;color:#6B2E00!important;border:1px solid #E7A900!important;'"
				+ "+'font:700 11px sans-serif!important;line-height:23px!important;box-sizing:border-box!important}';"
				+ "document.head.appendChild(style);}"
				+ "document.querySelectorAll('.fb2-badge').forEach(function(b){"
				+ "if(!b.textContent.trim())b.textContent='\\u0631\\u0627\\u06CC\\u06AF\\u0627\\u0646';});"
				+ "})();";
		view.evaluateJavascript(script, null);
	}

	/**
	 * Text is normalized by lowercasing, folding letter variants, dropping zero-width and
	 * direction marks, and removing everything except ASCII letters, digits and characters of the
	 * Arabic Unicode block, so key phrases match regardless of spacing and punctuation.
	 */
	private void removeDownloadAccountNotice(WebView view) {
		// Remove notice blocks matching the key phrases, keeping any download links they contain.
		String script = "(function(){"
				+ "function norm(s){return(s||'').toLowerCase().replace(/[\\u064A\\u0649]/g,'\\u06CC')"
				+ ".replace(/\\u0643/g,'\\u06A9').replace(/[\\u200c\\u200d\\u200e\\u200f]/g,'')"
				+ ".replace(/[^\\u0600-\\u06ff0-9a-z]+/g,'');}"
				+ "var keys=['\\u0645\\u06CC\\u062A\\u0648\\u0646\\u06CC\\u0646\\u0627\\u0632\\u0637\\u0631\\u06CC"
				+ "\\u0642\\u0644\\u06CC\\u0646\\u06A9',"
				+ "'\\u067E\\u06CC\\u0634\\u0646\\u0647\\u0627\\u062F\\u0645\\u06CC\\u06A9\\u0646\\u06CC"
				+ "\\u0645\\u0628\\u0631\\u0627\\u06CC\\u062F\\u0633\\u062A\\u0631\\u0633\\u06CC\\u062F\\u0627\\u0626\\u0645\\u06CC',"
				+ "'\\u0627\\u0641\\u0632\\u0648\\u062F\\u0646\\u0628\\u0647\\u0633\\u0628\\u062F\\u062E\\u0631\\u06CC\\u062F',"
				+ "'\\u062F\\u0627\\u0646\\u0644\\u0648\\u062F\\u0628\\u062F\\u0648\\u0646\\u0633\\u0627\\u062E"
				+ "\\u062A\\u0646\\u062D\\u0633\\u0627\\u0628\\u06A9\\u0627\\u0631\\u0628\\u0631\\u06CC'];"
				+ "document.querySelectorAll('p,h1,h2,h3,h4,h5,h6,blockquote,"
				+ ".wp-block-group,.elementor-widget-text-editor').forEach(function(e){"
				+ "if(!e.isConnected)return;"
				+ "var t=norm(e.innerText);"
				+ "var hits=keys.reduce(function(n,k){return n+(t.indexOf(k)>=0?1:0);},0);"
				+ "if(hits>=1&&(e.matches('p,h1,h2,h3,h4,h5,h6,blockquote')||hits>=2)){"
				+ "var downloads=e.querySelectorAll('a[href*=\"dl.learnsite.example\"],a[download]');"
				+ "if(!downloads.length){e.remove();return;}"
				+ "Array.from(e.childNodes).forEach(function(n){"
				+ "if(n.nodeType===3&&keys.some(function(k){"
				+ "return norm(n.textContent).indexOf(k)>=0;}))n.remove();"
				+ "else if(n.nodeType===1&&!n.matches('a')&&"
				+ "!n.querySelector('a[href*=\"dl.learnsite.example\"],a[download]')){"
				+ "var nt=norm(n.innerText);"
				+ "if(keys.some(function(k){return nt.indexOf(k)>=0;}))n.remove();}"
				+ "});}});"
				+ "})();";
		// Counting hits makes the rule stricter for containers: a paragraph, heading or blockquote
		// is removed with one matching key, while a group or text-editor block needs two, so a
		// group matching one key stays. When a matched element holds download links, only its text
		// nodes containing a key and its link-free child elements containing a key are removed.
		view.evaluateJavascript(script, null);
	}

	/**
	 * Injects a rounded-corner rule for product images once; after that, the id check makes every
	 * call return immediately.
	 */
	private void roundProductImages(WebView view) {
		String script = "(function(){"
				+ "if(document.getElementById('drarotor-rounded-product-images'))return;"
				+ "var s=document.createElement('style');"
				+ "s.id='drarotor-rounded-product-images';"
				+ "s.textContent="
				+ "'.product img,.woocommerce-product-gallery img,.products .product img{'"
				+ "+'border-radius:18px!important;overflow:hidden!important}';"
				+ "document.head.appendChild(s);"
				+ "})();";
		view.evaluateJavascript(script, null);
	}

	/**
	 * Product pages are those on the site host whose path starts with '/product/': '/product/abc'
	 * qualifies and '/shop/' does not.
	 */
	private void cleanProductChrome(WebView view, String pageUrl) {
		Uri uri = Uri.parse(pageUrl);
		String path = uri.getPath();
		boolean isProductPage = "learnsite.example".equalsIgnoreCase(uri.getHost())
				&& path != null && path.startsWith("/product/");
		if (!isProductPage) {
			return;
		}

		String script = "(function(){"
				+ "if(!document.getElementById('drarotor-hide-product-breadcrumbs')){"
				+ "var s=document.createElement('style');s.id='drarotor-hide-product-breadcrumbs';"
				+ "s.textContent="
				+ "'nav.woocommerce-breadcrumb,.woocommerce-breadcrumb,'"
				+ "+'.ast-breadcrumbs-wrapper,.breadcrumb.breadcrumbs.woo-breadcrumbs,'"
				+ "+'.breadcrumb-trail{display:none!important}';"
				+ "document.head.appendChild(s);}"
				+ "document.querySelectorAll('nav.woocommerce-breadcrumb,.woocommerce-breadcrumb,'"
				+ "+'.ast-breadcrumbs-wrapper,.breadcrumb.breadcrumbs.woo-breadcrumbs,'"
				+ "+'.breadcrumb-trail,[class*=breadcrumb][aria-label*=breadcrumb]').forEach(function(e){"
				+ "e.remove();});"
				+ "})();";
		// The stylesheet hides breadcrumbs the page adds later, and the loop removes those already
		// present, including any element whose class and aria-label both contain breadcrumb.
		view.evaluateJavascript(script, null);
	}

	/**
	 * Deletes comment and review sections on any page without a host or path check; a repeat run
	 * only removes sections added since the last one.
	 */
	private void removeCommentingAreas(WebView view) {
		String script = "(function(){"
				+ "document.querySelectorAll('#comments,.comments-area,.comment-respond,.woocommerce-Reviews,'"
				+ "+'.reviews_tab,.woocommerce-Tabs-panel--reviews,#review_form_wrapper').forEach(function(e){"
				+ "e.remove();"
				+ "});"
				+ "})();";
		view.evaluateJavascript(script, null);
	}

	/**
	 * Uses the same product-page test as cleanProductChrome. The script leaves the page untouched
	 * if the downloads box already exists, if no product element is found, if the product is not
	 * judged free, or if it has no download links.
	 */
	private void applyFreeProductLayout(WebView view, String pageUrl) {
		Uri uri = Uri.parse(pageUrl);
		String path = uri.getPath();
		boolean isProductPage = "learnsite.example".equalsIgnoreCase(uri.getHost())
				&& path != null && path.startsWith("/product/");
		if (!isProductPage) {
			return;
		}

		// On free products, the product area is replaced by the download links and the description.
		String script = "(function(){"
				+ "if(document.getElementById('drarotor-downloads'))return;"
				+ "var product=document.querySelector("
				+ "'main .product.type-product,#primary .product.type-product,"
				+ "article.product.type-product');"
				+ "if(!product)return;"
				+ "var summary=product.querySelector('.summary')||document.querySelector('.summary');"
				+ "var price=summary&&summary.querySelector('.price');"
				+ "var priceText=price?(price.innerText||''):'';"
				+ "priceText=priceText.replace(/[\\s,\\u066C\\u066B]/g,'');"
				+ "priceText=priceText.replace(/[\\u06F0-\\u06F9]/g,function(d){"
				+ "return String(d.charCodeAt(0)-1776);});"
				+ "priceText=priceText.replace(/[\\u0660-\\u0669]/g,function(d){"
				+ "return String(d.charCodeAt(0)-1632);});"
				+ "var numbers=priceText.match(/[0-9]+(?:\\.[0-9]+)?/g)||[];"
				+ "var freeLabel=(summary?summary.innerText:'')+' '+(product.className||'');"
				+ "var isFree=(numbers.length>0&&numbers.every(function(n){return Number(n)===0;}))"
				+ "||/(^|\\s)(\u0631\u0627\u06cc\u06af\u0627\u0646|\u0645\u062c\u0627\u0646\u06cc|free)(\\s|$)/i.test(freeLabel);"
				+ "if(!isFree)return;"
				+ "var selectors=['.woocommerce-Tabs-panel--description','#tab-description',"
				+ "'[role=tabpanel][id*=description]','.woocommerce-product-details__description'];"
				+ "var description=null;"
				+ "for(var si=0;si<selectors.length&&!description;si++){"
				+ "var found=product.querySelector(selectors[si])||document.querySelector(selectors[si]);"
				+ "if(found&&(found.innerText.trim()||found.querySelector('img,video,audio,iframe')))"
				+ "description=found;}"
				+ "var candidates=Array.from(product.querySelectorAll('a[href]'));"
				+ "var links=candidates.filter(function(a){"
				+ "var h=(a.href||'').toLowerCase();"
				+ "if(!h||h.indexOf('javascript:')===0)return false;"
				+ "var u;try{u=new URL(a.href,location.href);}catch(e){return false;}"
				+ "var host=u.hostname.replace(/^www\\./,'');"
				+ "var p=u.pathname.toLowerCase();"
				+ "var direct=host==='dl.learnsite.example'"
				+ "||/\\.(pdf|zip|rar|7z|epub|mobi|azw3|mp3|mp4|m4a|wav|ogg|flac|avi|mkv|mov|"
				+ "doc|docx|xls|xlsx|ppt|pptx)(\\?|#|$)/.test(h);"
				+ "var cloud=/(^|\\.)(drive\\.google\\.com|docs\\.google\\.com|dropbox\\.com|"
				+ "mediafire\\.com|mega\\.nz|1drv\\.ms|onedrive\\.live\\.com)$/.test(host);"
				+ "return a.hasAttribute('download')||direct||cloud;});"
				+ "var unique=[];var seen={};links.forEach(function(a){"
				+ "if(!seen[a.href]){seen[a.href]=1;unique.push(a);}});"
				+ "if(!unique.length)return;"
				+ "var downloads=document.createElement('div');downloads.id='drarotor-downloads';"
				+ "downloads.style.cssText='padding:18px 12px 8px;text-align:center;';"
				+ "var heading=document.createElement('h2');"
				+ "heading.textContent='\u062f\u0627\u0646\u0644\u0648\u062f';"
				+ "heading.style.cssText='margin:0 0 14px;color:#008b78;font-weight:800;';"
				+ "downloads.appendChild(heading);"
				+ "var movedBlocks=[];unique.forEach(function(original){"
				+ "var block=original.closest('p,figure,.wp-block-button,"
				+ ".elementor-button-wrapper,li')||original;"
				+ "if(movedBlocks.indexOf(block)<0){movedBlocks.push(block);"
				+ "downloads.appendChild(block);}});"
				+ "if(description){"
				+ "description.style.display='block';description.style.width='100%';"
				+ "description.style.margin='0';description.removeAttribute('aria-hidden');"
				+ "product.replaceChildren(downloads,description);"
				+ "}else product.replaceChildren(downloads);"
				+ "product.classList.add('drarotor-free-download-layout');"
				+ "})();";
		// Eastern digits are mapped to ASCII by subtracting each range's first code, so code 1781
		// minus 1776 gives 5. With spaces and separators stripped, '12,000' becomes 12000 and is
		// not free, while a price whose numbers are all zero is free. With no number, a matching
		// word in the summary text or product class decides. Links qualify through a download
		// attribute, the download host, a listed file extension or a listed cloud host, and
		// duplicate hrefs are dropped.
		view.evaluateJavascript(script, null);
	}

	/**
	 * Fades the splash out over 180 ms, then hides it and restores full opacity. It is called by
	 * the 3500 ms timer, by each page commit or finish and by main-frame errors; once the splash
	 * is hidden, the GONE check makes later calls do nothing, and cancel stops a running fade
	 * before a new one starts.
	 */
	private void dismissBrandScreen() {
		if (brandScreen == null || brandScreen.getVisibility() == View.GONE) {
			return;
		}
		brandScreen.animate().cancel();
		brandScreen.animate().alpha(0f).setDuration(180).withEndAction(() -> {
			brandScreen.setVisibility(View.GONE);
			brandScreen.setAlpha(1f);
		}).start();
	}

	/**
	 * Unlike the other page tests, only the host is checked here, so the footer swap runs on every
	 * site page; the cut below the marker element runs on the home page alone.
	 */
	private void applyHomepageLayout(WebView view, String pageUrl) {
		Uri uri = Uri.parse(pageUrl);
		String path = uri.getPath();
		if (!"learnsite.example".equalsIgnoreCase(uri.getHost())) {
			return;
		}
		boolean isHomepage = path == null || path.isEmpty() || "/".equals(path);
		// The boolean is spliced in as a JavaScript literal, true or false.
		String script = "(function(){"
				// Hide the site footer and append the app's own footer.
				+ "if(!document.getElementById('drarotor-footer-override')){"
				+ "var footerStyle=document.createElement('style');"
				+ "footerStyle.id='drarotor-footer-override';"
				+ "footerStyle.textContent="
				+ "'.hfe-before-footer-wrap,.footer-width-fixer,'"
				+ "+'#colophon,.site-footer,.site-below-footer-wrap,.site-primary-footer-wrap,'"
				+ "+'.ast-sticky-add-to-cart,#ast-scroll-top{display:none!important}';"
				+ "document.head.appendChild(footerStyle);}"
				+ "var isHomepage=" + isHomepage + ";"
				+ "if(isHomepage){"
				+ "var cut=document.querySelector('.elementor-element-252d5f1f');"
				+ "if(!cut)return;"
				+ "var boundary=cut;"
				+ "while(boundary.parentElement&&boundary.parentElement!==document.body){"
				+ "while(boundary.nextElementSibling){boundary.nextElementSibling.remove();}"
				+ "boundary=boundary.parentElement;}"
				+ "while(boundary.nextElementSibling){boundary.nextElementSibling.remove();}"
				+ "}"
				+ "document.querySelectorAll('footer:not(#drarotor-app-footer),#colophon:not(#drarotor-app-footer),'"
				+ "+'.site-footer:not(#drarotor-app-footer),.hfe-before-footer-wrap,.footer-width-fixer,'"
				+ "+'.site-below-footer-wrap,.site-primary-footer-wrap,.ast-sticky-add-to-cart').forEach(function(e){e.remove();});"
				+ "var footer=document.getElementById('drarotor-app-footer');"
				+ "if(!footer){"
				+ "footer=document.createElement('footer');footer.id='drarotor-app-footer';"
				+ "footer.innerHTML='<a href=\"https://learnsite.example/\">learnsite.example</a>'"
				+ "+'<span>&copy; 2026 LearnSite</span>';"
				+ "footer.style.cssText='direction:ltr;display:flex;align-items:center;justify-content:center;'"
				+ "+'gap:12px;flex-wrap:wrap;padding:18px 16px;margin:0;background:#007E6A;'"
				+ "+'color:#fff;font:13px sans-serif;text-align:center;';"
				+ "footer.querySelector('a').style.cssText="
				+ "'color:#fff;text-decoration:none;font-weight:600;';"
				+ "}"
				+ "document.body.appendChild(footer);"
				+ "document.body.style.paddingBottom='0';"
				+ "})();";
		// The cut climbs from the marker element toward body and removes every following sibling
		// at each level, so everything after the marker in document order is deleted. The app
		// footer is created once under its id, and appendChild on each run moves it back to the
		// end of body.
		view.evaluateJavascript(script, null);
	}

	private class DrarotorWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every new load starts with the error panel hidden, so a reload from the panel or any
			// followed link brings the page view back.
			errorView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			// A load started by onBackPressed is already the last history entry. Other loads are
			// appended unless they repeat the last URL, so reloading B with history [A, B] leaves
			// the list unchanged.
			if (navigatingBack) {
				navigatingBack = false;
			} else if (navigationHistory.isEmpty()
					|| !url.equals(navigationHistory.get(navigationHistory.size() - 1))) {
				navigationHistory.add(url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// This and onPageCommitVisible both schedule customizations, so the page is adjusted
			// when it is first drawn and again once it has fully loaded.
			schedulePageCustomizations(view, url);
			dismissBrandScreen();
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			schedulePageCustomizations(view, url);
			dismissBrandScreen();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			String scheme = uri.getScheme();
			String host = uri.getHost();
			// Matches the site host exactly or any subdomain of it; a host that ends with the name
			// but without the preceding dot is not matched.
			boolean isDrarotor = host != null
					&& ("learnsite.example".equals(host) || host.endsWith(".learnsite.example"));
			// Returning false lets the WebView load http or https pages of the site itself; any
			// other scheme or host goes to an outside app, and returning true cancels the in-view
			// load.
			if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && isDrarotor) {
				return false;
			}
			openExternal(uri);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only a failure of the page itself switches to the error panel; a failed image or
			// script leaves the page showing.
			if (request.isForMainFrame()) {
				dismissBrandScreen();
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts an ACTION_VIEW intent for the URI; if no installed app can handle it, a short toast
	 * is shown instead.
	 */
	private void openExternal(Uri uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
			// parseResult gives null on cancel, which the page reads as no file chosen; the
			// callback is then cleared so it is not answered twice.
			fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			fileCallback = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Browser-style back navigation is prioritized over a quick app-exit warning.
		if (navigationHistory.size() > 1) {
			// Drops the current page and reloads the one before it: [A, B, C] becomes [A, B] and
			// loads B. navigatingBack stops onPageStarted from appending B again, and the exit
			// timer is reset.
			navigationHistory.remove(navigationHistory.size() - 1);
			String previousUrl = navigationHistory.get(navigationHistory.size() - 1);
			navigatingBack = true;
			webView.loadUrl(previousUrl);
			lastBackPressedAt = 0;
			return;
		}
		// At the first page, one press shows a toast and a second press within 2000 ms exits:
		// presses at 10000 and 11500 ms exit, while presses at 10000 and 12500 ms only show the
		// toast again.
		long now = System.currentTimeMillis();
		if (now - lastBackPressedAt <= 2000) {
			super.onBackPressed();
		} else {
			lastBackPressedAt = now;
			Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writing the WebView's back/forward list into the bundle lets onCreate restore it after
		// recreation; the app's own navigationHistory is not written to the bundle.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Loading is stopped before destroy releases the WebView's resources; the view must
			// not be used after destroy.
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}

	private int dp(int value) {
		// Converts dp to pixels using the screen density and rounds to the nearest pixel: dp(190)
		// at density 2.625 is 498.75, which rounds to 499.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
