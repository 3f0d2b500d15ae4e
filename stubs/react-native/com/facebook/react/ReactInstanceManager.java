// Stand-in for React Native's ReactInstanceManager: creates the one ReactApplicationContext and the
// packages' native modules in it. There is no JavaScript engine behind it.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {

  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  /**
   * Synchronous here, unlike React Native's background build.
   */
  public synchronized void createReactContextInBackground() {
    if (mCurrentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(mApplication);
      for (ReactPackage reactPackage : mPackages) {
        context.registerNativeModules(reactPackage.createNativeModules(context));
      }
      mCurrentReactContext = context;
    }
  }

  public synchronized ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }
}
