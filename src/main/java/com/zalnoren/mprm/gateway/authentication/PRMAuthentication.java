/*
 * Contract for supplying credential bytes and checking given bytes, returning whether they pass.
 */
package com.zalnoren.mprm.gateway.authentication;

public interface PRMAuthentication {
	byte[] getCredentials();
	boolean verify(byte[] bytes);
}
