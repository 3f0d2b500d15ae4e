// Stand-in for React Native's ReadableArray: a JavaScript array handed to Java.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  String getString(int index);

  ReadableMap getMap(int index);
}
