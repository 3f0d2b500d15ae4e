/*
 * Drives each WireGuard module job through ReactContext.callNativeMethod, as JavaScript would,
 * inside the app Robolectric starts. Results come from three places: the futures that calls
 * return, the state and config held by the shadowed Go backend, and the JavaScript-bound events
 * logged under ReactNativeJS. startApp makes background work synchronous, so each check can
 * directly follow its call. A test that starts the VPN service keeps its controller, so
 * destroyService can tear it down.
 */
package com.velderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannedString;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.wireguard.android.backend.ShadowGoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

/** Each job driven as JavaScript drives it, on the module that the running app registered. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  /**
   * Generated once for the class, so details() and wgQuick() see the same keys. The pre-shared key
   * borrows a private key's base64 text, which has the same 32-byte form.
   */
  private static final KeyPair CLIENT = new KeyPair();
  private static final KeyPair SERVER = new KeyPair();
  private static final String PRE_SHARED_KEY = new KeyPair().getPrivateKey().toBase64();

  private MainActivity activity;
  private ReactContext react;
  private ServiceController<VpnService> service;

  @Before
  public void startApp() {
    // The module's background work runs on the calling thread, so each call has finished on return.
    AsyncTask.setDefaultExecutor(Runnable::run);
    ShadowVpnService.setPrepareResult(null); // VPN consent was given before, unless a test says otherwise

    // setup() runs create, start and resume. Through the React delegate this builds the context,
    // registers the module and makes this activity the context's current one.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    react = ((ReactApplication) activity.getApplication()).getReactNativeHost()
        .getReactInstanceManager().getCurrentReactContext();
  }

  /**
   * Only a service started through startService() is destroyed here. A test that destroys it
   * itself sets the field to null, so it is not destroyed twice.
   */
  @After
  public void destroyService() {
    if (service != null) {
      service.destroy();
    }
  }

  /**
   * Calls a module method by name and waits up to five seconds. A promise method gives its
   * resolved value, or an ExecutionException whose cause is the rejection; any other non-blocking
   * method gives null.
   */
  private Object call(String method, Object... args) throws Exception {
    return react.callNativeMethod("WireGuard", method, args).get(5, TimeUnit.SECONDS);
  }

  private WireguardModule module() {
    return (WireguardModule) react.getNativeModule("WireGuard");
  }

  /**
   * Needs the module's backend to be set, so it is used only after a connect.
   */
  private Tunnel.State tunnelState() throws Exception {
    return module().backend.getState(PersistentConnectionProperties.getInstance().getTunnel());
  }

  /**
   * Reads the config held by the backend's ShadowGoBackend shadow; callers compare it as wg-quick
   * text.
   */
  private Config appliedConfig() {
    return ((ShadowGoBackend) Shadow.extract(module().backend)).getConfig();
  }

  /**
   * ReactContext logs every JavaScript-bound call under ReactNativeJS, so this list is the
   * sequence of events JavaScript would have received.
   */
  private static List<String> events() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
      events.add(item.msg);
    }
    return events;
  }

  /**
   * Matches that log format: the interface's simple name, the method, then Arrays.toString of the
   * arguments. For "connected" it gives RCTDeviceEventEmitter.emit[onVpnStateChange,
   * {state=connected}], with the map printed as a HashMap prints.
   */
  private static String event(String state) {
    return "RCTDeviceEventEmitter.emit[onVpnStateChange, {state=" + state + "}]";
  }

  /**
   * Only the client key, the first DNS server and the single excluded app vary between tests; the
   * port is passed as text.
   */
  private static WritableMap details(String clientPrivateKey, String dnsServer1, String excludedApp) {
    WritableArray excludedApps = Arguments.createArray();
    excludedApps.pushString(excludedApp);
    WritableMap details = Arguments.createMap();
    details.putString("clientAddress", "10.8.0.2/32");
    details.putString("clientPrivateKey", clientPrivateKey);
    details.putString("dnsServer1", dnsServer1);
    details.putString("dnsServer2", "127.0.0.2");
    details.putArray("excludedApps", excludedApps);
    details.putString("serverPublicKey", SERVER.getPublicKey().toBase64());
    details.putString("serverPreSharedKey", PRE_SHARED_KEY);
    details.putString("serverAddress", "127.0.0.1");
    details.putString("serverPort", "51820");
    return details;
  }

  private static WritableMap details() {
    return details(CLIENT.getPrivateKey().toBase64(), "127.0.0.53", "com.example.excluded");
  }

  private static String wgQuick(String dnsServer1, String excludedApp) {
    return "[Interface]\nAddress = 10.8.0.2/32\nDNS = " + dnsServer1 + ", 127.0.0.2\n"
        + "ExcludedApplications = " + excludedApp + "\nPrivateKey = " + CLIENT.getPrivateKey().toBase64()
        + "\n\n[Peer]\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\nPreSharedKey = " + PRE_SHARED_KEY
        + "\nPublicKey = " + SERVER.getPublicKey().toBase64() + "\n";
  }

  /**
   * The start request is only recorded, so the service is built from that intent and started with
   * flags 0 and start id 1. The main looper is then idled, so work the service posted has run. The
   * controller is kept for destroyService.
   */
  private VpnService startService() throws Exception {
    call("startService");
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(VpnService.class.getName(), started.getComponent().getClassName());
    service = Robolectric.buildService(VpnService.class, started).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return service.get();
  }

  private static NotificationManager notifications() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  /**
   * The activity, the React context and the module's static getter must all point at the same
   * running objects.
   */
  @Test
  public void startHostsTheAppAndRegistersTheWireGuardModule() {
    assertTrue(activity.getApplication() instanceof MainApplication);
    assertSame(activity, MainActivity.getActivity());
    assertSame(activity, react.getCurrentActivity());
    assertSame(WireguardModule.getModule(), module());
  }

  /**
   * With prepare returning a consent intent, connect must ask for the consent screen with request
   * code 100. A cancelled result yields only permission_denied. An OK result, given once consent
   * is in place, brings the tunnel up.
   */
  @Test
  public void consentResultConnectsOrReportsDenial() throws Exception {
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
    call("connect", details());
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(100, request.requestCode);
    activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
    assertEquals(List.of(event("permission_denied")), events());

    ShadowVpnService.setPrepareResult(null);
    activity.onActivityResult(100, Activity.RESULT_OK, null);
    assertEquals(Tunnel.State.UP, tunnelState());
  }

  @Test
  public void connectBringsTheTunnelUpWithTheDetails() throws Exception {
    call("connect", details());
    assertEquals(Tunnel.State.UP, tunnelState());
    assertEquals(wgQuick("127.0.0.53", "com.example.excluded"), appliedConfig().toWgQuickString());
    assertEquals(List.of(event("connected")), events());
  }

  /**
   * The new details carry "unused" as the client key, yet the expected config keeps CLIENT's key
   * and no second connected event is expected. So reconnect takes only DNS and excluded apps, and
   * must store the very array object passed in.
   */
  @Test
  public void reconnectAppliesNewDnsAndExcludedAppsSilently() throws Exception {
    call("connect", details());
    WritableMap changed = details("unused", "127.0.0.54", "com.example.other");
    call("reconnectVPN", changed);
    assertEquals(Tunnel.State.UP, tunnelState());
    assertEquals(wgQuick("127.0.0.54", "com.example.other"), appliedConfig().toWgQuickString());
    assertEquals(List.of(event("connected")), events());
    assertSame(changed.getArray("excludedApps"), PersistentConnectionProperties.getInstance().getExcludedApps());
  }

  @Test
  public void disconnectTakesTheTunnelDown() throws Exception {
    call("connect", details());
    call("disconnect");
    assertEquals(Tunnel.State.DOWN, tunnelState());
    assertEquals(List.of(event("connected"), event("disconnected")), events());
  }

  @Test
  public void vpnStateFollowsTheTunnel() throws Exception {
    call("connect", details());
    assertEquals("connected", call("getVpnState"));
    call("disconnect");
    assertEquals("disconnected", call("getVpnState"));
  }

  /**
   * The foreground notification is checked field by field. Two minutes of main-looper time must
   * then bring a new wake lock, still held, in place of the first.
   */
  @Test
  public void startServiceShowsTheOngoingNotificationAndKeepsTheWakeLock() throws Exception {
    VpnService running = startService();
    Notification notification = shadowOf(running).getLastForegroundNotification();
    assertEquals("ORCA_VPN", notification.getChannelId());
    assertEquals("VeldeRix", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Checking connection state...", notification.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Disconnect", notification.actions[0].title);

    PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
    assertTrue(first.isHeld());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    assertNotSame(first, ShadowPowerManager.getLatestWakeLock());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void updateNotificationReplacesTitleAndText() throws Exception {
    startService();
    call("updateNotificationWith", "Connected", "Berlin");
    Notification notification = shadowOf(notifications()).getNotification(12345);
    assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Berlin", notification.extras.getString(Notification.EXTRA_TEXT));

    // A second update must not register another NotificationActionReceiver; exactly one may stay
    // registered.
    call("updateNotificationWith", "Connected", "Paris");
    long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .filter(wrapper -> wrapper.broadcastReceiver instanceof NotificationActionReceiver).count();
    assertEquals(1, receivers);
  }

  @Test
  public void updateNotificationReachesAServiceRecreatedBeforeAnyActivity() throws Exception {
    startService();
    // The static field is private, so it is cleared through reflection; the update must then find
    // the service without any activity.
    Field current = MainActivity.class.getDeclaredField("mCurrentActivity");
    current.setAccessible(true);
    current.set(null, null); // a new process, where the sticky service starts before any activity
    call("updateNotificationWith", "Connected", "Berlin");
    Notification notification = shadowOf(notifications()).getNotification(12345);
    assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void stopServiceStopsItAndRemovesTheNotification() throws Exception {
    VpnService running = startService();
    call("stopService");
    assertTrue(shadowOf(running).isForegroundStopped());
    assertTrue(shadowOf(running).isStoppedBySelf());
    // Destroying runs the service's teardown, after which the notification and its ORCA_VPN
    // channel must be gone. The field is cleared so destroyService does not destroy again.
    service.destroy();
    service = null;
    assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    assertNull(notifications().getNotificationChannel("ORCA_VPN"));
  }

  @Test
  public void notificationDisconnectTakesTheTunnelDownAndStopsTheService() throws Exception {
    call("connect", details());
    VpnService running = startService();
    // Fires the Disconnect action's PendingIntent, then idles the main looper so the broadcast is
    // delivered before the checks.
    shadowOf(running).getLastForegroundNotification().actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Tunnel.State.DOWN, tunnelState());
    assertTrue(shadowOf(running).isStoppedBySelf());
  }

  /**
   * The user app's label is a padded SpannedString and its APK has five bytes. So appName "User
   * app" means the label is trimmed into a String, and size 5.0 matches the APK's length. The icon
   * must be a PNG data URI.
   */
  @Test
  public void appListsSplitSystemAndOtherApps() throws Exception {
    install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
    install("com.example.user", 0);

    List<String> all = packageNames((ReadableArray) call("getApps"));
    assertTrue(all.contains("com.example.system") && all.contains("com.example.user"));
    List<String> system = packageNames((ReadableArray) call("getSystemApps"));
    assertTrue(system.contains("com.example.system") && !system.contains("com.example.user"));
    ReadableArray others = (ReadableArray) call("getNonSystemApps");
    List<String> other = packageNames(others);
    assertTrue(other.contains("com.example.user") && !other.contains("com.example.system"));

    ReadableMap user = others.getMap(other.indexOf("com.example.user"));
    assertEquals("User app", user.getString("appName"));
    assertEquals(5.0, user.getDouble("size"), 0);
    assertTrue(user.getString("icon").matches("data:image/png;base64,[A-Za-z0-9+/]+=*"));
  }

  /**
   * Writes a real five-byte APK, deleted when the JVM exits, and points both source paths at it
   * before registering the package with Robolectric's package manager.
   */
  private void install(String packageName, int flags) throws Exception {
    File apk = File.createTempFile(packageName, ".apk");
    apk.deleteOnExit();
    Files.write(apk.toPath(), new byte[] {1, 2, 3, 4, 5});
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionName = "1.0";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.flags = flags;
    info.applicationInfo.nonLocalizedLabel = new SpannedString(" User app "); // a label that is no String
    info.applicationInfo.sourceDir = apk.getPath();
    info.applicationInfo.publicSourceDir = apk.getPath();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /**
   * Reads packageName from each entry, in the order the module returned them.
   */
  private static List<String> packageNames(ReadableArray apps) {
    List<String> names = new ArrayList<>();
    for (int index = 0; index < apps.size(); index++) {
      names.add(apps.getMap(index).getString("packageName"));
    }
    return names;
  }

  /**
   * The first name is expected to be installed, the second not; install() registers neither.
   */
  @Test
  public void isPackageInstalledAnswersForThePackage() throws Exception {
    assertEquals(true, call("isPackageInstalled", "com.velderix"));
    assertEquals(false, call("isPackageInstalled", "com.example.missing"));
  }

  @Test
  public void openVpnSettingsStartsTheSettingsScreen() throws Exception {
    call("openVpnSettings");
    assertEquals("android.net.vpn.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
  }

  /**
   * A client key that is not valid key text must leave the tunnel down and send no event.
   */
  @Test
  public void malformedKeyLeavesTheTunnelDown() throws Exception {
    call("connect", details("not-a-key", "127.0.0.53", "com.example.excluded"));
    assertEquals(Tunnel.State.DOWN, tunnelState());
    assertTrue(events().isEmpty());
  }

  /**
   * Before any connect the backend is null. getVpnState must reject with a message naming that,
   * while reconnectVPN and disconnect return without creating a backend or sending an event.
   */
  @Test
  public void callsBeforeAnyConnectRejectOrDoNothing() throws Exception {
    try {
      call("getVpnState");
      fail("getVpnState resolved before any connect");
    } catch (ExecutionException expected) {
      assertTrue(expected.getCause().getMessage().contains("backend is null"));
    }
    call("reconnectVPN", details());
    call("disconnect");
    assertNull(module().backend);
    assertTrue(events().isEmpty());
  }

  /**
   * A result under request code 7 instead of 100 counts as not granted, even with RESULT_OK, and
   * no backend is created.
   */
  @Test
  public void resultForAnotherRequestReportsNotGranted() throws Exception {
    ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
    call("connect", details());
    activity.onActivityResult(7, Activity.RESULT_OK, null);
    assertEquals(List.of(event("permission_denied")), events());
    assertNull(module().backend);
  }
}
