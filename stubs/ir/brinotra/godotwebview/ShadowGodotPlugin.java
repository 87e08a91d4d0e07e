/*
 * Stand-in for the native side of Godot's engine, which cannot run here: a Robolectric shadow of
 * the real org.godotengine.godot.plugin.GodotPlugin whose native signal hand-off records each
 * signal in order, as the engine would hand it to a script. The library's own emitSignal, with
 * its argument checks, still runs before it.
 */
package ir.brinotra.godotwebview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GodotPlugin.class)
public class ShadowGodotPlugin {

	/** One signal as a script receives it: its name and arguments, printed as name[args]. */
	public record Signal(String name, List<Object> args) {
		@Override public String toString() { return name + args; }
	}

	public static final List<Signal> signals = new ArrayList<>();

	@Implementation
	protected static void nativeEmitSignal(String pluginName, String signalName, Object[] args) {
		signals.add(new Signal(signalName, Arrays.asList(args)));
	}
}
