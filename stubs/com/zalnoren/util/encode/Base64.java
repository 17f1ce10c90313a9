/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.encode;

public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
