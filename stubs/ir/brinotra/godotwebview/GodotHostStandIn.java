/*
 * Stand-in for the Godot host (the game's activity), which cannot run here: it does the host's
 * part over a Robolectric Activity. Godot's own code then loads the plugin from the manifest
 * through GodotPluginRegistry, and onMainCreate is called as Godot does when it lays out its views.
 */
package ir.brinotra.godotwebview;

import android.app.Activity;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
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
		GodotPluginRegistry.getPluginRegistry().getPlugin("GodotWebView").onMainCreate(host.activity);
		return host;
	}

	public GodotWebViewPlugin plugin() {
		return (GodotWebViewPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("GodotWebView");
	}
}
