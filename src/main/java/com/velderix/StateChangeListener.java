/*
 * Receives each new WireGuard tunnel state that a WgTunnel reports.
 */
package com.velderix;

import com.wireguard.android.backend.Tunnel;

public interface StateChangeListener {

    public void onStateChanged(Tunnel.State newState);
}
