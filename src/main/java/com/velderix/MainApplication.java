/*
 * Supplies the React Native host that the activity's delegate and the tests read back, with
 * WireguardPackage as its only package, and initializes Flipper on start.
 */
package com.velderix;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The application: owns the React Native host with the app's native packages.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // The React context built from this list holds only that package's module.
      return Collections.singletonList(new WireguardPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // getReactInstanceManager creates the manager here, before any activity; the activity builds
    // the React context later.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
