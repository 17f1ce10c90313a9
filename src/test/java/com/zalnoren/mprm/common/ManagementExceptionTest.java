/*
 * Checks that ManagementException and DeviceManagementException unwrap nested wrappers down to the
 * innermost cause for getOriginal and take that cause's message.
 */
package com.zalnoren.mprm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

/** The exceptions wrap the innermost original. */
public class ManagementExceptionTest {
	@Test
	public void keepsTheInnermostOriginal() {
		IOException original = new IOException("disk full");
		ManagementException wrapped = new ManagementException(new ManagementException(original));
		assertSame(original, wrapped.getOriginal());
		assertEquals("disk full", wrapped.getMessage());

		DeviceManagementException device = new DeviceManagementException("camera", "cam-7", wrapped);
		assertSame(original, device.getOriginal());
		assertEquals("disk full", device.getMessage());
		// IllegalStateException here has no message, so the cause's class name is expected
		// instead.
		assertEquals("java.lang.IllegalStateException", new ManagementException(new IllegalStateException()).getMessage());
	}
}
