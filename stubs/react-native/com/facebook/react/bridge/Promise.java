// Stand-in for React Native's Promise: what a native method hands back to JavaScript's promise.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(Throwable throwable);
}
