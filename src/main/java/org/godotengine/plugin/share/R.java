package org.godotengine.plugin.share;

/**
 * Android resource identifiers for this plugin.
 */
public final class R {

	private R() {
	}

	public static final class xml {

		public static int file_provider_paths = 0x7f100000;

		private xml() {
		}
	}
}
