/*
 * Turns NOTIFICATION_ALERT broadcasts into system notifications built from the intent extras: "t"
 * gives the title, "msg" the text and "id" the notification id. Each notification uses a bundled
 * sound when it resolves, or the default notification sound otherwise. It has a red light, a short
 * vibration, and opens LoginActivity when tapped.
 */
package es.zenmefen.androidiplace.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.zenmefen.androidiplace.R;

public class LocalNotificationReceiver extends BroadcastReceiver {


    private static final String TAG = "LocalNotificationReceiv";

    @Override
    public void onReceive(Context context, Intent intent) {


        // Intents with no action or any other action are ignored.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "es.zenmefen.androidiplace.NOTIFICATION_ALERT":
                    receiveNotificationAlert(context, intent);
                    break;
            }
        }

    }


    /**
     * Does nothing when the intent has no extras; a missing "id" gives 0, and missing strings give
     * null title or text.
     */
    private void receiveNotificationAlert(Context context, Intent intent) {

    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);


    Bundle notification_bundle = intent.getExtras();
        if (notification_bundle!=null){


            int id = notification_bundle.getInt("id");
            String t = notification_bundle.getString("t");
            String msg = notification_bundle.getString("msg");
            String l = notification_bundle.getString("l");
            String d = notification_bundle.getString("date");
            String uuid = notification_bundle.getString("uuid");
            String s = notification_bundle.getString("s");


            mBuilder.setSmallIcon(R.drawable.ic_bell);
            mBuilder.setLights(Color.RED, 3000, 500); //Led rojo encendido 3000ms seguidos de 500ms de apagado del led
            mBuilder.setColor(Color.rgb(255,34,19));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(IplaceApplication.getInstance().getResources(), R.drawable.ic_launcher));

            // Points at the raw resource inside this package; if no Ringtone can be made from it,
            // the default notification sound is used instead.
            Uri uriSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.onoff);
            Ringtone ringtone = RingtoneManager.getRingtone(context, uriSound);
            if(ringtone == null) {
                uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            mBuilder.setSound(uriSound);

            // Pattern starts with a 0 ms wait, vibrates 100 ms, pauses 200 ms and vibrates 300 ms.
            mBuilder.setVibrate(new long[]{0, 100, 200, 300});

            Intent resultIntent = new Intent(context, LoginActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all alerts share one PendingIntent,
            // updated on each call.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);


            mBuilder.setContentIntent(resultPendingIntent);
            // Tapping removes the notification.
            mBuilder.setAutoCancel(true);

            mBuilder.setContentTitle(t);
            // The big-text style shows the whole message when expanded; setContentText gives the
            // collapsed line.
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(msg);
            mBuilder.setStyle(bigStyle);
            mBuilder.setContentText(msg);

            mBuilder.setTicker("Alert: " + t + " - " + msg);


            // Builds the notification and issues it.
            if (mNotificationManager != null) {
                // A later alert with the same id replaces the one already shown.
                mNotificationManager.notify(id, mBuilder.build());
            } else
                Log.e(TAG, "mNotificationManager null");

        }
    }

}
