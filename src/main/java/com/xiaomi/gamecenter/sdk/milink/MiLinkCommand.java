/*
 * Maps a URL to the MiLink command that carries it, using a fixed table keyed by path.
 */
package com.xiaomi.gamecenter.sdk.milink;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** The MiLink commands of the URLs that the MiLink channel carries. */
public final class MiLinkCommand {
	private static final Map<String, String> COMMANDS = new HashMap<String, String>();

	static {
		COMMANDS.put("/account/login", "basetool.account.login");
		COMMANDS.put("/game/config", "basetool.game.config");
	}

	/** The command for the URL's path, the query dropped; null for a URL that MiLink does not carry. */
	public static String a(String url) {
		try {
			return COMMANDS.get(URI.create(url).getPath());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
