package com.velderix;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/**
 * The one shared holder of the WireGuard tunnel, the last connect details and the excluded apps,
 * kept for as long as the process lives.
 */
public class PersistentConnectionProperties {

  private static PersistentConnectionProperties instance;

  private final WgTunnel tunnel = new WgTunnel();
  /**
   * Both stay null until set. The setters keep the given object itself, which the tests'
   * assertSame relies on.
   */
  private ReadableMap connectionParams;
  private ReadableArray excludedApps;

  /**
   * synchronized so two threads arriving first cannot make two holders, each with its own
   * WgTunnel.
   */
  public static synchronized PersistentConnectionProperties getInstance() {
    if (instance == null) {
      instance = new PersistentConnectionProperties();
    }
    return instance;
  }

  public WgTunnel getTunnel() {
    return tunnel;
  }

  public ReadableMap getConnectionParams() {
    return connectionParams;
  }

  public void setConnectionParams(ReadableMap connectionParams) {
    this.connectionParams = connectionParams;
  }

  public ReadableArray getExcludedApps() {
    return excludedApps;
  }

  public void setExcludedApps(ReadableArray excludedApps) {
    this.excludedApps = excludedApps;
  }
}
