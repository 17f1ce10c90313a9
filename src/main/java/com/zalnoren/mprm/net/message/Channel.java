/*
 * Memberless marker type that MessageHandler.openChannel receives together with its Connection.
 */
package com.zalnoren.mprm.net.message;

public interface Channel {
}
