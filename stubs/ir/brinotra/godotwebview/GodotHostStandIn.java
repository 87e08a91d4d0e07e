/*
 * Stand-in for the Godot host (the game's activity), which cannot run here: it does the host's
 * part over a Robolectric Activity. Godot's own code then loads the plugin from the manifest
 * through GodotPluginRegistry, and onMainCreate is called as Godot does when it lays out its views.
 * It also sets whether the device's network reaches the internet.
 */
package ir.brinotra.godotwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

public final class GodotHostStandIn implements GodotHost {

	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	public final Godot godot = new Godot(activity);

	@Override public Activity getActivity() { return activity; }

	@Override public Godot getGodot() { return godot; }

	/** Starts as a new process would: an empty plugin registry and no signals yet. */
	public static GodotHostStandIn start() {
		ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
		ShadowGodotPlugin.signals.clear();
		GodotHostStandIn host = new GodotHostStandIn();
		host.godot.onCreate(host);
		host.plugin().onMainCreate(host.activity);
		return host;
	}

	public GodotWebViewPlugin plugin() {
		return (GodotWebViewPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("GodotWebView");
	}

	/** Robolectric's default network lacks the internet capability. */
	public void online(boolean internet) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}
}
