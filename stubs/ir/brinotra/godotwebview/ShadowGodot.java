/*
 * Stand-in for the native side of Godot's engine, which cannot run here: a Robolectric shadow of
 * the real org.godotengine.godot.Godot that runs each render-thread action at once.
 */
package ir.brinotra.godotwebview;

import org.godotengine.godot.Godot;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Godot.class)
public class ShadowGodot {

	@Implementation
	protected void runOnRenderThread(Runnable action) {
		// Runs the action on the calling thread before returning, where Godot queues it for its
		// render thread.
		action.run();
	}
}
