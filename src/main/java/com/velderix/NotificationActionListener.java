/*
 * Callback for a tap on the notification's Disconnect action.
 */
package com.velderix;

public interface NotificationActionListener {
  void onDisconnectClicked();
}
