/*
 * Foreground service that shows the connection-state notification with a Disconnect action and
 * takes a wake lock again every two minutes while it runs. onStartCommand starts the repeating
 * task, posts the first notification and registers the Disconnect receiver. Later text arrives as
 * EventBus maps that rebuild the notification under the same id. A Disconnect tap reaches
 * onDisconnectClicked through NotificationActionReceiver, and onDestroy removes the task, the
 * subscription, the receiver, the notifications and the channel.
 */
package com.velderix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.HeadlessJsTaskService;

import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnService extends Service implements NotificationActionListener {

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound, so it returns no binder.
    return null;
  }

  private static final String CHANNEL_ID = "ORCA_VPN";
  private static final String CHANNEL_TITLE = "VPN Connection state";
  private static final String CHANNEL_DESCRIPTION = "VPN Connection state notification";
  /**
   * startForeground and updateNotification share this id, so each update replaces the foreground
   * notification instead of adding a second one.
   */
  private final static int SERVICE_NOTIFICATION_ID = 12345;
  /**
   * Uses the looper of the thread that constructs the service, and runnableCode is posted and
   * removed through it.
   */
  private final Handler handler = new Handler();
  private NotificationActionReceiver receiver;

  public String getApplicationName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /**
   * Called before every notification build; below API 26 there are no channels, and CHANNEL_ID is
   * ignored.
   */
  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_TITLE, importance);
      channel.setDescription(CHANNEL_DESCRIPTION);
      // Register the channel with the system. You can't change the importance
      // or other notification behaviors after this.
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  private final Runnable runnableCode = new Runnable() {
    @Override
    public void run() {
      HeadlessJsTaskService.acquireWakeLockNow(getApplicationContext());
      // Reschedules itself every 120000 ms (2 × 60 × 1000), so the chain keeps running until
      // removeCallbacks in onDestroy.
      handler.postDelayed(this, 2 * 60 * 1000);
    }
  };

  public void onCreate() {
    super.onCreate();
    // This subscription has to be matched by the unregister call in onDestroy.
    EventBus.getDefault().register(this);
  }

  /**
   * POSTING delivers on the poster's thread, so updates and stops run on whichever thread posted
   * the map.
   */
  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(HashMap<String, String> e) {
    // Handle the received event
    String type = e.get("type");
    // A map with a missing or unknown type matches neither branch and is ignored.
    if (Objects.equals(type, "update_notification")) {
      updateNotification(e.get("title"), e.get("body"));
    } else if (Objects.equals(type, "stop_service")) {
      this.stopForeground(true);
      this.stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removes every pending post of the runnable, which ends the repeating wake-lock chain.
    handler.removeCallbacks(runnableCode);
    EventBus.getDefault().unregister(this);
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Clears every notification the app has posted, not only this service's.
    manager.cancelAll();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.deleteNotificationChannel(CHANNEL_ID);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handler.post(runnableCode);
    createNotificationChannel();
    Intent notificationIntent = new Intent(this, MainActivity.class);
    // On API 31 and later, FLAG_IMMUTABLE is added because a PendingIntent there has to declare
    // its mutability.
    PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
      : PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    Context context = getApplicationContext();
    String applicationName = getApplicationName(context);
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("Disconnect");
    // Replaces any earlier receiver, so a repeated start does not leave two of them registered.
    registerDisconnectReceiver();
    // Request code 101 with an equal Disconnect intent produces the same PendingIntent as the one
    // in getMyActivityNotification.
    PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(
      this,
      101,
      broadcastIntent,
      PendingIntent.FLAG_IMMUTABLE
    );
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(applicationName)
      .setContentText("Checking connection state...")
      .setSmallIcon(R.drawable.ic_stat_name)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .addAction(R.drawable.ic_stat_name, "Disconnect", disconnectPendingIntent)
      .build();
    // Shows placeholder text until an update_notification event replaces it.
    startForeground(SERVICE_NOTIFICATION_ID, notification);
    // If the system kills the service, it recreates it and runs onStartCommand again, possibly
    // with a null intent, which this code does not read.
    return START_STICKY;
  }

  /**
   * Builds the notification for a title and text; each call also replaces the Disconnect
   * receiver.
   */
  Notification getMyActivityNotification(String title, String text) {
    createNotificationChannel();
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("Disconnect");
    PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? PendingIntent.getActivity(this, 0,
      broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
      : PendingIntent.getActivity(this, 0,
      broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 101, broadcastIntent,
      PendingIntent.FLAG_IMMUTABLE);

    registerDisconnectReceiver();

    Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
    // This intent is set on the builder after contentIntent, so it is the one a tap on the
    // notification uses.
    PendingIntent notificationIntent = PendingIntent.getActivity(this, 101, mainActivityIntent,
      PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(title)
      .setContentText(text)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setSmallIcon(R.drawable.ic_stat_name)
      .setContentIntent(contentIntent)
      .setContentIntent(notificationIntent)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .addAction(R.drawable.ic_stat_name, "Disconnect", pendingIntent)
      .build();
  }

  /**
   * Replaces the receiver of the notification's Disconnect broadcast, so only one is registered.
   */
  private void registerDisconnectReceiver() {
    // Unregisters the old instance first; otherwise both would fire on Disconnect.
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    receiver = new NotificationActionReceiver();
    receiver.setNotificationActionListener(this);
    // NOT_EXPORTED limits the receiver to broadcasts from this app, which is where the
    // notification's PendingIntent comes from.
    ContextCompat.registerReceiver(this, receiver, new IntentFilter("Disconnect"),
      ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  void updateNotification(String title, String text) {
    Notification notification = getMyActivityNotification(title, text);
    NotificationManager notificationManager =
      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Posting under the foreground id replaces the existing notification in place.
    notificationManager.notify(SERVICE_NOTIFICATION_ID, notification);
  }

  @Override
  public void onDisconnectClicked() {
    // Disconnects the tunnel before asking the module to stop this service.
    WireguardModule.getModule().disconnect();
    WireguardModule.getModule().stopService();
  }
}
