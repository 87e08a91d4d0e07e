/*
 * Drives one GodotWebViewPlugin session under Robolectric and prints what a game script would see,
 * instead of asserting. The plugin comes from Godot's registry through GodotHostStandIn. The frame
 * that open built is read back from the content view. A page load is faked by calling the
 * WebView's clients, and ShadowGodotPlugin records the signals they send.
 */
package ir.brinotra.godotwebview;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugin as Godot does and uses it as a game script would. Run it with
 * {@code mvn -B test -Dtest=GodotWebViewExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotWebViewExample {

	@Test
	public void run() {
		GodotHostStandIn host = GodotHostStandIn.start();
		GodotWebViewPlugin plugin = host.plugin();
		System.out.println("loaded through Godot's registry: " + plugin.getPluginName()
			+ " with signals " + plugin.getPluginSignals().size());

		host.online(true);

		plugin.configure(new String[] {"example.com"}, "mygame", "auth", true, true, false);
		plugin.open("https://example.com/login", 20, 40, 280, 300);

		ViewGroup holder = (ViewGroup) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) holder.getChildAt(0);
		ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) holder.getLayoutParams();
		System.out.println("WebView loaded " + shadowOf(web).getLastLoadedUrl() + " in frame x=" + frame.leftMargin
			+ " y=" + frame.topMargin + " w=" + frame.width + " h=" + frame.height);

		// No page really loads here: report the load as the device's WebView would.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/login", null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/login");
		System.out.println("signals: " + ShadowGodotPlugin.signals);

		// Cleared so that the last line shows only close's signal, closed[user].
		ShadowGodotPlugin.signals.clear();
		plugin.close();
		System.out.println("after close: " + ShadowGodotPlugin.signals);
	}
}
