/*
 * Processes push payloads that are queued as JobIntentService work. onHandleWork reads the
 * PushDataType extra and sends either a Bundle or a JSON string to handleBundlePush or
 * handleJsonPush; a JSON string may wrap one or many gadgets under "msg". Type "1" is a domotic
 * update: handleDomoticUpdate logs it to UpdateLog, then refreshDomotics applies value and status
 * through DAOIplace on a shared writer thread and broadcasts DOMOTIC_UPDATE. Type "2" is stored as
 * a notification, shown, counted on the launcher badge and announced with NOTIFICATION_UPDATE.
 * Level-4 notifications also send NOTIFICATION_ALERT, either at once or as a repeating alarm while
 * the app is in the background.
 */
package es.zenmefen.androidiplace.util;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.LoginActivity;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.controller.push.WebSocketListenerService;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJobService extends JobIntentService {

    /**
     * JobIntentService expects the same job id on every enqueue for this service class, so all
     * callers go through enqueueWork below.
     */
    static final int JOB_ID = 1000;

    public NotificationJobService(){

    }

    /**
     * The intent must carry a PushDataType extra, and a matching data extra, or onHandleWork drops
     * it.
     */
    public static void enqueueWork(Context context, Intent work){
        enqueueWork(context, NotificationJobService.class, JOB_ID, work);
    }

    /**
     * PushDataTypeKey says how the DataKey extra is read: "bundle" means a nested Bundle and
     * "json" means a JSON string.
     */
    public static final String PushDataTypeKey = "PushDataType";
    public static final String DataKey = "data";
    public static final String PushDataType_BUNDLE = "bundle";
    public static final String PushDataType_JSON = "json";

    private static final String TAG = "PushReceiverIntentSvce";
    /**
     * Gives the "received" column of each logged notification, in the form year-month-day
     * hour:minute:second on a 24-hour clock.
     */
    private static SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Work without a type extra is ignored, and a type other than bundle or json matches no
        // case, so nothing happens.
        if (!intent.hasExtra(PushDataTypeKey))
            return;

        String dataType = intent.getStringExtra(PushDataTypeKey);
        switch (dataType) {
            case PushDataType_BUNDLE:
                handleBundlePush(intent.getExtras().getBundle(DataKey));
                break;
            case PushDataType_JSON:
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra(DataKey));
                    Log.d("onHandleIntent ", ", PushDataType_JSON: " + data.toString());
                    // A payload with "msg" carries its gadgets there, either as an array whose
                    // elements are handled in order or as a single object; any other kind of value
                    // is ignored. Without "msg", the whole object is handled as one push.
                    if (data.has("msg")) {
                        Object aObj = data.getJSONObject("msg").get("gadgets");
                        if (aObj instanceof JSONArray) {
                            JSONArray jsonArray = data.getJSONObject("msg").getJSONArray("gadgets");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                handleJsonPush(jsonArray.getJSONObject(i));
                            }
                        } else if (aObj instanceof JSONObject) {
                            handleJsonPush(data.getJSONObject("msg").getJSONObject("gadgets"));
                        }
                    } else {
                        handleJsonPush(data);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                break;
        }
    }

    private void handleBundlePush(Bundle bundle) {

        // Empty bundles are skipped.
        if (bundle.isEmpty())
            return;
        String uuid = bundle.getString("uuid");
        // A missing type defaults to "" and falls to the default branch, which posts the "message"
        // text as a plain notification.
        switch (bundle.getString("type", "")) {
            case "1"://domotizadores
                // Pushes for places not stored locally are dropped. Absent optional keys stay "",
                // which makes handleDomoticUpdate skip the log row and refreshDomotics skip the
                // matching write.
                if (DAOIplace.existPlace(uuid)) {
                    String id = bundle.getString("id");
                    String da = "";
                    if (bundle.containsKey("da"))
                        da = bundle.getString("da");
                    String v = "";
                    if (bundle.containsKey("v"))
                        v = bundle.getString("v");
                    String status = "";
                    if (bundle.containsKey("status"))
                        status = bundle.getString("status");
                    String lastStatusChange = "";
                    if (bundle.containsKey(("lastStatusChange")))
                        lastStatusChange = bundle.getString("lastStatusChange");
                    handleDomoticUpdate(uuid, id, v, da, status, lastStatusChange);
                }
                break;
            case "2"://notificaciones
                // The id comes from "i", or else is one more than the highest logged notification
                // id for the place; for example, a maximum of 7 gives 8. Screenshots are passed
                // only when the string is non-empty, and null otherwise.
                if (DAOIplace.existPlace(uuid))
                    handleDefaultNotification(Integer.valueOf(bundle.getString("i", String.valueOf(DAOIplace.getMaxNotificationLog(uuid) + 1))),
                            uuid,
                            bundle.getString("t"),
                            bundle.getString("msg"),
                            bundle.getString("l"),
                            bundle.getString("d"),
                            bundle.getString("s"),
                            (bundle.containsKey("screenShots") && bundle.getString("screenShots") != null && !bundle.getString("screenShots").isEmpty()) ? bundle.getString("screenShots") : null);
                break;
            default:
                sendNotification(bundle.getString("message"));
                break;
        }
    }

    /**
     * Accepts two shapes: a wrapper "data" object carrying uuid and type, or a bare gadget update
     * with "id" and "da" plus optional "val", "status" and "lastStatusChange".
     */
    private void handleJsonPush(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }

        if (json.has("data")) {
            JSONObject data = json.getJSONObject("data");
            Log.d(TAG, "data: " + data.toString());
            // A "data" object without uuid is ignored. Because getString throws JSONException when
            // a key is absent, "type", and in the typed branches their required fields, must be
            // present or the push ends in onHandleWork's catch.
            if (data.has("uuid")) {
                String uuid = data.getString("uuid");
                switch (data.getString("type")) {
                    case "1"://domotizadores
                        if (DAOIplace.existPlace(uuid)) {
                            String id = data.getString("id");
                            String da = "";
                            if (data.has("da"))
                                da = data.getString("da");
                            String v = "";
                            if (data.has("v"))
                                v = data.getString("v");
                            String status = "";
                            if (data.has("status"))
                                status = data.getString("status");
                            String lastStatusChange = "";
                            if (data.has("lastStatusChange"))
                                lastStatusChange = data.getString("lastStatusChange");
                            handleDomoticUpdate(uuid, id, v, da, status, lastStatusChange);
                        }
                        break;
                    case "2"://notificaciones
                        if (DAOIplace.existPlace(uuid)) {
                            // The notification id falls back the same way as in the bundle path:
                            // one more than the highest logged id for the place.
                            handleDefaultNotification(data.has("i") ? Integer.valueOf(data.getString("i")) : Integer.valueOf(DAOIplace.getMaxNotificationLog(uuid) + 1),
                                    uuid,
                                    data.getString("t"),
                                    data.getString("msg"),
                                    data.getString("l"),
                                    data.getString("d"),
                                    data.getString("s"),
                                    (data.has("screenShots") && !data.getString("screenShots").isEmpty()) ? data.getString("screenShots") : null);
                        }
                        break;
                    default:
                        // Unlike the bundle path, an unknown type posts nothing when "message" is
                        // absent.
                        if (data.has("message"))
                            sendNotification(data.getString("message"));
                        break;
                }
            }
        } else {
            // A bare update applies to the logged-in server's place. "val" becomes the value and
            // "da" is passed as its date, matching handleDomoticUpdate's parameter order. After
            // the update, listening restarts on the fast-test server's /wspush socket.
            if (DAOIplace.existPlace(Api.loggedServerUUID())) {
                String id = json.getString("id");
                String v = "";
                if (json.has("val"))
                    v = json.getString("val");
                String da = json.getString("da");
                String status = "";
                if (json.has("status"))
                    status = json.getString("status");
                String lastStatusChange = "";
                if (json.has(("lastStatusChange")))
                    lastStatusChange = json.getString("lastStatusChange");
                handleDomoticUpdate(Api.loggedServerUUID(), id, v, da, status, lastStatusChange);
                WebSocketListenerService.startListeningUrl("ws://" + Api.fasttestServerUrl() + "/wspush");
            }
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        // FLAG_ONE_SHOT lets the tap intent be used only once, and CLEAR_TOP brings back an
        // existing MainActivity instead of stacking another.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("GCM Message")
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification is not shown unless its channel exists, so channel
        // "1" is registered before notify; the other sendNotification registers the same id under
        // another name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", "Channel 1", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Id 0 is fixed, so each plain message replaces the one before it.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * The UpdateLog row is written only when both value and date are non-empty, while
     * refreshDomotics runs either way so a status-only push still applies its status.
     */
    private void handleDomoticUpdate(String uuid, String idElement, String value, String date, String status, String lastStatusChange) {

        ContentValues updateValues = new ContentValues();
        updateValues.put("uuid_fk", uuid);
        updateValues.put("idElement", idElement);

        if (!value.isEmpty() && !date.isEmpty()) {
            updateValues.put("valor", value);
            updateValues.put("date", date);
            DAOIplace.insertTable("UpdateLog", updateValues);
        }
        refreshDomotics(uuid, idElement, value, date, status, lastStatusChange);
    }

    /**
     * Static, so one thread serves every instance of this service and keeps running after
     * onHandleWork returns; the job can finish before its writes do.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public void refreshDomotics(final String uuid, final String idElement, final String value, final String date, final String status, final String lastStatusChange) {
        // Runs the database writes off the job thread, on one writer thread in the order the
        // pushes arrive. Value and status are applied independently and each sends its own
        // DOMOTIC_UPDATE broadcast.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (value!=null && !value.isEmpty()) {
                    // The broadcast goes out only when DAOIplace.setValue returns true.
                    if (DAOIplace.setValue(idElement, value, uuid, date)) {
                        Log.i("PUSH ", "Avisando a domoupdater recibido uuid= " + uuid + " con id= " + idElement + " valor= " + value);
                        Intent aIntnt = new Intent("es.zenmefen.androidiplace.DOMOTIC_UPDATE");
                        aIntnt.putExtra("id", idElement);
                        aIntnt.putExtra("v", value);
                        aIntnt.putExtra("uuid", uuid);
                        sendBroadcast(aIntnt);
                    }
                } else {
                    Log.d(TAG, "Element: " + idElement + " has value null or empty");
                }
                // The literal text "null" counts as no status. Otherwise status must be an integer
                // string, because Integer.valueOf throws NumberFormatException on this writer
                // thread.
                if (status!=null && !status.isEmpty() && !status.equals("null")) {
                    if (DAOIplace.setStatus(uuid, idElement, Integer.valueOf(status), lastStatusChange)) {
                        Log.i("PUSH ", "Avisando a domoupdater recibido uuid= " + uuid + " con id= " + idElement + " status= " + status);
                        Intent aIntnt = new Intent("es.zenmefen.androidiplace.DOMOTIC_UPDATE");
                        aIntnt.putExtra("id", idElement);
                        aIntnt.putExtra("status", status);
                        aIntnt.putExtra("lastStatusChange", lastStatusChange);
                        aIntnt.putExtra("uuid", uuid);
                        sendBroadcast(aIntnt);
                    } else {
                        Log.d(TAG, "Element: " + idElement + " has status null or empty");
                    }
                }
            }
        });
    }

    /**
     * Shows the notification first, then logs it as unread and visible for the current user. The
     * insert must come before getAllNotReadnotifications so the badge count includes this
     * notification; listeners are told afterwards through NOTIFICATION_UPDATE.
     */
    private void handleDefaultNotification(int id, String uuid, String title, String desc, String level, String send_date, String shouldSound, String screenShots) {
        sendNotification(id, uuid, title, desc, level, send_date, shouldSound);

        ContentValues aSetValues = new ContentValues();
        aSetValues.put("idNotification", id);
        aSetValues.put("title", title);
        aSetValues.put("description", desc);
        aSetValues.put("received", df2.format(new Date()));
        aSetValues.put("level", level);
        // The column name is given with its double quotes, so the insert uses a quoted identifier.
        aSetValues.put("\"read\"", false);
        aSetValues.put("visible", true);//la añadiremos como visible
        aSetValues.put("uuid_fk", uuid);
        aSetValues.put("idUser_fk", Api.loggedServerID());
        aSetValues.put("screenShots", screenShots);
        DAOIplace.insertNotificationLog(aSetValues);

        Log.i("PUSH ", "Avisando a notificationsupdater");
        ShortcutBadger.applyCount(IplaceApplication.getInstance().getApplicationContext(), DAOIplace.getAllNotReadnotifications());
        Intent aIntnt = new Intent("es.zenmefen.androidiplace.NOTIFICATION_UPDATE");
        sendBroadcast(aIntnt);
    }

    private void sendNotification(int id, String uuid, String title, String desc, String level, String send_date, String shouldSound) {
        // Boolean(String) is true only for "true" in any letter case, so values like "false", "1"
        // or null skip everything here, including the level-4 alert.
        if (new Boolean(shouldSound)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("1", "Canal 1", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setDescription(desc);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Tapping opens LoginActivity; request code 0 and flags 0 reuse any matching pending
            // intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, LoginActivity.class), 0);

            NotificationCompat.Builder aBuilder = new NotificationCompat.Builder(this, "1");
            // Only the first character of the level is checked, so "21" counts as level 2. Each
            // prefix from 1 to 4 gets the bell icon, an LED colour (3000 ms on, 500 ms off) and an
            // accent colour; any other level gets the launcher icon and a cyan light with no
            // accent.
            if (level.startsWith("1")) {
                aBuilder.setSmallIcon(R.drawable.ic_bell);
                aBuilder.setLights(Color.GREEN, 3000, 500);
                aBuilder.setColor(Color.rgb(66, 182, 99));
            } else if (level.startsWith("2")) {
                aBuilder.setSmallIcon(R.drawable.ic_bell);
                aBuilder.setLights(Color.YELLOW, 3000, 500);
                aBuilder.setColor(Color.rgb(254, 100, 46));
            } else if (level.startsWith("3")) {
                aBuilder.setSmallIcon(R.drawable.ic_bell);
                aBuilder.setLights(Color.rgb(255, 165, 0), 3000, 500);
                aBuilder.setColor(Color.rgb(255, 34, 19));
            } else if (level.startsWith("4")) {
                aBuilder.setSmallIcon(R.drawable.ic_bell);
                aBuilder.setLights(Color.RED, 3000, 500);
                aBuilder.setColor(Color.rgb(255, 34, 19));
            } else{
                aBuilder.setSmallIcon(R.drawable.ic_launcher);
                aBuilder.setLights(Color.CYAN, 3000, 500);
            }
            aBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.ic_launcher));
            aBuilder.setContentTitle(title);
            aBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc));
            aBuilder.setContentText(desc);
            // Uses request code 10001 with FLAG_UPDATE_CURRENT, so a newer alert updates the
            // extras of the same pending broadcast and re-arms the one alarm instead of adding
            // another. In the background the alarm first fires 10 s from now and then every 60,000
            // ms; in the foreground the alert is broadcast once, immediately.
            if (level.startsWith("4")) {
                //Si la notificación es de emergencia emitiremos un intent solicitando su envio vía alarma
                Intent aIntnt = new Intent();
                aIntnt.setAction("es.zenmefen.androidiplace.NOTIFICATION_ALERT");

                aIntnt.putExtra("id", id);
                aIntnt.putExtra("t", title);
                aIntnt.putExtra("msg", desc);
                aIntnt.putExtra("type", level);
                aIntnt.putExtra("l", level);
                aIntnt.putExtra("date", send_date);
                aIntnt.putExtra("uuid", uuid);
                aIntnt.putExtra("s", shouldSound);
                if (Foreground.getInstance().isBackground()) {
                    AlarmManager am = (AlarmManager) IplaceApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                    if (null != am) {
                        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, TimeUnit.MINUTES.toMillis(1L),
                                PendingIntent.getBroadcast(IplaceApplication.getInstance(), 10001, aIntnt, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                } else {
                    sendBroadcast(aIntnt);
                }
            }
            aBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
            aBuilder.setVibrate(new long[]{0, 100, 200, 300});

            aBuilder.setContentIntent(contentIntent);
            aBuilder.setAutoCancel(true);
            aBuilder.setTicker("iPlace: " + title + " - " + desc);
            // Notifications are posted under their own id, so a push that reuses an id replaces
            // the earlier notification.
            if (notificationManager != null)
                notificationManager.notify(id,
                        aBuilder.build());
        }
    }
}
