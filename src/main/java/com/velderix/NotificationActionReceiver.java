/*
 * Forwards every broadcast it receives, whatever its action, to the listener set beforehand; which
 * actions reach it depends on the filter used at registration.
 */
package com.velderix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationActionReceiver extends BroadcastReceiver {
  private NotificationActionListener notificationActionListener;
  public void setNotificationActionListener(NotificationActionListener notificationActionListener) {
        this.notificationActionListener = notificationActionListener;
    }
  @Override
    public void onReceive(Context context, Intent intent) {
        // The listener has to be set before the receiver is registered.
        this.notificationActionListener.onDisconnectClicked();
    }

}
