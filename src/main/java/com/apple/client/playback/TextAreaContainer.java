/*
 * A target that receives text appended one string at a time.
 */
package com.apple.client.playback;

public interface TextAreaContainer {

	public void append(String s);

}
