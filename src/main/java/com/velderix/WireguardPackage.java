/*
 * Hands React Native its single WireguardModule, built on the context the instance manager passes
 * in.
 */
package com.velderix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "WireGuard" native module with React Native.
 */
public class WireguardPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new WireguardModule(reactContext));
  }
}
