/*
 * Tunnel with a fixed name that passes each backend state change to an optional listener.
 */
package com.velderix;

import com.wireguard.android.backend.Tunnel;

public class WgTunnel implements Tunnel {

  private StateChangeListener stateChangeListener;

  public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }
  @Override
  public String getName() {
    return "wgpreconf";
  }

  @Override
  public void onStateChange(Tunnel.State newState) {
    // With no listener set, the state change is dropped.
    if (this.stateChangeListener != null) {
      stateChangeListener.onStateChanged(newState);
    }
  }
}
