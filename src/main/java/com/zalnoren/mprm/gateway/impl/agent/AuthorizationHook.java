package com.zalnoren.mprm.gateway.impl.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Provides extension for original managing agent for bundles download
 * authorization over http protocol.
 */
class AuthorizationHook {

	private static final String AUTHORIZATION = "Authorization";

	private static final String SINGLE_PARAM = "?" + AUTHORIZATION + "=";

	private static final String LAST_PARAM = "&" + AUTHORIZATION + "=";

	private static final boolean KEEP_AUTHORIZATION_IN_LOCATION = "true".equals(ManagementAgent
			.getProperty("keepAutorizationInLocation", "false"));

	private final ManagementAgent agent;

	/**
	 * Create authorization hook "around" the specified agent.
	 */
	AuthorizationHook(ManagementAgent agent) {
		this.agent = agent;
	}

	/**
	 * Check whether authorization hook shall be done for the specified url.
	 */
	boolean doHook(String url) throws MalformedURLException {
		if (url == null)
			return false;

		String urlLower = url.toLowerCase();
		boolean doHook = (urlLower.startsWith("http://") || urlLower.startsWith("https://"))
				&& authorizationIndex(url) != -1;
		if (doHook) {
		  agent.debug("[GM.AGENT] ", "DoHook: true");	
		}
		return doHook;
	}

	/**
	 * Create location for the specified url. Depends on
	 * KEEP_AUTHORIZATION_IN_LOCATION.
	 */
	String location(String url) throws MalformedURLException {
		if (KEEP_AUTHORIZATION_IN_LOCATION)
			return url;
		else
			return cutAuthorization(url);
	}

	/**
	 * Create input stream for specified url.
	 */
	InputStream is(String url) throws MalformedURLException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(cutAuthorization(url)).openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", authorizationValue(url));

		return conn.getInputStream();
	}

	/**
	 * @return position of the beginning of the authorization parameter for
	 *         the specified url or -1.
	 */
	private static int authorizationIndex(String url) {
		int index = url.lastIndexOf(SINGLE_PARAM);
		if (index != -1) {
			return index;
		}else {
			index = url.lastIndexOf(LAST_PARAM);
			if (index != -1) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Get and decode authorization parameter value from the specified url.
	 * Method must be called <b>only</b> if doHook(url) == true !
	 */
	private String authorizationValue(String url) {
		int index = url.lastIndexOf(SINGLE_PARAM);
		if (index != -1) {
			return decode(url.substring(index + SINGLE_PARAM.length()));
		}else {
			index = url.lastIndexOf(LAST_PARAM);
			if (index != -1) {
				return decode(url.substring(index + LAST_PARAM.length()));
			}
		}
		// Must not occur.
		agent.error("[GM.AGENT] ","authorizationValue: Not properly called! URL is not for authorization hook!");
		throw new IllegalStateException("Not properly called!");
	}

	/**
	 * @return url without the authorization parameter and value.
	 */
	private static String cutAuthorization(String url) {
		int index = authorizationIndex(url);
		if (index == -1)
			return url;
		else
			return url.substring(0, index);
	}

	private String decode(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			agent.error("[GM.AGENT] ",e);
			return URLDecoder.decode(str);
		}
	}

}
