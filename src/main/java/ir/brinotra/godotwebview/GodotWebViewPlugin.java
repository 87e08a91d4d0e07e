/*
 * Shows one web page in an Android WebView laid over the Godot view and reports its life back to
 * Godot through signals. configure sets the allowed https hosts, the callback scheme and host, and
 * the session options. open builds a RoundedFrameLayout holding the WebView inside the activity's
 * content view and loads the start URL under a timeout. SecureClient checks every main-frame
 * navigation with intercept, shows the page once it commits, and turns failures into load_error. A
 * navigation to the callback scheme and host emits callback_received and closes the session, and
 * destroyWebView tears everything down. Because allowedHosts starts empty, open blocks every URL
 * until configure has supplied at least one host.
 */
package ir.brinotra.godotwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * One instance serves at most one web session at a time; a non-null webView marks an open session,
 * and destroyWebView resets most per-session fields.
 */
public class GodotWebViewPlugin extends GodotPlugin {

	public GodotWebViewPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "GodotWebView";
	}

	// ثابت‌های هماهنگ با Viewport/ transform
	private static final int  MIN_CSS_WIDTH = 360;
	/**
	 * Background the WebView paints while it is hidden or still loading.
	 */
	private static final int  WEB_BG_COLOR  = 0xFF121421;
	/**
	 * Delay after loadStartUrl before timeoutRunnable stops the load and reports "timeout"; here
	 * 20 seconds.
	 */
	private static final long LOAD_TIMEOUT_MS = 20_000L;

	// --- Signalها ---
	private static final SignalInfo SIG_PAGE_STARTED  = new SignalInfo("page_started");
	private static final SignalInfo SIG_PAGE_FINISHED = new SignalInfo("page_finished");
	/**
	 * Carries the progress value WebChromeClient reports for the view, from 0 to 100.
	 */
	private static final SignalInfo SIG_PROGRESS      = new SignalInfo("progress_changed", Integer.class);
	/**
	 * Reasons sent here are "unsupported", "blocked_domain", "network", "no_internet", "timeout",
	 * "ssl", "http_error" and "renderer_crash".
	 */
	private static final SignalInfo SIG_LOAD_ERROR    = new SignalInfo("load_error", String.class);
	/**
	 * Carries the blocked host, or an empty string when the URI has none.
	 */
	private static final SignalInfo SIG_BLOCKED       = new SignalInfo("navigation_blocked", String.class);
	/**
	 * Carries the full callback URI, query included.
	 */
	private static final SignalInfo SIG_CALLBACK      = new SignalInfo("callback_received", String.class);
	/**
	 * Close reasons are "unsupported", "blocked", "user", "back", "callback" and "renderer_crash".
	 */
	private static final SignalInfo SIG_CLOSED        = new SignalInfo("closed", String.class);

	@Override
	public Set<SignalInfo> getPluginSignals() {
		// A new set is built on every call.
		return new HashSet<>(Arrays.asList(
			SIG_PAGE_STARTED, SIG_PAGE_FINISHED, SIG_PROGRESS,
			SIG_LOAD_ERROR, SIG_BLOCKED, SIG_CALLBACK, SIG_CLOSED));
	}

	/**
	 * Stays null until onMainCreate; ui() refuses all work before then.
	 */
	private Activity activity;
	/**
	 * Main-looper handler for the load timeout, frame reapplication and the deferred close after a
	 * callback.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// --- حالت پلاگین ---
	private List<String> allowedHosts = new ArrayList<>();
	/**
	 * An empty callbackScheme turns callback detection off entirely.
	 */
	private String callbackScheme = "", callbackHost = "";
	/**
	 * jsEnabled is read only in createWebView, so a change takes effect at the next open;
	 * clearSessionOnClose is read when the session is destroyed.
	 */
	private boolean jsEnabled = true, clearSessionOnClose = true, debugBuild = false;

	/**
	 * The activity's content view; set by openInternal and cleared by destroyWebView.
	 */
	private ViewGroup container;

	// --- حالت per-session ---
	private RoundedFrameLayout holder;   // کلیپ گوشه‌گرد (on-device)
	private WebView webView;
	private String startUrl;
	/**
	 * Set by the first callback; afterwards reload does nothing and page events no longer reveal
	 * the view.
	 */
	private boolean callbackHandled = false;
	/**
	 * Once true, each later page start makes the view visible at once rather than waiting for
	 * commit.
	 */
	private boolean pageRevealed = false;
	private int cornerRadiusPx = 0;
	private boolean hasFrame = false;
	/**
	 * Last frame after clamping, reapplied on container layout changes and on resume.
	 */
	private int frameX = 0, frameY = 0, frameW = 0, frameH = 0;

	// لایه overlay روی WebView
	private ImageView frameOverlay;
	private Bitmap overlayBitmap;
	/**
	 * Overlay rectangle in container coordinates, independent of the web frame.
	 */
	private int ovX = 0, ovY = 0, ovW = 0, ovH = 0;
	private boolean hasOverlayRect = false;

	// آیا بارگذاری main-frame شکست خورده است
	private boolean mainFrameFailed = false;
	// URL of the last main-frame navigation the page itself started
	private String mainFrameUrl;

	/**
	 * Fires LOAD_TIMEOUT_MS after a load starts unless page-finished, a failure or a callback
	 * cancels it first.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override public void run() {
			if (webView != null) webView.stopLoading();
			failMainFrame("timeout");
		}
	};

	/**
	 * Restores the remembered frame and puts the holder and overlay back on top of the other
	 * content.
	 */
	private final Runnable reapplyFrameRunnable = new Runnable() {
		@Override public void run() {
			if (webView != null && hasFrame) {
				applyFrame(frameX, frameY, frameW, frameH);
				raiseLayers();
			}
		}
	};

	/**
	 * Posts a reapply only when the container's bounds really change; removing first merges a
	 * burst of changes into one pass.
	 */
	private final View.OnLayoutChangeListener parentLayoutListener = new View.OnLayoutChangeListener() {
		@Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
											 int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
				mainHandler.removeCallbacks(reapplyFrameRunnable);
				mainHandler.post(reapplyFrameRunnable);
			}
		}
	};

	// --- اندازه واقعی فریم برای محاسبه scale ---
	private int realWidthPx = 0, realHeightPx = 0;

	// ============================================================
	// Lifecycle
	// ============================================================

	@Override
	public View onMainCreate(Activity activity) {
		// Captured here so ui() and view creation have an activity to use.
		this.activity = activity;
		return super.onMainCreate(activity);
	}

	private void emit(SignalInfo sig, Object... args) {
		emitSignal(getGodot(), getPluginName(), sig, args);
	}

	// ============================================================
	// PUBLIC API (@UsedByGodot)
	// ============================================================

	@UsedByGodot
	public void configure(final String[] rawHosts, final String scheme, final String host,
						  final boolean jsEnabled, final boolean clearOnClose, final boolean debug) {
		// Hosts are normalised on the calling thread: null and blank entries are dropped, and "
		// Example.COM " becomes "example.com".
		final List<String> list = new ArrayList<>();
		if (rawHosts != null) {
			for (String h : rawHosts) {
				if (h == null) continue;
				String t = h.trim().toLowerCase(Locale.ROOT);
				if (!t.isEmpty()) list.add(t);
			}
		}
		// Applied on the UI thread, where the navigation checks read these fields; the list is
		// swapped whole, never mutated.
		ui(() -> {
			allowedHosts = list;
			callbackScheme = lower(scheme);
			callbackHost = lower(host);
			this.jsEnabled = jsEnabled;
			clearSessionOnClose = clearOnClose;
			debugBuild = debug;
		});
	}

	@UsedByGodot
	public void open(final String url, final int x, final int y, final int w, final int h) {
		// ui() returns false only while no activity is known.
		boolean queued = ui(() -> openInternal(url, x, y, w, h));
		if (!queued) {
			// اگه activity هنوز نیست یا onMainCreate صدا نخورده، شکست سریع بده.
			emit(SIG_LOAD_ERROR, "unsupported");
			emit(SIG_CLOSED, "unsupported");
		}
	}

	@UsedByGodot
	public void set_frame(final int x, final int y, final int w, final int h) {
		// applyFrame returns early without a WebView, so a frame set before open is not
		// remembered.
		ui(() -> applyFrame(x, y, w, h));
	}

	@UsedByGodot
	public void set_web_visible(final boolean visible) {
		ui(() -> {
			if (webView == null) return;
			// INVISIBLE keeps the view's layout, so showing it again needs no relayout.
			webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			if (visible) webView.requestFocus();
		});
	}

	@UsedByGodot
	public void set_corner_radius(final int px) {
		ui(() -> {
			// Negative radii become 0, which turns the corner clearing off.
			cornerRadiusPx = Math.max(0, px);
			applyCorners();
		});
	}

	private void applyCorners() {
		if (holder == null) return;
		holder.setRadius(cornerRadiusPx);
	}

	private void raiseLayers() {
		// Holder first and overlay second, so the overlay ends up above the web page.
		if (holder != null) holder.bringToFront();
		if (frameOverlay != null) frameOverlay.bringToFront();
	}

	@UsedByGodot
	public void set_frame_overlay(final byte[] png, final int x, final int y, final int w, final int h) {
		ui(() -> {
			// Empty or undecodable data is ignored and the current overlay stays.
			if (png == null || png.length == 0) return;
			Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
			if (bmp == null) return;
			// The old bitmap is recycled only after a new one decoded, and the ImageView is given
			// the new one right after.
			if (overlayBitmap != null && overlayBitmap != bmp) overlayBitmap.recycle();
			overlayBitmap = bmp;
			ovX = x; ovY = y; ovW = w; ovH = h;
			hasOverlayRect = true;
			if (frameOverlay != null) frameOverlay.setImageBitmap(overlayBitmap);
			applyOverlay();
		});
	}

	@UsedByGodot
	public void set_overlay_rect(final int x, final int y, final int w, final int h) {
		ui(() -> {
			// Moves the overlay without changing its image; nothing appears until a bitmap has
			// been set.
			ovX = x; ovY = y; ovW = w; ovH = h;
			hasOverlayRect = true;
			applyOverlay();
		});
	}

	private void applyOverlay() {
		// Before open the container is null, so the bitmap and rect are kept and openInternal's
		// call to applyOverlay adds the view.
		if (container == null || overlayBitmap == null || !hasOverlayRect) return;
		if (frameOverlay == null) {
			frameOverlay = new ImageView(activity);
			frameOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
			frameOverlay.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			frameOverlay.setClickable(false);
			frameOverlay.setFocusable(false);
			frameOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			frameOverlay.setImageBitmap(overlayBitmap);
			container.addView(frameOverlay, makeParams(ovX, ovY, ovW, ovH));
		} else {
			frameOverlay.setLayoutParams(makeParams(ovX, ovY, ovW, ovH));
		}
		raiseLayers();
	}

	private void revealPage(WebView view) {
		// The frame is reapplied just before the page is shown, in case the container changed size
		// during the load.
		if (hasFrame) applyFrame(frameX, frameY, frameW, frameH);
		pageRevealed = true;
		view.setVisibility(View.VISIBLE);
		raiseLayers();
	}

	@UsedByGodot
	public void reload() {
		ui(() -> {
			// Ignored once a callback has been handled, because that session is already closing.
			if (webView == null || callbackHandled) return;
			loadStartUrl();
		});
	}

	@UsedByGodot
	public void go_back() {
		ui(this::handleBack);
	}

	@UsedByGodot
	public void close() {
		ui(() -> closeInternal("user"));
	}

	@Override
	public void onMainPause() {
		// Passes activity pauses and resumes to the WebView so it can suspend and restart its
		// work.
		if (webView != null) webView.onPause();
	}

	@Override
	public void onMainResume() {
		if (webView != null) {
			webView.onResume();
			mainHandler.removeCallbacks(reapplyFrameRunnable);
			mainHandler.post(reapplyFrameRunnable);
			// A second pass 250 ms later picks up container size changes that land after the first
			// pass.
			mainHandler.postDelayed(reapplyFrameRunnable, 250);
		}
	}

	@Override
	public void onMainDestroy() {
		destroyWebView();
	}

	// ============================================================
	// Internal
	// ============================================================

	private boolean ui(Runnable r) {
		if (activity == null) return false;
		// runOnUiThread runs r at once when already on the UI thread and posts it otherwise.
		activity.runOnUiThread(r);
		return true;
	}

	private void openInternal(String startUrl, int x, int y, int w, int h) {
		// With a session already open, open only moves the frame and its URL is ignored.
		if (webView != null) { applyFrame(x, y, w, h); return; }
		// The start URL must pass the same https and host checks as later navigations.
		if (!isAllowed(Uri.parse(startUrl))) {
			emit(SIG_LOAD_ERROR, "blocked_domain");
			emit(SIG_CLOSED, "blocked");
			return;
		}
		// This debugging flag applies to every WebView in the process.
		WebView.setWebContentsDebuggingEnabled(debugBuild);
		callbackHandled = false;
		this.startUrl = startUrl;
		webView = createWebView();

		container = activity.findViewById(android.R.id.content);
		holder = new RoundedFrameLayout(activity);
		holder.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		// Keeps the scaled WebView, which can be larger than the holder, cut off at the holder's
		// bounds.
		holder.setClipChildren(true);
		holder.addView(webView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(holder, makeParams(x, y, w, h));
		// From now on any resize of the content view reapplies the frame.
		container.addOnLayoutChangeListener(parentLayoutListener);

		rememberFrame(x, y, w, h);
		pageRevealed = false;
		// rememberFrame first makes hasFrame true; applyFrame then clamps the rect against the
		// container and sets the WebView's scale.
		applyFrame(frameX, frameY, frameW, frameH);

		applyCorners();
		// Adds an overlay that was configured before open.
		applyOverlay();
		loadStartUrl();
	}

	/**
	 * Both sizes are at least 1 and the position comes from the margins; for example (10, 20, 0,
	 * 50) yields a 1x50 box at 10,20.
	 */
	private static FrameLayout.LayoutParams makeParams(int x, int y, int w, int h) {
		FrameLayout.LayoutParams lp =
			new FrameLayout.LayoutParams(Math.max(1, w), Math.max(1, h));
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.leftMargin = x;
		lp.topMargin = y;
		lp.rightMargin = 0;
		lp.bottomMargin = 0;
		return lp;
	}

	private void rememberFrame(int x, int y, int w, int h) {
		frameX = x; frameY = y; frameW = w; frameH = h; hasFrame = true;
	}

	private void applyFrame(int x, int y, int w, int h) {
		if (webView == null) return;
		// Clamping is skipped while the container has not been laid out yet and still reports zero
		// size.
		if (container != null && container.getWidth() > 0 && container.getHeight() > 0) {
			int stageW = container.getWidth(), stageH = container.getHeight();
			// With a 1080x1920 stage, x=1000 and w=200 become x=1000 and w=80, so the frame stays
			// on screen.
			x = Math.max(0, Math.min(x, stageW - 1));
			y = Math.max(0, Math.min(y, stageH - 1));
			w = Math.max(1, Math.min(w, stageW - x));
			h = Math.max(1, Math.min(h, stageH - y));
		}
		rememberFrame(x, y, w, h);
		// Runs before the holder is resized so the WebView's scaled size matches the new frame.
		updateInitialScale(w, h);
		if (holder != null) {
			holder.setLayoutParams(makeParams(x, y, w, h));
			holder.requestLayout();
			raiseLayers();
			// Refreshes the outline after the bounds change.
			holder.invalidateOutline();
		}
	}

	// fitScale: متن/عناصر دسکتاپی را fit می‌کند تا فریم هندهلد شوند.
	private float fitScale() {
		// Frames 2 px wide or less get no scaling.
		if (realWidthPx <= 2) return 1f;
		float density = activity.getResources().getDisplayMetrics().density;
		// Density is floored at 0.5; at density 2, minPx = 360 * 2 = 720, so a 540 px frame gets
		// scale 0.75.
		float minPx = MIN_CSS_WIDTH * (density < 0.5f ? 0.5f : density);
		return realWidthPx < minPx ? realWidthPx / minPx : 1f;
	}

	private void updateInitialScale(int w, int h) {
		if (webView == null || w <= 2) return;
		realWidthPx  = w;
		realHeightPx = h;
		// 0 hands the initial page zoom back to WebView's default; the fitting below is done with
		// view scaling instead.
		webView.setInitialScale(0);

		float scale = fitScale();
		// With scale 0.75 a 540x960 frame gives a 720x1280 WebView that is drawn scaled back to
		// 540x960.
		int layoutW = (scale < 1f) ? Math.round(w / scale) : ViewGroup.LayoutParams.MATCH_PARENT;
		int layoutH = (scale < 1f) ? Math.round(Math.max(1, h) / scale) : ViewGroup.LayoutParams.MATCH_PARENT;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutW, layoutH);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		webView.setLayoutParams(lp);

		// Scaling about the top-left corner keeps the view pinned to the holder's origin.
		webView.setPivotX(0f);
		webView.setPivotY(0f);
		webView.setScaleX(scale);
		webView.setScaleY(scale);
	}

	// viewport تزریقی — برای on-device fit
	private void applyViewportFit(WebView view) {
		if (view == null) return;
		// The script forces a fixed device-width viewport and adds a style with id gwv-fix only
		// once, so running it on both commit and finish is harmless.
		String js = "(function(){var d=document,h=d.head||d.documentElement;if(!h)return;"
			+ "var c='width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=no';"
			+ "var m=d.querySelector('meta[name=viewport]');"
			+ "if(!m){m=d.createElement('meta');m.name='viewport';h.appendChild(m);}"
			+ "if(m.getAttribute('content')!==c)m.setAttribute('content',c);"
			+ "if(!d.getElementById('gwv-fix')){var s=d.createElement('style');s.id='gwv-fix';"
			+ "s.textContent='html,body{max-width:100%!important;overflow-x:hidden!important;"
			+ "-webkit-text-size-adjust:100%!important;text-size-adjust:100%!important}';"
			+ "h.appendChild(s);}"
			+ "window.scrollTo(0,window.scrollY);"
			+ "})();";
		view.evaluateJavascript(js, null);
	}

	private WebView createWebView() {
		WebView v = new WebView(activity);
		v.setBackgroundColor(WEB_BG_COLOR);
		// Kept hidden until revealPage, so a half-loaded page is never seen.
		v.setVisibility(View.INVISIBLE);
		v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.setHorizontalScrollBarEnabled(false);
		v.setOverScrollMode(View.OVER_SCROLL_NEVER);

		WebSettings s = v.getSettings();
		s.setJavaScriptEnabled(jsEnabled);
		// DOM storage follows the JavaScript setting.
		s.setDomStorageEnabled(jsEnabled);
		s.setJavaScriptCanOpenWindowsAutomatically(false);
		s.setSupportMultipleWindows(false);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setAllowFileAccessFromFileURLs(false);
		s.setAllowUniversalAccessFromFileURLs(false);
		s.setSaveFormData(false);
		s.setGeolocationEnabled(false);
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		s.setTextZoom(100);
		// Wide viewport and overview mode are off; fitting comes from updateInitialScale and the
		// injected viewport meta.
		s.setUseWideViewPort(false);
		s.setLoadWithOverviewMode(false);
		s.setSupportZoom(false);
		s.setBuiltInZoomControls(false);
		s.setDisplayZoomControls(false);

		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		// Third-party cookies are refused for this view only, while first-party cookies are
		// accepted.
		cm.setAcceptThirdPartyCookies(v, false);

		v.setWebViewClient(new SecureClient());
		v.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int p) { emit(SIG_PROGRESS, p); }
		});

		// The back key is consumed on both down and up but acts only on up, so one press means one
		// back step.
		v.setOnKeyListener((view, keyCode, event) -> {
			if (keyCode != KeyEvent.KEYCODE_BACK) return false;
			if (event.getAction() == KeyEvent.ACTION_UP) handleBack();
			return true;
		});
		return v;
	}

	private final class SecureClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
			// Subframe navigations go ahead here without any check.
			if (!r.isForMainFrame()) return false;
			// Remembered so an SSL error for this target can fail the page before view.getUrl
			// reports it.
			mainFrameUrl = r.getUrl().toString();
			return intercept(r.getUrl());
		}

		@Deprecated
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Older platform entry point; it runs the same intercept check.
			return intercept(Uri.parse(url));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Loads that do not pass through shouldOverrideUrlLoading, such as the start URL given
			// to loadUrl, are checked here as well.
			if (url != null && intercept(Uri.parse(url))) { view.stopLoading(); return; }
			if (hasFrame) applyFrame(frameX, frameY, frameW, frameH);
			if (pageRevealed) {
				view.setVisibility(View.VISIBLE);
				view.bringToFront();
			}
			emit(SIG_PAGE_STARTED);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cancelled before the early return so a failed or called-back page cannot fire a
			// stale timeout.
			mainHandler.removeCallbacks(timeoutRunnable);
			if (mainFrameFailed || callbackHandled) return;
			applyViewportFit(view);
			revealPage(view);
			emit(SIG_PAGE_FINISHED);
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			if (mainFrameFailed || callbackHandled) return;
			applyViewportFit(view);
			revealPage(view);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
			// Only main-frame errors fail the page; resource errors are left to the page.
			if (!r.isForMainFrame()) return;
			String reason = "network";
			switch (e.getErrorCode()) {
				// Lookup and connect failures report "no_internet" when the device has no
				// internet-capable network, and "network" otherwise.
				case WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT -> {
					reason = isOnline() ? "network" : "no_internet";
				}
				case WebViewClient.ERROR_TIMEOUT      -> reason = "timeout";
				case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> reason = "ssl";
			}
			failMainFrame(reason);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest r, WebResourceResponse errorResponse) {
			// Status codes below 500 are left for the page to show; only 5xx fails it.
			if (!r.isForMainFrame() || errorResponse.getStatusCode() < 500) return;
			failMainFrame("http_error");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Certificate errors are never accepted; the load is cancelled. The page fails only when
			// the error is for its own URL (loaded, or navigated to by the page); a subresource's
			// error cancels just that resource.
			handler.cancel();
			String url = error.getUrl();
			if (url.equals(view.getUrl()) || url.equals(mainFrameUrl)) failMainFrame("ssl");
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash was handled, so the app process is not
			// killed; the dead view is removed first.
			destroyWebView();
			emit(SIG_LOAD_ERROR, "renderer_crash");
			emit(SIG_CLOSED, "renderer_crash");
			return true;
		}
	}

	/**
	 * Returns true when the navigation must not proceed. A null URI is blocked. The callback check
	 * runs before the allow list, so the callback scheme need not be https. An intent link to an
	 * allowed page is replaced by a load of that page.
	 */
	private boolean intercept(Uri uri) {
		if (uri == null) return true;
		boolean fromIntent = false;
		// intent links are mapped to their scheme and path; an intent link that does not parse is
		// checked as it stands.
		if ("intent".equals(lower(uri.getScheme()))) {
			Uri parsed = fromIntentUri(uri.toString());
			if (parsed != null) { uri = parsed; fromIntent = true; }
		}
		// Callback detection runs before the https check, so a custom scheme can end the session.
		if (isCallback(uri)) { handleCallback(uri); return true; }
		if (!isAllowed(uri)) {
			String h = uri.getHost();
			emit(SIG_BLOCKED, h == null ? "" : h);
			return true;
		}
		// An allowed intent target is loaded as a plain URL and the original navigation is
		// cancelled.
		if (fromIntent && webView != null) { webView.loadUrl(uri.toString()); return true; }
		return false;
	}

	private void handleCallback(Uri uri) {
		// Only the first callback counts; repeats from redirects are ignored.
		if (callbackHandled) return;
		callbackHandled = true;
		mainHandler.removeCallbacks(timeoutRunnable);
		if (webView != null) { webView.stopLoading(); webView.setVisibility(View.INVISIBLE); }
		emit(SIG_CALLBACK, uri.toString());
		// Closing is posted, so callback_received is emitted before closed and the current WebView
		// callback returns before the view is destroyed.
		mainHandler.post(() -> closeInternal("callback"));
	}

	private void loadStartUrl() {
		if (webView == null || startUrl == null) return;
		// Failure and reveal state are reset for each new load of the start URL.
		mainFrameFailed = false;
		pageRevealed = false;
		webView.setVisibility(View.INVISIBLE);
		// When offline, the load fails at once without starting the timeout.
		if (!isOnline()) { failMainFrame("no_internet"); return; }
		mainHandler.removeCallbacks(timeoutRunnable);
		mainHandler.postDelayed(timeoutRunnable, LOAD_TIMEOUT_MS);
		webView.loadUrl(startUrl);
	}

	private void failMainFrame(String reason) {
		mainHandler.removeCallbacks(timeoutRunnable);
		// Each load reports only its first failure; later ones only clear the timeout.
		if (mainFrameFailed) return;
		mainFrameFailed = true;
		if (webView != null) webView.setVisibility(View.INVISIBLE);
		emit(SIG_LOAD_ERROR, reason);
	}

	private void handleBack() {
		if (webView == null) return;
		// When there is no history left, back closes the session with reason "back".
		if (webView.canGoBack()) webView.goBack();
		else closeInternal("back");
	}

	private void closeInternal(String reason) {
		// Does nothing when no session is open, so closed is emitted at most once per session.
		if (webView == null) return;
		destroyWebView();
		emit(SIG_CLOSED, reason);
	}

	private void destroyWebView() {
		if (webView == null) return;
		// webView is cleared first so callbacks during teardown see no open session.
		WebView wv = webView;
		webView = null;
		hasFrame = false;
		mainHandler.removeCallbacks(timeoutRunnable);
		mainHandler.removeCallbacks(reapplyFrameRunnable);

		if (frameOverlay != null) {
			ViewParent p = frameOverlay.getParent();
			if (p instanceof ViewGroup) ((ViewGroup) p).removeView(frameOverlay);
			frameOverlay = null;
		}
		if (overlayBitmap != null) { overlayBitmap.recycle(); overlayBitmap = null; }
		hasOverlayRect = false;
		// Detaching the listener keeps a later layout change from reapplying a frame for the
		// destroyed session.
		if (container != null) { container.removeOnLayoutChangeListener(parentLayoutListener); container = null; }

		ViewParent p = wv.getParent();
		if (p instanceof ViewGroup) ((ViewGroup) p).removeView(wv);
		if (holder != null) {
			ViewParent hp = holder.getParent();
			if (hp instanceof ViewGroup) ((ViewGroup) hp).removeView(holder);
			holder = null;
		}
		realWidthPx = 0;
		realHeightPx = 0;

		wv.stopLoading();
		wv.setWebChromeClient(null);
		// A plain client replaces SecureClient so late page events no longer reach plugin state.
		wv.setWebViewClient(new WebViewClient());
		wv.clearHistory();
		// Cookie and web-storage clearing apply to the whole app, not just this view.
		if (clearSessionOnClose) {
			wv.clearCache(true);
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
			WebStorage.getInstance().deleteAllData();
		}
		wv.destroy();
		startUrl = null;
	}

	private boolean isCallback(Uri u) {
		// With no callback scheme configured nothing counts as a callback.
		if (callbackScheme.isEmpty()) return false;
		// Scheme and host must both match after lowercasing; an empty configured host matches a
		// URI that has no host.
		return callbackScheme.equals(lower(u.getScheme()))
			&& callbackHost.equals(lower(u.getHost()));
	}

	private boolean isAllowed(Uri u) {
		if (!"https".equals(lower(u.getScheme()))) return false;
		String h = lower(u.getHost());
		if (h.isEmpty()) return false;
		for (String a : allowedHosts)
			if (h.equals(a) || h.endsWith("." + a)) return true;
		return false;
	}

	private boolean isOnline() {
		try {
			ConnectivityManager cm =
				(ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
			// A missing service or any exception counts as online, so the load is attempted.
			if (cm == null) return true;
			Network net = cm.getActiveNetwork();
			if (net == null) return false;
			NetworkCapabilities caps = cm.getNetworkCapabilities(net);
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		} catch (Exception e) { return true; }
	}

	private static Uri fromIntentUri(String intent) {
		int semi = intent.indexOf("#Intent;");
		if (!intent.startsWith("intent://") || semi < 0) return null;
		String host = intent.substring(9, semi);
		for (String opt : intent.substring(semi + 8).split(";")) {
			// The first scheme= option wins; with none the method returns null.
			if (opt.startsWith("scheme=")) return Uri.parse(opt.substring(7) + "://" + host);
		}
		return null;
	}

	/**
	 * null becomes "", so callers can compare and call isEmpty without null checks.
	 */
	private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

	// ============================================================

	/** Layout گوشه‌گرد: بعد از رسم فرزندها، گوشه‌ها را با PorterDuff.CLEAR پاک می‌کند. */
	private static class RoundedFrameLayout extends FrameLayout {
		private float radius;
		private final android.graphics.Path cornerPath = new android.graphics.Path();
		private final android.graphics.RectF rect = new android.graphics.RectF();
		private final android.graphics.Paint clearPaint =
			new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

		RoundedFrameLayout(Activity a) {
			super(a);
			setClipChildren(true);
			setClipToPadding(true);
			setWillNotDraw(false);
			// The hardware layer gives CLEAR its own buffer, so the cleared corners become
			// transparent in the composited result.
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
			clearPaint.setStyle(android.graphics.Paint.Style.FILL);
			clearPaint.setXfermode(new android.graphics.PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.CLEAR));
		}

		/**
		 * Negative radii are stored as 0; invalidate redraws the corners.
		 */
		void setRadius(float r) { radius = Math.max(0, r); invalidate(); }

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Children draw first; the corners are cleared over what they drew.
			super.dispatchDraw(canvas);
			if (radius <= 0f) return;
			rect.set(0, 0, getWidth(), getHeight());
			cornerPath.reset();
			// With EVEN_ODD, the rect plus the round rect fill only the four corner areas outside
			// the rounding, and only those are cleared.
			cornerPath.setFillType(android.graphics.Path.FillType.EVEN_ODD);
			cornerPath.addRect(rect, android.graphics.Path.Direction.CW);
			cornerPath.addRoundRect(rect, radius, radius, android.graphics.Path.Direction.CW);
			canvas.drawPath(cornerPath, clearPaint);
		}
	}
}
