// Stand-in for React Native's HeadlessJsTaskService: only its static wake-lock call.
package com.facebook.react;

import android.content.Context;
import android.os.PowerManager;

public class HeadlessJsTaskService {

  private static PowerManager.WakeLock sWakeLock;

  /** Takes a fresh partial wake lock for the app and lets the one it held before go. */
  public static synchronized void acquireWakeLockNow(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // Unlike React Native, replaces a still-held lock.
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeadlessJsTaskService");
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
    if (sWakeLock != null) {
      sWakeLock.release();
    }
    sWakeLock = wakeLock;
  }
}
