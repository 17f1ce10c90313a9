/*
 * Static helpers for debug logging: a LogCommunicator that does nothing, a seeded hash that
 * replaces a device id with a number, a factory for a thread-safe map, and formatters that print a
 * message followed by an array's contents. The static initializer builds SEED before tempDeviceId
 * can run. SEED comes from the mprm.debug.seed property, or from a fresh random string when that
 * property is absent or blank, so the same id hashes differently on each run unless the property
 * is set.
 */
package com.zalnoren.mprm.debug.util;

import com.zalnoren.mprm.debug.LogCommunicator;
import com.zalnoren.util.encode.Base64;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Util {
	/**
	 * Text that barrMessage and arrMessage append in place of a null array.
	 */
	public static final String NULL = "null";
	/** dummy LogCommunicator instance */
	public static final LogCommunicator SKIP_LC = new LogCommunicator(false) {
		// Each check reports debugging as disabled (false, 0, or "off" true) and both sendLog
		// overrides drop their input, so nothing is ever logged through this instance.
		protected boolean isDebugOn(String s, int l, int dl) {return false;}
		protected int isDebugOn(String s1, String s2, String s3, int l, int dl) {return 0;}
		protected boolean isDebugOff(String s) {return true;}
		protected boolean isDebugOff(String s1, String s2, String s3) {return true;}
		protected void sendLog(String s, int l, String m, Throwable t) {}
		public void sendLog(String s1, String s2, String s3, int l, String m, Throwable t, int dl) {}
	};
	/**
	 * Ten 16-bit values cycled over the characters being hashed; they are filled once in the
	 * static block and never change afterwards.
	 */
	private static final short[] SEED;
	static {
		String seed = System.getProperty("mprm.debug.seed");
		if (seed==null || (seed = seed.trim()).length()==0)
			seed = randomString();
		byte[] ba;
		try {
			ba = MessageDigest.getInstance(
				System.getProperty("mprm.debug.sha1.alias", "SHA1"))
					.digest(seed.getBytes());
		} catch (NoSuchAlgorithmException e) {
			// A missing digest algorithm makes class initialization fail, so no method of this
			// class can be used afterwards.
			throw new IllegalStateException(e.toString());
		}
		int l = 10;
		SEED = new short[l];
		while (l-->0)
			SEED[l] = (short) (((ba[2*l] << 8) & 0xff00) | (ba[2*l+1] & 0xff));
	}
	/** hashes the device id with its characters xor-ed by the seed */
	public static String tempDeviceId(String deviceId) {
		// An empty id hashes to 0 and yields "0"; a null id throws NullPointerException inside
		// xorAndHash.
		return String.valueOf(xorAndHash(deviceId));
	}
	private static final int xorAndHash(String str) {
		int hash = 0, i = str.length();
		// Walks from the last character to the first, so the last one ends up with the highest
		// power of 31. For "ab" the result is ('b'^SEED[1])*31 + ('a'^SEED[0]). Overflow wraps
		// silently.
		while(i-->0) {
			hash *= 31;
			hash += (str.charAt(i) ^ SEED[i%SEED.length]) & 0xffff;
		}
		return hash;
	}
	/** ConcurrentHashMap if available, else a synchronized HashMap */
	public static Map getThreadSafeMap() {
		// Loads ConcurrentHashMap by reflection, so the class is only needed at run time. Any
		// Throwable, including a missing class or constructor, drops through to the synchronized
		// HashMap.
		try {
			Class mapClass = Class.forName("java.util.concurrent.ConcurrentHashMap");
			Constructor ctor = mapClass.getConstructor(new Class[] {int.class, float.class, int.class});
			// The arguments are initial capacity 1000, load factor 0.75 and a concurrency level
			// equal to the processor count.
			return (Map) ctor.newInstance(new Object[] {
				new Integer(1000), new Float(.75f), new Integer(Runtime.getRuntime().availableProcessors())});
		} catch (Throwable t) {
			// ConcurrentHashMap class not found
		}
		return Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Bytes print unsigned. For m "x" and {1, -1} the buffer becomes "x byte[2] {1, 255, ", then
	 * the last comma is overwritten to give "x byte[2] {1, 255} " with a trailing space. An empty
	 * array gives "x byte[0] {}" and a null one gives "x null".
	 */
	public static String barrMessage(String m, byte[] barr) {
		final StringBuffer sb = new StringBuffer();
		if (m != null)
			sb.append(m);
		if (barr != null) {
			int i = 0;
			sb.append(" byte[").append(barr.length).append("] {");
			for(;i<barr.length; i++)
				sb.append(Integer.toString(barr[i] & 0xff)).append(", ");
			if (i == 0)
				sb.append('}');
			else
				sb.setCharAt(sb.length()-2, '}');
		} else
			sb.append(' ').append(NULL);
		return sb.toString();
	}

	/**
	 * Unlike barrMessage, a space always follows the message. A non-array object is appended
	 * through its toString. Otherwise the component type's simple name is used, so an int[] of {1,
	 * 2} gives "m int[2] {1, 2} ", with primitives boxed by Array.get.
	 */
	public static String arrMessage(String m, Object arr) {
		final StringBuffer sb = new StringBuffer();
		if (m != null)
			sb.append(m);
		sb.append(' ');
		if (arr != null) {
			Class compType = arr.getClass().getComponentType();
			if (compType == null)
				sb.append(arr);
			else {
				String cn = compType.getName();
				int i = 0, l = Array.getLength(arr);
				sb.append(cn.substring(cn.lastIndexOf('.')+1))
				  .append('[').append(l).append("] {");
				for(;i<l; i++)
					sb.append(Array.get(arr, i)).append(", ");
				if (i == 0)
					sb.append('}');
				else
					sb.setCharAt(sb.length()-2, '}');
			}
		} else
			sb.append(NULL);
		return sb.toString();
	}

	/** generate base64-encoded random string */
	private static String randomString() {
		// Twelve bytes from SecureRandom, encoded with Base64, provide the fallback seed text.
		byte[] ba = new byte[12];
		new SecureRandom().nextBytes(ba);
		return new String(Base64.encode(ba));
	}
}
