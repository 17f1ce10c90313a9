/*
 * Numeric codes identifying each protocol data unit type exchanged with the gateway, plus one
 * string key. The class is abstract and holds only constants.
 */
package com.zalnoren.mprm.data.gwprot;

/**
* PDU Protocol Descriptor Units constants.
*/
public abstract class PDU
{

  /**
   * Codes run from 1 to 36 except 16, then 48, 49 and 255. The values 16 and 37 to 47 are
   * unassigned, and a new type needs a value not already listed.
   */
  public static final int LOGIN_PDU = 1;
  public static final int LOGIN_REPLY_PDU = 2;
  public static final int UNREGISTER = 3;
  public static final int GET_REGISTRATION_INFO = 4;
  public static final int CHANGE_STATE_PDU = 5;
  public static final int GET_SYSTEM_PROPS = 6;
  public static final int BUNDLE_INFO = 7;
  public static final int ERROR_MESSAGE = 8;
  public static final int SYNC_PDU = 9;
  public static final int SYNC_REQUEST_PDU = 10;
  public static final int SYNC_REPLY_PDU = 11;
  public static final int COMMAND_PDU = 12;
  public static final int JOB_PDU = 13;
  public static final int JOB_RESPONSE_PDU = 14;
  public static final int LOGIN_REQUEST_PDU = 15;
  public static final int SYS_PROP_PDU = 17;
  public static final int SERVICE_INFO = 18;
  public static final int PERMISSIONS_PDU = 19;
  public static final int CONFIG_INFO = 20;
  public static final int GET_METADATA = 21;
  public static final int METADATA = 22;
  public static final int DELETE_CONFIG = 23;
  public static final int GET_SERVICE_INFO = 24;
  public static final int GET_CONFIG_INFO = 25;
  public static final int REGISTRATION_INFO = 26;
  public static final int SYSTEM_PROPERTIES = 27;
  public static final int REDIRECT = 28;
  public static final int SYNC_FINISHED = 29;
  public static final int PING_CONNECTION = 30;
  public static final int DISCONNECT = 31;
  public static final int LOGIN_FINISHED = 32;
  public static final int GET_CAPABILITIES = 33;
  public static final int CAPABILITIES = 34;
  public static final int START_LEVEL = 35;
  public static final int INITIAL_START_LEVEL = 36;
  public static final int DOWNLOAD_BUNDLE_REQUEST = 48;
  public static final int BUNDLE_JAR_FILE = 49;

  /**
   * Unlike the others, this is a String identifier rather than a numeric code.
   */
  public static final String ROLES_SYNC_REQUEST = "RolesSyncRequest";

  public static final int GENERIC_PDU = 255;
  
}
