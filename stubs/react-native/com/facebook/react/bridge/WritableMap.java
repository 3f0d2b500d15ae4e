// Stand-in for React Native's WritableMap: a JavaScript object built in Java.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putDouble(String key, double value);

  void putArray(String key, ReadableArray value);
}
