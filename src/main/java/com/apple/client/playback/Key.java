package com.apple.client.playback;

import java.util.Locale;

/**
 * A header name as HTTPResponse's table key: it matches the same name in any case, as servers
 * send Content-Length or content-length, and prints as it was given.
 */
public class Key {
	private String _name;

	public Key(String name) {
		_name = name;
	}

	public boolean equals(Object other) {
		return (other instanceof Key) && _name.equalsIgnoreCase(((Key)other)._name);
	}

	/**
	 * Lower-cased with Locale.ROOT so the default locale does not change the hash of keys that
	 * equalsIgnoreCase finds equal.
	 */
	public int hashCode() {
		return _name.toLowerCase(Locale.ROOT).hashCode();
	}

	public String toString() {
		return _name;
	}
}
