/*
 * Holds a permission group name as a string constant.
 */
package com.alvonor.speak;

public final class Manifest
{
  public static final class permission_group
  {
    public static final String MESSAGES = "android.permission-group.MESSAGES";
  }
}
