// Stand-in for React Native's ReactActivityDelegate: takes the ReactNativeHost from the application,
// starts its instance manager for the main component and tells it which activity is in front.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ReactActivityDelegate {

  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate(Bundle savedInstanceState) {
    getReactInstanceManager().createReactContextInBackground();
    // The JavaScript engine that would render the component is native code that can't run here.
    Log.i("ReactNative", "Running application \"" + mMainComponentName + "\"");
  }

  protected void onResume() {
    getReactInstanceManager().getCurrentReactContext().onHostResume(mActivity);
  }

  protected void onDestroy() {
    getReactInstanceManager().getCurrentReactContext().onHostDestroy(mActivity);
  }
}
