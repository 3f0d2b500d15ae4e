// Stand-in for React Native's ReactContext and the bridge behind it: it holds the native modules by
// name, knows the current activity, and hands JavaScript-bound calls on to the log (tag
// "ReactNativeJS"), where JavaScript's listeners would get them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ReactContext extends ContextWrapper {

  private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
  private volatile Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (mCurrentActivity == activity) {
      mCurrentActivity = null;
    }
  }

  /** Each call on the JavaScript module is logged with its arguments. */
  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          Log.i("ReactNativeJS", jsInterface.getSimpleName() + "." + method.getName() + Arrays.toString(args));
          return null;
        });
  }

  /**
   * Calls a module's {@link ReactMethod} by name with JavaScript's arguments, as the bridge does. A
   * method whose last parameter is a {@link Promise} gets one: the future completes when it is
   * resolved or rejected; any other method's future completes when it returns, with its return value
   * only when it is a blocking synchronous method.
   */
  public CompletableFuture<Object> callNativeMethod(String moduleName, String methodName, Object... args) {
    NativeModule module = mNativeModules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    for (Method method : module.getClass().getDeclaredMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      CompletableFuture<Object> result = new CompletableFuture<>();
      Class<?>[] types = method.getParameterTypes();
      boolean takesPromise = types.length == args.length + 1 && types[args.length] == Promise.class;
      Object[] callArgs = takesPromise ? Arrays.copyOf(args, args.length + 1) : args;
      if (takesPromise) {
        callArgs[args.length] = new Promise() {
          @Override
          public void resolve(Object value) {
            result.complete(value);
          }

          @Override
          public void reject(String code, String message) {
            result.completeExceptionally(new Exception(code + ": " + message));
          }

          @Override
          public void reject(Throwable throwable) {
            result.completeExceptionally(throwable);
          }
        };
      }
      try {
        method.setAccessible(true);
        // Runs on the calling thread; React Native runs module methods on its native modules
        // thread.
        Object returned = method.invoke(module, callArgs);
        if (!takesPromise) {
          result.complete(method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod() ? returned : null);
        }
      } catch (InvocationTargetException e) {
        // Here a throw fails the future; React Native hands it to its exception handler, not the
        // promise.
        result.completeExceptionally(e.getCause());
      } catch (IllegalAccessException e) {
        result.completeExceptionally(e);
      }
      return result;
    }
    throw new IllegalArgumentException(moduleName + " has no method " + methodName);
  }
}
