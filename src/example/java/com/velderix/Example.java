/*
 * Starts the app under Robolectric and walks once through the module's main jobs in the order
 * JavaScript would call them: connect with generated keys, read the state, start the foreground
 * VPN service, change its notification, disconnect and read the state again. Results are printed,
 * not asserted. Events meant for JavaScript are read back from the ReactNativeJS log tag, where
 * ReactContext writes them.
 */
package com.velderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.wireguard.crypto.KeyPair;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's example: starts the app under Robolectric as its manifest joins it, then plays
 * JavaScript's part on the "WireGuard" module that the app registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    // setup() runs create, start and resume, so the React context exists and holds the module
    // before it is fetched below.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ReactContext react = ((ReactApplication) activity.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext();
    ShadowVpnService.setPrepareResult(null); // the user gave VPN consent before

    WritableMap details = Arguments.createMap();
    details.putString("clientAddress", "10.8.0.2/32");
    // Fresh random keys on each run. The pre-shared key reuses a private key's base64 text, which
    // has the same 32-byte form.
    details.putString("clientPrivateKey", new KeyPair().getPrivateKey().toBase64());
    details.putString("serverPublicKey", new KeyPair().getPublicKey().toBase64());
    details.putString("serverPreSharedKey", new KeyPair().getPrivateKey().toBase64());
    details.putString("serverAddress", "127.0.0.1");
    details.putString("serverPort", "51820");
    details.putString("dnsServer1", "127.0.0.53");
    details.putString("dnsServer2", "127.0.0.54");
    details.putArray("excludedApps", Arguments.createArray());

    react.callNativeMethod("WireGuard", "connect", details);
    // Waits at most five seconds for the promise; a rejection would surface as an
    // ExecutionException.
    System.out.println("getVpnState: " + react.callNativeMethod("WireGuard", "getVpnState").get(5, TimeUnit.SECONDS));

    react.callNativeMethod("WireGuard", "startService");
    // Under Robolectric the start request is only recorded, so the service is built from the
    // recorded intent on the next line.
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    Robolectric.buildService(VpnService.class, started).create().startCommand(0, 1); // as the system does
    react.callNativeMethod("WireGuard", "updateNotificationWith", "VeldeRix", "Connected to 127.0.0.1");
    // 12345 is the id under which JobsTest also expects the service's notification.
    Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(12345);
    System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
        + notification.extras.getString(Notification.EXTRA_TEXT) + " [" + notification.actions[0].title + "]");

    react.callNativeMethod("WireGuard", "disconnect");
    System.out.println("getVpnState: " + react.callNativeMethod("WireGuard", "getVpnState").get(5, TimeUnit.SECONDS));
    for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("ReactNativeJS")) {
      System.out.println("event: " + event.msg);
    }
  }
}
