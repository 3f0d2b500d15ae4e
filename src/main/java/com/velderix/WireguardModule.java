/*
 * Bridges a React Native JavaScript layer to a WireGuard tunnel and to the device's installed
 * package list. Connection details arrive as a ReadableMap and are stored in the
 * PersistentConnectionProperties singleton together with the excluded app list. connectVPN later
 * reads them back, builds a WireGuard Config and hands it to a new GoBackend on a background
 * thread. connect must come first: it asks for VPN consent and either starts the tunnel at once or
 * waits for onPermissionChanged, and until connectVPN has created a backend, reconnectVPN,
 * disconnect and getVpnState do nothing or reject. Tunnel state changes return through
 * onStateChanged and are emitted to JavaScript as onVpnStateChange unless skipEvents is set, while
 * service control and notification text go out by intent or EventBus.
 */
package com.velderix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements StateChangeListener so the shared tunnel can report its state here, and
 * WgPermissionListener so MainActivity can report the outcome of the consent dialog that connect
 * starts.
 */
public class WireguardModule extends ReactContextBaseJavaModule implements StateChangeListener, WgPermissionListener {
    private final ReactApplicationContext reactContext;
    /**
     * Created anew by each connectVPN call and null until the first one, which is why the other
     * tunnel methods check it before use; it is read both from the bridge thread and from
     * AsyncTask threads.
     */
    Backend backend;
    /**
     * Holds the most recently constructed module so code outside the React bridge can reach it
     * through getModule; each construction overwrites it, and it is null before the first one.
     */
    private static WireguardModule wireguardModule;
    /**
     * While true, onStateChanged and the permission-denied path emit no onVpnStateChange event;
     * reconnectVPN sets it for the length of its reconfiguration so JavaScript does not see the
     * states passed through on the way.
     */
    boolean skipEvents = false;
     // constructor

    WireguardModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        wireguardModule = this;
    }

    public static WireguardModule getModule() {
        return wireguardModule;
    }

    /**
     * Saves the details before asking for consent because the grant may arrive later through
     * onPermissionChanged, and connectVPN reads everything back from
     * PersistentConnectionProperties rather than from this argument.
     */
    @ReactMethod
    public void connect(ReadableMap details) {
        skipEvents = false;

        // The listener is attached before the tunnel is started, so the first state change after
        // connectVPN already reaches onStateChanged.
        PersistentConnectionProperties.getInstance().getTunnel().setStateChangeListener(this);
        PersistentConnectionProperties.getInstance().setConnectionParams(details);
        ReadableArray excludedAppsList = details.getArray("excludedApps");
        PersistentConnectionProperties.getInstance().setExcludedApps(excludedAppsList);
        convertReadableArrayToCollection(excludedAppsList);
        MainActivity activity = (MainActivity) MainActivity.getActivity();

        activity.setWgPermissionListener(this);
        // A non-null intent means the user has not yet given VPN consent, so the system dialog is
        // shown and the tunnel waits for onPermissionChanged; a null intent means consent exists
        // and the tunnel is started straight away.
        Intent intent = GoBackend.VpnService.prepare(activity);

        if(intent != null) {
            activity.startActivityForResult(intent, 100);
            Log.d("WireguardModule", "First time connect!");
        } else {
            Log.d("WireguardModule", "Connect again!");
            connectVPN();
        }
    }

    /**
     * Takes no parameters so it can be called both from connect and from the permission callback,
     * relying on connect having saved the details and excluded apps first.
     */
    public void connectVPN() {
        skipEvents = false;

        WgTunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();
        ReadableMap details = PersistentConnectionProperties.getInstance().getConnectionParams();
        Activity activity = MainActivity.getActivity();


        Interface.Builder interfaceBuilder = new Interface.Builder();
        Peer.Builder peerBuilder = new Peer.Builder();

        // Replacing the backend on every connect means later getState and setState calls in this
        // class go through this newest instance.
        backend = new GoBackend(activity);

        String clientPrivateKey = details.getString("clientPrivateKey");
        String clientAddress = details.getString("clientAddress");
        String serverPublicKey = details.getString("serverPublicKey");
        String serverAddress = details.getString("serverAddress");
        String serverPort = details.getString("serverPort");
        String serverPreSharedKey = details.getString("serverPreSharedKey");
        String serverDns1 = details.getString("dnsServer1");
        String serverDns2 = details.getString("dnsServer2");
        String endpoint = serverAddress+":"+serverPort;

        ReadableArray excludedAppsList = PersistentConnectionProperties.getInstance().getExcludedApps();

        Collection<String> stringCollection = convertReadableArrayToCollection(excludedAppsList);

        // setState runs in AsyncTask so the bridge thread is not held while the config is parsed,
        // DNS names are resolved and the tunnel comes up.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    backend.setState(tunnel, Tunnel.State.UP,
                            new Config.Builder()
                                    .setInterface(interfaceBuilder.addAddress(InetNetwork.parse(clientAddress))
                                            .parsePrivateKey(clientPrivateKey)
                                            .addDnsServer(InetAddress.getByName(serverDns1))
                                            .addDnsServer(InetAddress.getByName(serverDns2))
                                            .excludeApplications(stringCollection)
                                            .build())
                                    .addPeer(peerBuilder.addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                                            .setEndpoint(InetEndpoint.parse(endpoint))
                                            .parsePublicKey(serverPublicKey)
                                            .parsePreSharedKey(serverPreSharedKey)
                                            .build())
                                    .build());
                } catch (Exception e) {
                    // A bad key, address or unresolvable DNS host ends up here and is only logged;
                    // nothing is emitted to JavaScript from this path.
                    e.printStackTrace();
                    // A fixed text replaces a null exception message so the log line always has
                    // content.
                    String errorMessage = e.getMessage() == null ? "WireguardModule error" : e.getMessage();
                    Log.e("WireguardModule->error", errorMessage);
                }
            }
        });
    }

    /**
     * Reapplies the tunnel with new DNS servers and a new excluded app list while keeping keys,
     * address and endpoint from the last saved details. Only the excluded app list is saved back,
     * so a later connectVPN keeps those exclusions but uses the saved DNS servers. With no backend
     * it returns with skipEvents still true, so events stay suppressed until connect, connectVPN
     * or disconnect clears it.
     */
    @ReactMethod
    public void reconnectVPN(ReadableMap details) {
        skipEvents = true;

        Log.d("WireguardModule", "disconnect called!");
        Tunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();

        if(backend == null) {
            return;
        }

        ReadableMap lastConnectionDetails = PersistentConnectionProperties.getInstance().getConnectionParams();

        String clientPrivateKey = lastConnectionDetails.getString("clientPrivateKey");
        String clientAddress = lastConnectionDetails.getString("clientAddress");
        String serverPublicKey = lastConnectionDetails.getString("serverPublicKey");
        String serverAddress = lastConnectionDetails.getString("serverAddress");
        String serverPort = lastConnectionDetails.getString("serverPort");
        String serverPreSharedKey = lastConnectionDetails.getString("serverPreSharedKey");

        String serverDns1 = details.getString("dnsServer1");
        String serverDns2 = details.getString("dnsServer2");
        String endpoint = serverAddress+":"+serverPort;

        ReadableArray excludedAppsList = details.getArray("excludedApps");
        Collection<String> stringCollection = convertReadableArrayToCollection(excludedAppsList);

        PersistentConnectionProperties.getInstance().setExcludedApps(excludedAppsList);

        Interface.Builder interfaceBuilder = new Interface.Builder();
        Peer.Builder peerBuilder = new Peer.Builder();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Tunnel.State currentState = backend.getState(PersistentConnectionProperties.getInstance().getTunnel());
                    // The new config is applied only when the tunnel is already up; a tunnel that
                    // is down stays down and nothing is emitted.
                    if(currentState == Tunnel.State.UP) {
                        backend.setState(tunnel, Tunnel.State.UP,
                            new Config.Builder()
                                    .setInterface(interfaceBuilder.addAddress(InetNetwork.parse(clientAddress))
                                            .parsePrivateKey(clientPrivateKey)
                                            .addDnsServer(InetAddress.getByName(serverDns1))
                                            .addDnsServer(InetAddress.getByName(serverDns2))
                                            .excludeApplications(stringCollection)
                                            .build())
                                    .addPeer(peerBuilder.addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                                            .setEndpoint(InetEndpoint.parse(endpoint))
                                            .parsePublicKey(serverPublicKey)
                                            .parsePreSharedKey(serverPreSharedKey)
                                            .build())
                                    .build());
                    }
                    // Cleared after both the success and failure paths so state events resume once
                    // this task ends.
                    skipEvents = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    skipEvents = false;
                }
            }
        });
    }

    /**
     * Copies each element with getString in index order; duplicates are kept, and an empty array
     * yields an empty collection, so no applications are excluded.
     */
    public Collection<String> convertReadableArrayToCollection(ReadableArray array) {
        Collection<String> stringCollection = new ArrayList<>();

        for (int index = 0; index < array.size(); index++) {
            stringCollection.add(array.getString(index));
        }
        return stringCollection;
    }

    /**
     * Brings the tunnel down on a background thread only if the backend reports it up; setState
     * with DOWN takes a null config because nothing is started. With no backend yet it returns at
     * once.
     */
    @ReactMethod
    public void disconnect() {
        skipEvents = false;

        Log.d("WireguardModule", "disconnect called!");
        Tunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();

        if(backend == null) {
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Tunnel.State currentState = backend.getState(PersistentConnectionProperties.getInstance().getTunnel());
                    if(currentState == Tunnel.State.UP) {
                        backend.setState(tunnel, Tunnel.State.DOWN,
                                null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String getName() {
        // Name under which JavaScript looks this module up among the native modules.
        return "WireGuard";
    }

    /**
     * Resolves with connected, disconnected or toggle, the same strings onStateChanged emits. The
     * null check runs inside the task, so it sees the backend as it is when the task runs, not
     * when the call arrived.
     */
    @ReactMethod
    public void getVpnState(Promise promise) {
        Log.d("WireguardModule", "getVpnState called!");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if(backend == null) {
                    promise.reject("error", "backend is null");
                    return;
                }

                try {
                    Tunnel.State currentState = backend.getState(PersistentConnectionProperties.getInstance().getTunnel());
                    if(currentState == Tunnel.State.UP) {
                        promise.resolve("connected");
                    } else if(currentState == Tunnel.State.DOWN) {
                        promise.resolve("disconnected");
                    } else if(currentState == Tunnel.State.TOGGLE) {
                        promise.resolve("toggle");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * From Android O onward a service started this way must be started with
     * startForegroundService, and the service then has to call startForeground itself.
     */
    @ReactMethod
    public void startService() {
        Log.d("WireguardModule", "startService called!");
        Intent serviceIntent = new Intent(reactContext, VpnService.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            reactContext.startForegroundService(serviceIntent);
        else
            reactContext.startService(serviceIntent);
    }

    /**
     * On O and later the stop request is posted as an EventBus map of type stop_service for a
     * subscriber to act on; older versions stop the service directly by intent.
     */
    @ReactMethod
    public void stopService() {
        Log.d("WireguardModule", "stopService called!");

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            Map<String, String> data = new HashMap<>();
            data.put("type", "stop_service");
            EventBus.getDefault().post(data);
        } else {
            Intent serviceIntent = new Intent(reactContext, VpnService.class);
            reactContext.stopService(serviceIntent);
        }
    }

    /**
     * Posts a map with title, body and type keys on the default EventBus; the type value
     * update_notification tells a subscriber which action to take.
     */
    @ReactMethod
    public void updateNotificationWith(String title, String content) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", content);
        data.put("type", "update_notification");
        EventBus.getDefault().post(data);
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript listeners subscribe by eventName on the
     * device event emitter.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Maps the backend state to connected, disconnected or toggle, and any other state to an empty
     * string, then emits it as onVpnStateChange unless skipEvents is set; for example, a DOWN
     * state emits a map whose state is disconnected.
     */
    @Override
    public void onStateChanged(Tunnel.State newState) {
        Log.d("WireguardModule", "onStateChanged called: "+ newState.toString());
        String state = "";
        String content = "Checking connection state...";
        ReadableMap lastConnectionDetails = PersistentConnectionProperties.getInstance().getConnectionParams();
        lastConnectionDetails.getString("countryName");
        lastConnectionDetails.getString("cityName");

        String title = "VeldeRix";

        Map<String, String> data = new HashMap<>();
        if(newState == Tunnel.State.UP) {
            state = "connected";
        } else if(newState == Tunnel.State.DOWN) {
            state = "disconnected";
            content = "Vpn is disconnected.";
        } else if(newState == Tunnel.State.TOGGLE) {
            state = "toggle";
        } else {
            content = "";
        }

        data.put("title", title);
        data.put("body", content);
        data.put("type", "update_notification");

        WritableMap params = Arguments.createMap();
        params.putString("state", state);

        if(!skipEvents) sendEvent(reactContext, "onVpnStateChange", params);
    }

    /**
     * Granted continues to connectVPN with the details connect saved earlier; denied emits a
     * permission_denied state instead of starting anything.
     */
    @Override
    public void onPermissionChanged(boolean isGranted) {
        Log.d("WireguardModule", "onPermissionChanged called: "+ isGranted);

        if(isGranted) {
            connectVPN();
        } else {
            WritableMap params = Arguments.createMap();
            params.putString("state", "permission_denied");
            if(!skipEvents) sendEvent(reactContext, "onVpnStateChange", params);
        }
    }

    /**
     * Builds one map per installed package with name, version, install and update times, label,
     * icon and APK path and size; an exception for any one package rejects the whole promise, so
     * no partial list is returned.
     */
    @ReactMethod
    public void getApps(Promise promise) {
        try {
            PackageManager packageManager = reactContext.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            WritableArray appsArray = Arguments.createArray();

            for (int packageCounter = 0; packageCounter < packages.size(); packageCounter++) {
                PackageInfo packageInfo = packages.get(packageCounter);
                WritableMap map = Arguments.createMap();
                map.putString("packageName", packageInfo.packageName);
                map.putString("versionName", packageInfo.versionName);
                // versionCode is an int widened to a double because bridge maps carry numbers as
                // doubles; the two times are milliseconds since the epoch.
                map.putDouble("versionCode", packageInfo.versionCode);
                map.putDouble("firstInstallTime", packageInfo.firstInstallTime);
                map.putDouble("lastUpdateTime", packageInfo.lastUpdateTime);

                String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString().trim();
                map.putString("appName", appName);

                Drawable appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                // The prefix turns the result of Utility.convert into a PNG data URI that
                // JavaScript can use directly as an image source.
                String iconInBase64 = "data:image/png;base64," + Utility.convert(appIcon);
                map.putString("icon", iconInBase64);

                String apkDir = packageInfo.applicationInfo.publicSourceDir;
                map.putString("apkDir", apkDir);

                File file = new File(apkDir);
                // File.length gives the APK size in bytes, or 0 if the file does not exist or
                // cannot be read.
                map.putDouble("size", file.length());
                appsArray.pushMap(map);
            }
            promise.resolve(appsArray);
        } catch (Exception exc) {
            promise.reject(exc);
        }
    }

    /**
     * Returns the same fields as getApps, but only for packages whose FLAG_SYSTEM bit is clear,
     * such as apps the user installed.
     */
    @ReactMethod
    public void getNonSystemApps(Promise promise) {
        try {
            PackageManager packageManager = reactContext.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            WritableArray appsArray = Arguments.createArray();

            for (int packageCounter = 0; packageCounter < packages.size(); packageCounter++) {
                PackageInfo packageInfo = packages.get(packageCounter);
                WritableMap map = Arguments.createMap();

                // A bitwise AND with FLAG_SYSTEM is zero only when that bit is unset; for a system
                // app the map is created but never pushed.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    map.putString("packageName", packageInfo.packageName);
                    map.putString("versionName", packageInfo.versionName);
                    map.putDouble("versionCode", packageInfo.versionCode);
                    map.putDouble("firstInstallTime", packageInfo.firstInstallTime);
                    map.putDouble("lastUpdateTime", packageInfo.lastUpdateTime);

                    String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString().trim();
                    map.putString("appName", appName);

                    Drawable appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                    String iconInBase64 = "data:image/png;base64," + Utility.convert(appIcon);
                    map.putString("icon", iconInBase64);

                    String apkDir = packageInfo.applicationInfo.publicSourceDir;
                    map.putString("apkDir", apkDir);

                    File file = new File(apkDir);
                    map.putDouble("size", file.length());

                    appsArray.pushMap(map);
                }
            }
            promise.resolve(appsArray);
        } catch (Exception exc) {
            promise.reject(exc);
        }
    }

    /**
     * Mirrors getNonSystemApps with the test reversed, keeping only packages whose FLAG_SYSTEM bit
     * is set, which includes preinstalled apps that have been updated.
     */
    @ReactMethod
    public void getSystemApps(Promise promise) {
        try {
            PackageManager packageManager = reactContext.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);

            WritableArray appsArray = Arguments.createArray();

            for (int packageCounter = 0; packageCounter < packages.size(); packageCounter++) {
                PackageInfo packageInfo = packages.get(packageCounter);
                WritableMap map = Arguments.createMap();

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    map.putString("packageName", packageInfo.packageName);
                    map.putString("versionName", packageInfo.versionName);
                    map.putDouble("versionCode", packageInfo.versionCode);
                    map.putDouble("firstInstallTime", packageInfo.firstInstallTime);
                    map.putDouble("lastUpdateTime", packageInfo.lastUpdateTime);

                    String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString().trim();
                    map.putString("appName", appName);

                    Drawable appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                    String iconInBase64 = "data:image/png;base64," + Utility.convert(appIcon);
                    map.putString("icon", iconInBase64);

                    String apkDir = packageInfo.applicationInfo.publicSourceDir;
                    map.putString("apkDir", apkDir);

                    File file = new File(apkDir);
                    map.putDouble("size", file.length());

                    appsArray.pushMap(map);
                }
            }
            promise.resolve(appsArray);
        } catch (Exception exc) {
            promise.reject(exc);
        }
    }

    /**
     * Runs synchronously, so JavaScript gets the boolean directly instead of a promise;
     * getPackageInfo throws for an unknown package name, which the catch turns into false.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = reactContext.getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Opens the system VPN settings screen through its action string; FLAG_ACTIVITY_NEW_TASK lets
     * it start as its own task.
     */
    @ReactMethod
    private void openVpnSettings() {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCurrentActivity().startActivity(intent);
    }
}
