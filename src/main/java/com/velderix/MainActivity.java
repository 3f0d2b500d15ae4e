package com.velderix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.zoontek.rnbootsplash.RNBootSplash;

/**
 * Host activity for the React Native app; it also relays the VPN permission result to a registered
 * listener.
 */
public class MainActivity extends ReactActivity {

  /**
   * Holds the most recently created instance, which stays in this static field after the activity
   * is destroyed.
   */
  private static Activity mCurrentActivity = null;
  private WgPermissionListener permissionListener;
  public void setWgPermissionListener(WgPermissionListener listener) {
    permissionListener = listener;
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "VeldeRix";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. Here we use a util class {@link
   * DefaultReactActivityDelegate} which allows you to enable Fabric with a boolean flag.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    RNBootSplash.init(this); // initialize the splash screen
    // Passes null rather than the saved state, so on recreation the activity starts fresh instead
    // of restoring saved view state.
    super.onCreate(null);
    mCurrentActivity = this;
  }

  /**
   * Returns null until the first onCreate has run.
   */
  public static Activity getActivity() {
    return mCurrentActivity;
  }

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
  if (permissionListener != null) {
    // Only request code 100 with RESULT_OK counts as granted; any other result, including
    // unrelated requests, reports false.
    permissionListener.onPermissionChanged(requestCode == 100 && resultCode == RESULT_OK);
  }
}
}
