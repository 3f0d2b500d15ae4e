/*
 * Receives true from MainActivity only when request 100 returned RESULT_OK.
 */
package com.velderix;

public interface WgPermissionListener {
  public void onPermissionChanged(boolean isGranted);
}
