// Stand-in for React Native's Arguments: JavaScript objects and arrays kept in plain Java collections.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public class Arguments {

  /**
   * These give HashMap and ArrayList based objects in this stub, unlike React Native, whose
   * createMap and createArray return WritableNativeMap and WritableNativeArray backed by native
   * code.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  private static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public String getString(String name) {
      return (String) get(name);
    }

    @Override
    public double getDouble(String name) {
      return (Double) get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
      return (ReadableArray) get(name);
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
      put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
      put(key, value);
    }
  }

  private static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public String getString(int index) {
      return (String) get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
      return (ReadableMap) get(index);
    }

    @Override
    public void pushString(String value) {
      add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
      add(value);
    }
  }
}
