package ir.brinotra.godotwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class GodotWebViewPluginTest {

	private static final String START = "https://example.com/start";

	private GodotHostStandIn host;
	private GodotWebViewPlugin plugin;

	/**
	 * The padded, mixed-case domain is deliberate: the navigation test still expects example.com
	 * and its subdomains to pass, so the entry must be trimmed and compared without regard to
	 * case.
	 */
	@Before
	public void start() {
		host = GodotHostStandIn.start();
		plugin = host.plugin();
		host.online(true);
		plugin.configure(new String[] {" Example.COM "}, "mygame", "auth", true, true, false);
	}

	/**
	 * Printed as Signal.toString gives it, such as [load_error[ssl], closed[user]], then cleared
	 * so that the next call starts empty.
	 */
	private String signals() {
		String s = ShadowGodotPlugin.signals.toString();
		ShadowGodotPlugin.signals.clear();
		return s;
	}

	private ViewGroup content() {
		return host.activity.findViewById(android.R.id.content);
	}

	/**
	 * In an open session the holder is the content view's first child, with the WebView inside it;
	 * an overlay follows at index 1.
	 */
	private FrameLayout holder() {
		return (FrameLayout) content().getChildAt(0);
	}

	private WebView web() {
		return (WebView) holder().getChildAt(0);
	}

	private WebViewClient client() {
		return shadowOf(web()).getWebViewClient();
	}

	/**
	 * Margins and size as "x,y wxh": open(START, 10, 20, 600, 400) reads "10,20 600x400".
	 */
	private static String frame(View v) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		return lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height;
	}

	/**
	 * A bare GET with no headers; mainFrame decides whether the plugin treats it as the page's own
	 * load or as a subresource.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/**
	 * Always reports against START; only the error code and the frame vary between calls.
	 */
	private void error(int code, boolean mainFrame) {
		client().onReceivedError(web(), request(START, mainFrame), new WebResourceError() {
			@Override public int getErrorCode() { return code; }
			@Override public CharSequence getDescription() { return "error"; }
		});
	}

	private boolean navigate(String url) {
		return client().shouldOverrideUrlLoading(web(), request(url, true));
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Runs tasks posted to the main looper; the callback session's signals and the removal of its
	 * views appear only after this.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void godotRegistryLoadsThePluginWithItsSignals() {
		assertEquals("GodotWebView", plugin.getPluginName());
		// The seven signals a script can connect to.
		Set<String> names = plugin.getPluginSignals().stream().map(s -> s.getName()).collect(Collectors.toSet());
		assertEquals(Set.of("page_started", "page_finished", "progress_changed", "load_error",
			"navigation_blocked", "callback_received", "closed"), names);
	}

	@Test
	public void openAddsTheFramedHiddenWebViewAndLoadsTheStartUrl() {
		plugin.open(START, 10, 20, 600, 400);
		assertEquals(1, content().getChildCount());
		assertEquals("10,20 600x400", frame(holder()));
		// The page stays invisible until its load finishes.
		assertEquals(View.INVISIBLE, web().getVisibility());
		assertEquals(START, shadowOf(web()).getLastLoadedUrl());
		assertTrue(web().getSettings().getJavaScriptEnabled());

		// A second open while a session is live reuses the WebView and only moves the frame: the
		// new URL is not loaded and no signal is sent.
		WebView first = web();
		plugin.open("https://example.com/other", 30, 40, 500, 300);
		assertSame(first, web());
		assertEquals("30,40 500x300", frame(holder()));
		assertEquals(START, shadowOf(web()).getLastLoadedUrl());
		assertEquals("[]", signals());
	}

	@Test
	public void openIsRefusedOffTheListBeforeMainCreateAndOffline() {
		// http is refused even for an allowed host, and each refusal sends load_error and then
		// closed with the same reason.
		plugin.open("http://example.com/", 0, 0, 100, 100);
		plugin.open("https://other.org/", 0, 0, 100, 100);
		assertEquals("[load_error[blocked_domain], closed[blocked], load_error[blocked_domain], closed[blocked]]", signals());
		assertEquals(0, content().getChildCount());

		// A plugin that never went through onMainCreate refuses with unsupported.
		new GodotWebViewPlugin(host.godot).open(START, 0, 0, 100, 100);
		assertEquals("[load_error[unsupported], closed[unsupported]]", signals());

		host.online(false);
		// Offline, open sends only load_error, with no closed; the WebView is still added, but
		// nothing is loaded into it.
		plugin.open(START, 0, 0, 100, 100);
		assertEquals("[load_error[no_internet]]", signals());
		assertNull(shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	public void pageEventsAreSignalledAndRevealThePage() {
		plugin.open(START, 0, 0, 600, 400);
		client().onPageStarted(web(), START, null);
		shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 42);
		client().onPageFinished(web(), START);
		assertEquals("[page_started[], progress_changed[42], page_finished[]]", signals());
		// Finishing the load reveals the page and runs a script that sets a viewport meta tag.
		assertEquals(View.VISIBLE, web().getVisibility());
		assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("name=viewport"));
	}

	@Test
	public void navigationIsHeldToTheAllowList() {
		plugin.open(START, 0, 0, 600, 400);
		// false lets the WebView load the URL itself; true means the plugin stopped it. www and
		// upper case still match example.com, but badexample.com does not, so a bare suffix match
		// is not enough.
		assertFalse(navigate("https://example.com/a"));
		assertFalse(navigate("https://www.EXAMPLE.com/b"));
		assertTrue(navigate("https://badexample.com/"));
		assertTrue(navigate("http://example.com/"));
		assertTrue(navigate("https://other.org/"));
		// A subframe's navigation is neither blocked nor signalled.
		assertFalse(client().shouldOverrideUrlLoading(web(), request("https://other.org/", false)));
		assertEquals("[navigation_blocked[badexample.com], navigation_blocked[example.com], navigation_blocked[other.org]]", signals());
	}

	@Test
	public void callbackUrlEndsTheSessionOnce() {
		plugin.open(START, 0, 0, 600, 400);
		WebView web = web();
		assertTrue(navigate("mygame://auth?code=7"));
		// A second callback URL is swallowed without a second signal, and a reload after the
		// callback leaves the page alone.
		assertTrue(navigate("mygame://auth?code=8"));
		web.loadUrl("about:blank");
		plugin.reload();
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		idle();
		assertEquals("[callback_received[mygame://auth?code=7], closed[callback]]", signals());
		assertEquals(0, content().getChildCount());

		plugin.open(START, 0, 0, 600, 400);
		assertTrue(navigate("intent://auth?code=9#Intent;package=x;scheme=mygame;end"));
		idle();
		assertEquals("[callback_received[mygame://auth?code=9], closed[callback]]", signals());

		// Off, the empty scheme and host would match a URL that has neither.
		plugin.configure(new String[] {"example.com"}, "", "", true, true, false);
		plugin.open(START, 0, 0, 600, 400);
		assertTrue(navigate("code=10"));
		assertEquals("[navigation_blocked[]]", signals());
	}

	@Test
	public void mainFrameLoadFailuresGiveOneReasonPerLoad() {
		plugin.open(START, 0, 0, 600, 400);
		error(WebViewClient.ERROR_HOST_LOOKUP, true);
		// One reason per load. The timeout right after the host lookup error is dropped until
		// reload starts a new load. The subframe SSL error is ignored. ERROR_UNKNOWN maps to
		// network. While offline, any failure reads no_internet.
		error(WebViewClient.ERROR_TIMEOUT, true);
		plugin.reload();
		error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, false);
		error(WebViewClient.ERROR_TIMEOUT, true);
		plugin.reload();
		error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, true);
		plugin.reload();
		error(WebViewClient.ERROR_UNKNOWN, true);
		plugin.reload();
		host.online(false);
		error(WebViewClient.ERROR_CONNECT, true);
		assertEquals("[load_error[network], load_error[timeout], load_error[ssl], load_error[network], load_error[no_internet]]", signals());
	}

	@Test
	public void httpSslAndTimeoutFailures() {
		plugin.open(START, 0, 0, 600, 400);
		// A 404 sends nothing, while the 503 below sends http_error.
		client().onReceivedHttpError(web(), request(START, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
		assertEquals("[]", signals());
		client().onReceivedHttpError(web(), request(START, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
		plugin.reload();
		// A subresource's bad certificate cancels only that resource; the page still shows.
		assertTrue(sslError("https://cdn.example.com/logo.png"));
		client().onPageFinished(web(), START);
		assertEquals(View.VISIBLE, web().getVisibility());
		// After a navigation within the list, a certificate error on the new main page is
		// cancelled and signalled as ssl.
		assertFalse(navigate("https://example.com/next"));
		assertTrue(sslError("https://example.com/next"));
		plugin.reload();
		assertTrue(sslError(START));
		plugin.reload();
		// A load left unfinished for 20 seconds is reported as timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("[load_error[http_error], page_finished[], load_error[ssl], load_error[ssl], load_error[timeout]]", signals());
	}

	/**
	 * Reports whether the plugin cancelled the handler; every case in these tests expects it to.
	 */
	private boolean sslError(String url) {
		boolean[] cancelled = {false};
		client().onReceivedSslError(web(), new SslErrorHandler() {
			@Override public void cancel() { cancelled[0] = true; }
		}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, url));
		return cancelled[0];
	}

	@Test
	public void rendererCrashClosesTheSession() {
		plugin.open(START, 0, 0, 600, 400);
		// true tells the WebView the crash was handled; the session closes and its views are
		// removed.
		assertTrue(client().onRenderProcessGone(web(), null));
		assertEquals("[load_error[renderer_crash], closed[renderer_crash]]", signals());
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void frameIsClampedToTheContentViewAndNarrowFramesScaled() {
		plugin.open(START, 0, 0, 720, 400);
		// At 720 px wide, the WebView fills its holder at scale 1.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web().getLayoutParams().width);
		assertEquals(1f, web().getScaleX(), 0f);

		assertEquals(1080, content().getWidth());
		// An x past the 1080 px content width is clamped to 1079 and the width to 1, so one pixel
		// of the frame stays on screen.
		plugin.set_frame(1200, 10, 500, 300);
		assertEquals("1079,10 1x300", frame(holder()));

		// A 180x100 frame gets a WebView laid out at 360x200 and scaled by 0.5 from the left edge,
		// so the page sees a wider viewport than the frame.
		plugin.set_frame(0, 0, 180, 100);
		assertEquals("360x200", web().getLayoutParams().width + "x" + web().getLayoutParams().height);
		assertEquals(0.5f, web().getScaleX(), 0f);
		assertEquals(0f, web().getPivotX(), 0f);
	}

	@Test
	public void visibilityAndCornerRadius() {
		plugin.open(START, 10, 20, 600, 400);
		plugin.set_web_visible(true);
		assertEquals(View.VISIBLE, web().getVisibility());
		plugin.set_web_visible(false);
		assertEquals(View.INVISIBLE, web().getVisibility());
		// Hiding and showing leave the frame where open put it.
		assertEquals("10,20 600x400", frame(holder()));

		plugin.set_corner_radius(12);
		// The radius is read from the holder's field; a negative value is stored as 0.
		assertEquals(12f, (float) ReflectionHelpers.getField(holder(), "radius"), 0f);
		plugin.set_corner_radius(-5);
		assertEquals(0f, (float) ReflectionHelpers.getField(holder(), "radius"), 0f);
	}

	@Test
	public void overlayLiesAboveTheFrameUntilClose() {
		// An overlay set before open is added above the holder once open runs.
		plugin.set_frame_overlay(png(), 5, 6, 70, 80);
		plugin.open(START, 0, 0, 600, 400);
		ImageView overlay = (ImageView) content().getChildAt(1);
		assertEquals("5,6 70x80", frame(overlay));

		// Empty image bytes are ignored, and the overlay keeps its rect.
		plugin.set_frame_overlay(new byte[0], 1, 1, 10, 10);
		assertEquals("5,6 70x80", frame(overlay));
		plugin.set_overlay_rect(7, 8, 90, 100);
		assertEquals("7,8 90x100", frame(overlay));
		plugin.set_frame(20, 20, 300, 300);
		// Moving the frame keeps the same overlay above it.
		assertSame(overlay, content().getChildAt(1));

		plugin.close();
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void reloadBackAndTheBackKey() {
		plugin.open(START, 0, 0, 600, 400);
		web().loadUrl("about:blank");
		// reload goes back to the start URL rather than reloading about:blank.
		plugin.reload();
		assertEquals(START, shadowOf(web()).getLastLoadedUrl());

		shadowOf(web()).pushEntryToHistory(START);
		shadowOf(web()).pushEntryToHistory("https://example.com/a");
		shadowOf(web()).pushEntryToHistory("https://example.com/b");
		plugin.go_back();
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		// Robolectric's WebView hands key events to no listener, so the plugin's is called as View would.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web(), "getListenerInfo"), "mOnKeyListener");
		// Back is consumed on key down but only goes back on key up, so one press goes back once;
		// other keys are passed on.
		assertTrue(keys.onKey(web(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertTrue(keys.onKey(web(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, shadowOf(web()).getGoBackInvocations());
		assertFalse(keys.onKey(web(), KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

		// With no earlier page left, go_back ends the session with reason back.
		plugin.go_back();
		assertEquals("[closed[back]]", signals());
	}

	@Test
	public void closeClearsCookiesOnlyWhenConfigured() {
		CookieManager cookies = CookieManager.getInstance();
		plugin.open(START, 0, 0, 600, 400);
		cookies.setCookie(START, "a=1");
		// With clearing configured, close removes cookies; with it configured off, the cookie
		// survives close.
		plugin.close();
		assertEquals("[closed[user]]", signals());
		assertEquals(0, content().getChildCount());
		assertNull(cookies.getCookie(START));

		plugin.configure(new String[] {"example.com"}, "mygame", "auth", true, false, false);
		plugin.open(START, 0, 0, 600, 400);
		cookies.setCookie(START, "a=1");
		plugin.close();
		assertEquals("a=1", cookies.getCookie(START));
	}

	@Test
	public void godotLifecycleReachesTheWebView() {
		plugin.open(START, 0, 0, 600, 400);
		WebView web = web();
		// Pause, resume and destroy from Godot reach the WebView; destroy removes the views
		// without sending closed.
		host.godot.onPause(host);
		assertTrue(shadowOf(web).wasOnPauseCalled());
		host.godot.onResume(host);
		assertTrue(shadowOf(web).wasOnResumeCalled());
		host.godot.onDestroy(host);
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(0, content().getChildCount());
		assertEquals("[]", signals());
	}
}
