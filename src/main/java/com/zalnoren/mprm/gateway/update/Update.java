package com.zalnoren.mprm.gateway.update;

public interface Update
{
  /**
   * Returns id
   */
  String getId();

  /**
   * Returns name
   */
  String getName();

  /**
   * Returns description
   */
  String getDescription();

  /**
   * Returns data
   */
  byte[] getData();
}
