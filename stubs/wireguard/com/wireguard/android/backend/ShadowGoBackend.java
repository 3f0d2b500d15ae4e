// Stand-in for the device side of the WireGuard library's GoBackend, as a Robolectric shadow: the
// native wireguard-go library can't load on the JVM and there is no VPN interface to bring up. It
// keeps which tunnel is up with which config, brings a tunnel up only with a config and the VPN
// consent given, and reports each change to the tunnel.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {

  private Context context;
  private Tunnel currentTunnel;
  private Config currentConfig;

  @Implementation
  protected void __constructor__(Context context) {
    this.context = context;
  }

  @Implementation
  protected synchronized Tunnel.State getState(Tunnel tunnel) {
    return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
  }

  @Implementation
  protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
    if (state == Tunnel.State.TOGGLE) {
      state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
    }
    if (state == Tunnel.State.UP) {
      if (config == null) {
        throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
      }
      if (VpnService.prepare(context) != null) {
        throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
      }
      // Raising the tunnel that is already up reports DOWN then UP here; GoBackend returns early
      // without notifying.
      if (currentTunnel != null) {
        takeDown();
      }
      currentTunnel = tunnel;
      currentConfig = config;
      tunnel.onStateChange(Tunnel.State.UP);
    } else if (tunnel == currentTunnel) {
      takeDown();
    }
    return getState(tunnel);
  }

  /** The config of the tunnel that is up, or null. */
  public synchronized Config getConfig() {
    return currentConfig;
  }

  private void takeDown() {
    Tunnel tunnel = currentTunnel;
    currentTunnel = null;
    currentConfig = null;
    tunnel.onStateChange(Tunnel.State.DOWN);
  }
}
