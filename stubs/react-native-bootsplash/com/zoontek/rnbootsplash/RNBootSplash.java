// Stand-in for react-native-bootsplash: its Android part needs React Native's Android library and
// androidx core-splashscreen's generated resources, which can't be built here. There is no splash
// screen to show, so init only lets the activity start.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public final class RNBootSplash {

  private RNBootSplash() {}

  public static void init(Activity activity) {}
}
