// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture's renderer is
// native code that this stand-in doesn't have, so Fabric is off.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {

  private DefaultNewArchitectureEntryPoint() {}

  /**
   * Always false, unlike React Native's, which reports what load() set.
   */
  public static boolean getFabricEnabled() {
    return false;
  }
}
