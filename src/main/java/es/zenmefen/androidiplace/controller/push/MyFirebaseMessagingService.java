/*
 * Turns Firebase data messages of type "2" for a known place into a stored notification record
 * and, when asked, a system notification. onMessageReceived copies the payload into a Bundle and
 * pulls the notification fields. handleDefaultNotification then posts the notification, inserts a
 * row through DAOIplace, sets the launcher badge count and broadcasts NOTIFICATION_UPDATE. For
 * level "4", sendNotification either broadcasts an alert intent or, when Foreground reports the
 * app in the background, schedules a repeating one-minute wake-up alarm that fires AlarmReceiver.
 */
package es.zenmefen.androidiplace.controller.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.Builder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.LoginActivity;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Foreground;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

@SuppressLint("LongLogTag")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Shared formatter for the received timestamp: year-month-day, then 24-hour time to the
     * second.
     */
    private static SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> v : data.entrySet()) {
                bundle.putString(v.getKey(), v.getValue());
            }
            Log.i(TAG, "onMessageReceived");
            // A message goes further only if it carries both uuid and type, its type is exactly
            // "2", and DAOIplace.existPlace accepts the uuid. Every other message is ignored.
            if (!bundle.isEmpty()) {
                if (bundle.containsKey("uuid") && bundle.containsKey("type")) {
                    String uuid = bundle.getString("uuid");
                    String type = bundle.getString("type");
                    if (uuid != null && type != null && type.equals("2")) {
                        if (DAOIplace.existPlace(uuid)) {
                            Log.d(TAG, bundle.toString());
                            // The id comes from key "i" when present. Otherwise it is one more
                            // than DAOIplace.getMaxNotificationLog(uuid), so 7 gives 8. A
                            // non-numeric "i" throws NumberFormatException, and the catch below
                            // drops the message.
                            int notificationID = Integer.valueOf(bundle.getString("i", String.valueOf(DAOIplace.getMaxNotificationLog(uuid) + 1)));
                            String title = bundle.getString("t");
                            String body = bundle.getString("msg");
                            String level = bundle.getString("l");
                            String date = bundle.getString("d");
                            String alert = bundle.getString("s");
                            String screenShot = null;
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                // The screenshot is kept only on KitKat or later, and only when
                                // the value is present and is neither the text "null" nor empty.
                                // Otherwise the stored column gets null.
                                if (bundle.containsKey("screenShots") && bundle.getString("screenShots") != null && !Objects.equals(bundle.getString("screenShots"), "null") && !Objects.equals(bundle.getString("screenShots"), ""))
                                    screenShot = bundle.getString("screenShots");
                            }
                            handleDefaultNotification(notificationID, uuid, title, body, level, date, alert, screenShot);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Concatenating "" means an exception without a message still logs, as the text
            // "null".
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * The insert comes before the unread count is read for the badge and before
     * NOTIFICATION_UPDATE is broadcast, so both see the new row. The row is stored even when
     * sendNotification returns early.
     */
    private void handleDefaultNotification(int notificationID, String uuid, String title, String body, String level, String date, String alert, String screenShot) {
        sendNotification(notificationID, uuid, title, body, level, date, alert);
        ContentValues cv = new ContentValues();
        cv.put("idNotification", notificationID);
        cv.put("title", title);
        cv.put("description", body);
        cv.put("received", df2.format(new Date()));
        cv.put("level", level);
        cv.put("\"read\"", false);
        cv.put("visible", true);
        cv.put("uuid_fk", uuid);
        cv.put("idUser_fk", Api.loggedServerID());
        cv.put("screenShots", screenShot);
        DAOIplace.insertNotificationLog(cv);
        Context updateContext = IplaceApplication.getInstance().getApplicationContext();
        ShortcutBadger.applyCount(updateContext, DAOIplace.getAllNotReadnotifications());
        sendBroadcast(new Intent("es.zenmefen.androidiplace.NOTIFICATION_UPDATE"));
    }

    /**
     * Returns at once unless alerta is "true" in any letter case; null or any other text counts as
     * false. On Android O and later, channel "1" is created before posting. The first character of
     * level picks the icon, the light colour and the accent colour.
     */
    @SuppressLint("NewApi")
    private void sendNotification(final int id, String uuid, String title, String body, String level, String date, String alerta) {
        Boolean b = new Boolean(alerta);
        if (!b) return;
        final String channelID = "1";
        final CharSequence name = "Canal 1";
        final String description = body;
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelID, name, importance);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
        final Intent i = new Intent(this, LoginActivity.class);
        final PendingIntent p = PendingIntent.getActivity(this, 0, i, 0);
        final Builder builder = new Builder(this, channelID);
        // Levels "1" to "4" use the bell icon with green, yellow, orange and red lights. Any other
        // level, including an empty one, gets the launcher icon, a cyan light and no accent
        // colour. A null level throws here, and onMessageReceived catches it before any row is
        // stored.
        if (level.startsWith("1")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.GREEN, 3000, 500);
            builder.setColor(Color.rgb(66, 182, 99));
        } else if (level.startsWith("2")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.YELLOW, 3000, 500);
            builder.setColor(Color.rgb(254, 100, 46));
        } else if (level.startsWith("3")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.rgb(255, 165, 0), 3000, 500);
            builder.setColor(Color.rgb(255, 34, 19));
        } else if (level.startsWith("4")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.RED, 3000, 500);
            builder.setColor(Color.rgb(255, 34, 19));
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLights(Color.CYAN, 3000, 500);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(title);
        builder.setStyle(new BigTextStyle().bigText(body));
        builder.setContentText(body);
        // The NOTIFICATION_ALERT intent is broadcast only while the app is not in the background.
        // In the background it is not sent, and the alarm below is scheduled instead.
        if (level.startsWith("4")) {
            final Intent intent = new Intent();
            intent.setAction("es.zenmefen.androidiplace.NOTIFICATION_ALERT");
            intent.putExtra("id", id);
            intent.putExtra("t", title);
            intent.putExtra("msg", body);
            intent.putExtra("type", level);
            intent.putExtra("l", level);
            intent.putExtra("date", date);
            intent.putExtra("uuid", uuid);
            intent.putExtra("s", alerta);
            if (Foreground.getInstance().isBackground()) {
                Intent myIntent = new Intent(this, AlarmReceiver.class);
                // Cancel and set both use request code 3333 with the same target. This removes any
                // earlier AlarmReceiver alarm before a new one starts now and repeats every 60000
                // ms.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 3333, myIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), TimeUnit.MINUTES.toMillis(1), PendingIntent.getBroadcast(this, 3333, myIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else
                sendBroadcast(intent);
        }
        // The sound, the vibration (wait 0, on 100, off 200, on 300 ms) and the lights set on the
        // builder take effect before Android O. From O on, the channel settings govern them.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[]{0, 100, 200, 300});
        builder.setContentIntent(p);
        builder.setAutoCancel(true);
        builder.setTicker("iPlace: " + title + " - " + body);
        // Posting with an id already shown replaces that notification instead of adding another.
        if (notificationManager != null) notificationManager.notify(id, builder.build());
    }

}
