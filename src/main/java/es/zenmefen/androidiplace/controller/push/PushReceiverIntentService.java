/*
 * Processes push payloads handed over by intent in one of two encodings, chosen by the
 * PushDataType extra: a nested Bundle or a JSON string. Both paths lead to one of three actions.
 * Type "1" is an element update, which is logged and handed to a single background writer. Type
 * "2" is a stored notification, which may also post a system notification or schedule a repeating
 * alert. Anything else becomes a generic message notification. handleBundlePush and handleJsonPush
 * pull the fields; handleDomoticUpdate, refreshDomotics and handleDefaultNotification write
 * through DAOIplace and broadcast DOMOTIC_UPDATE or NOTIFICATION_UPDATE.
 */
package es.zenmefen.androidiplace.controller.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.util.Log;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.LoginActivity;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Foreground;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushReceiverIntentService handles incoming push data.
 *
 * Parameters are packaged within the extra bundle of the service intent.
 * Parameter PushDataTypeKey describes how the list of extra parameters are to be retrieved.
 */
public class PushReceiverIntentService extends IntentService {
    private static final String TAG = "PushReceiverIntentSvce";

    /**
     * Extra key whose value must equal PushDataType_JSON or PushDataType_BUNDLE. Any other value,
     * or no such extra, makes onHandleIntent do nothing.
     */
    public static final String PushDataTypeKey   = "PushDataType";
    public static final String PushDataType_JSON = "json";
    public static final String PushDataType_BUNDLE     = "bundle";
    /**
     * Extra key that holds the JSON text in the json encoding. The bundle encoding reads its
     * nested Bundle under the literal "data", which is the same string.
     */
    public static final String DataKey           = "data";


    /**
     * IntentService needs a worker thread name; intents are handled one at a time on that thread,
     * off the main thread.
     */
    public PushReceiverIntentService() {
        super("PushReceiverIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String pushType_str;
        String data_str;
        Bundle extras;
        if(intent.hasExtra(PushDataTypeKey)) {
            pushType_str = intent.getStringExtra(PushDataTypeKey);
            switch (pushType_str) {
                case PushDataType_BUNDLE:
                    extras = intent.getExtras();
                    Bundle pushDataExtras = extras.getBundle("data");
                    handleBundlePush(pushDataExtras);

                    break;
                case PushDataType_JSON:
                    data_str = intent.getStringExtra(DataKey);
                    try {
                        // Three JSON shapes are accepted. If msg.gadgets is an array, each element
                        // is handled in order. If it is a single object, that object is handled.
                        // With no msg key, the whole object is handled. A msg without gadgets, or
                        // malformed text, raises JSONException, which is logged and ends this
                        // push; a gadgets value of any other kind is ignored.
                        JSONObject dataJSONObject = new JSONObject(data_str);
                        Log.d("onHandleIntent ", ", PushDataType_JSON: " + dataJSONObject.toString());
                        if (dataJSONObject.has("msg")) {
                            Object aObj = dataJSONObject.getJSONObject("msg").get("gadgets");
                            if (aObj instanceof JSONArray) {
                                // msg: {gadgets:[{}, {}, ...], ...}
                                JSONArray gadgetsJsonArray = dataJSONObject.getJSONObject("msg").getJSONArray("gadgets");
                                for (int i = 0; i < gadgetsJsonArray.length(); i++) {
                                    handleJsonPush(gadgetsJsonArray.getJSONObject(i));
                                }
                            } else if (aObj instanceof JSONObject) {
                                // msg: {gadgets:{}, ...}
                                handleJsonPush(dataJSONObject.getJSONObject("msg").getJSONObject("gadgets"));
                            }
                        } else {
                            handleJsonPush(dataJSONObject);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }

                    break;

                default:
                    // unsupported type
                    break;
            }
        }
    }

    /**
     * Handles a push delivered as a bundle: "1" updates an element, "2" is a notification.
     */
    private void handleBundlePush(Bundle bundle) {
        // A push without "type" takes the default branch.
        if (!bundle.isEmpty()) {
            // uuid may be null here. Besides a missing type, any value other than "1" or "2" also
            // reaches the default branch.
            String uuid = bundle.getString("uuid");
            String type = bundle.getString("type", "");
            switch (type){
                case "1":
                    if(DAOIplace.existPlace(uuid)){
                        final String idGadget = bundle.getString("id");
                        // Missing keys become empty strings. handleDomoticUpdate then skips the
                        // UpdateLog row, and refreshDomotics skips the value or status write.
                        String date = bundle.containsKey("da") ? bundle.getString("da") : "";
                        String value = bundle.containsKey("v") ? bundle.getString("v") : "";
                        String status = bundle.containsKey("status") ? bundle.getString("status") : "";
                        String lastStatusChange = bundle.containsKey("lastStatusChange") ? bundle.getString("lastStatusChange") : "";
                        handleDomoticUpdate(uuid, idGadget, value, date, status, lastStatusChange);
                    }
                    break;
                case "2":
                    if(DAOIplace.existPlace(uuid)){
                        Log.d(TAG, bundle.toString());
                        // The id comes from "i", or else is one past
                        // DAOIplace.getMaxNotificationLog(uuid), so 12 gives 13. A non-numeric "i"
                        // throws NumberFormatException.
                        int notificationID = Integer.valueOf(bundle.getString("i", String.valueOf(DAOIplace.getMaxNotificationLog(uuid) + 1)));
                        String title = bundle.getString("t");
                        String body = bundle.getString("msg");
                        String level = bundle.getString("l");
                        String date = bundle.getString("d");
                        String alert = bundle.getString("s");
                        String screenShot = null;
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            // The screenshot is kept only on KitKat or later, and only when
                            // present, non-null, and neither the text "null" nor empty.
                            if (bundle.containsKey("screenShots") && bundle.getString("screenShots") != null && !Objects.equals(bundle.getString("screenShots"), "null") && !Objects.equals(bundle.getString("screenShots"), ""))
                                screenShot = bundle.getString("screenShots");
                        }
                        handleDefaultNotification(notificationID, uuid, title, body, level, date, alert, screenShot);
                    }

                    break;

                default:
                    // message is null when the key is absent; the notification is still posted,
                    // with that text.
                    final String message = bundle.getString("message");
                    sendNotification(message);



            }
        }
    }


    /**
     * Handles a push delivered as JSON, either wrapped in "data" or as a bare element update.
     */

    private void handleJsonPush(JSONObject aPushData) throws JSONException {
        // Null input returns at once.
        if (aPushData == null) {
            return;
        }
        // An object with a "data" member is a typed message. Without that member, the object
        // itself is treated as one element update for the logged-in place.
        if (aPushData.has("data")){
            JSONObject jSdata = aPushData.getJSONObject("data");
            Log.d(TAG, "data: " + jSdata.toString());
            // Without a uuid inside data, nothing happens. Once uuid is present, type is required,
            // and getString throws JSONException when it is absent.
            if(jSdata.has("uuid")){
                String uuid = jSdata.getString("uuid");
                String type = jSdata.getString("type");
                switch (type){
                    case "1":
                        if(DAOIplace.existPlace(uuid)){
                            final String idGadget = jSdata.getString("id");
                            // The optional fields default to empty strings, while "id" must exist.
                            String date = jSdata.has("da") ? jSdata.getString("da") : "";
                            String value = jSdata.has("v") ? jSdata.getString("v") : "";
                            String status = jSdata.has("status") ?  jSdata.getString("status") : "";
                            String lastStatusChange = jSdata.has("lastStatusChange") ? jSdata.getString("lastStatusChange") : "";
                            handleDomoticUpdate(uuid, idGadget, value, date, status, lastStatusChange);

                        }
                        break;
                    case "2":
                        if(DAOIplace.existPlace(uuid)) {
                            // Same id rule as the bundle path. Keys t, msg, l, d and s are all
                            // required here, so a missing one throws JSONException and produces
                            // neither a notification nor a row.
                            int notificationID = jSdata.has("i") ? Integer.valueOf(jSdata.getString("i")) : Integer.valueOf(String.valueOf(DAOIplace.getMaxNotificationLog(uuid) + 1));
                            String title = jSdata.getString("t");
                            String body = jSdata.getString("msg");
                            String level = jSdata.getString("l");
                            String date = jSdata.getString("d");
                            String alert = jSdata.getString("s");
                            String screenShot = null;
                            // Unlike the bundle path, there is no KitKat check and only an empty
                            // value is excluded. A JSON null is read as the text "null" and stored
                            // as such.
                            if (jSdata.has("screenShots")) {
                                if(!jSdata.getString("screenShots").isEmpty())
                                    screenShot = jSdata.getString("screenShots");
                            }
                            handleDefaultNotification(notificationID, uuid, title, body, level, date, alert, screenShot);
                        }
                        break;
                    default:
                        // A generic message is posted only when data carries "message"; otherwise
                        // the push is dropped.
                        if (jSdata.has("message"))
                            sendNotification(jSdata.getString("message"));
                }
            }

        } else if (DAOIplace.existPlace(Api.loggedServerUUID())){
            // This bare element update runs only when the logged-in place exists. "id" and "da"
            // are required, and the value is read from "val" rather than from "v" as in the typed
            // path.
            final String idGadget = aPushData.getString("id");
            String value = aPushData.has("val") ? aPushData.getString("val") : "";
            String date = aPushData.getString("da");
            String status = aPushData.has("status") ? aPushData.getString("status") : "";
            String lastStatusChange = aPushData.has("lastStatusChange") ? aPushData.getString("lastStatusChange") : "";
            handleDomoticUpdate(Api.loggedServerUUID(), idGadget, value, date, status, lastStatusChange);
            // After each bare update, WebSocketListenerService.startListeningUrl is called with a
            // ws address built from Api.fasttestServerUrl() plus "/wspush".
            String wsPushUrl = "ws://" + Api.fasttestServerUrl() + "/wspush";
            WebSocketListenerService.startListeningUrl(wsPushUrl);
        }
    }


    /**
     * Put the message into a notification and post it.
     *
     * @param message message string to place in the notification.
     */
    private void sendNotification(final String message) {
        final Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front by closing the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later, channel "1" must exist before notify. It shares its id with the channel
        // built in the other sendNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "1";
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelID, "Channel 1", importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id 0 means each new generic message replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * The UpdateLog history row is written only when both value and date are non-empty, so a "v"
     * of "21" with no "da" logs nothing. refreshDomotics runs either way, so a status-only push
     * still updates the status.
     */
    private void handleDomoticUpdate(String uuid ,String idGadget, String value, String dateUpdate, String status, String lastStatusChange) {
        final ContentValues cv = new ContentValues();
        cv.put("uuid_fk", uuid);
        cv.put("idElement", idGadget);
        if (!value.isEmpty() && !dateUpdate.isEmpty()) {
            cv.put("valor", value);
            cv.put("date", dateUpdate);
            DAOIplace.insertTable("UpdateLog", cv);
        }
        refreshDomotics(uuid, idGadget, value, dateUpdate, status, lastStatusChange);
    }

    private static SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * One thread is shared by every instance of the service. Tasks run strictly in submission
     * order, so later values for an element overwrite earlier ones in arrival order.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * The work runs on one writer thread, in the order the pushes arrive, that onHandleIntent
     * does not wait for.
     */
    public void refreshDomotics(String uuid, final String idElement, final String value, final String dateUpdate, final String status, final String lastStatusChange) {
        writer.execute(new Runnable() {
            public void run() {
                // Value and status are handled independently: an empty value still lets a status
                // change through. Each DAOIplace write that returns true sends its own
                // DOMOTIC_UPDATE, carrying only the fields it changed.
                if (value == null || value.isEmpty()) {
                    Log.d(TAG, "Element: " + idElement + " has value null or empty");
                } else {
                    if (DAOIplace.setValue(idElement, value, uuid, dateUpdate)) {
                        Log.i("PUSH ", "Avisando a domoupdater recibido uuid= " + uuid + " con id= " + idElement + " valor= " + value);
                        final Intent intent = new Intent("es.zenmefen.androidiplace.DOMOTIC_UPDATE");
                        intent.putExtra("id", idElement);
                        intent.putExtra("v", value);
                        intent.putExtra("uuid", uuid);
                        sendBroadcast(intent);
                    }
                }
                // The text "null" counts as a missing status. Integer.valueOf throws
                // NumberFormatException on non-numeric text, which ends this task on the writer
                // thread after any value write above.
                if (status != null && !status.isEmpty() && !status.equals("null")) {
                    if (DAOIplace.setStatus(uuid, idElement, Integer.valueOf(status), lastStatusChange)) {
                        Log.i("PUSH ", "Avisando a domoupdater recibido uuid= " + uuid + " con id= " + idElement + " status= " + status);
                        final Intent intent = new Intent("es.zenmefen.androidiplace.DOMOTIC_UPDATE");
                        intent.putExtra("id", idElement);
                        intent.putExtra("status", status);
                        intent.putExtra("lastStatusChange", lastStatusChange);
                        intent.putExtra("uuid", uuid);
                        sendBroadcast(intent);
                    } else Log.d(TAG, "Element: " + idElement + " has status null or empty");
                }
            }
        });
    }

    /**
     * The system notification is posted first. Then the row is inserted as unread and visible, the
     * unread count is read for the launcher badge, and NOTIFICATION_UPDATE is broadcast, so the
     * badge and receivers see the new row. The row is stored even when sendNotification returns
     * early.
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
        Log.i("PUSH ", "Avisando a notificationsupdater");
        Context updateContext = IplaceApplication.getInstance().getApplicationContext();
        ShortcutBadger.applyCount(updateContext, DAOIplace.getAllNotReadnotifications());
        sendBroadcast(new Intent("es.zenmefen.androidiplace.NOTIFICATION_UPDATE"));
    }

    /**
     * Returns unless alerta equals "true" ignoring case; null counts as false. The first character
     * of level chooses the icon, light and accent colour. A level not starting with "1" to "4"
     * gets the launcher icon and a cyan light.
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
        if (level.startsWith("1")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.GREEN, 3000, 500);
            builder.setColor(Color.rgb(66,182, 99));
        } else if (level.startsWith("2")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.YELLOW, 3000, 500);
            builder.setColor(Color.rgb(254, 100, 46));
        } else if (level.startsWith("3")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.rgb(255,165,0), 3000, 500);
            builder.setColor(Color.rgb(255,34,19));
        } else if (level.startsWith("4")) {
            builder.setSmallIcon(R.drawable.ic_bell);
            builder.setLights(Color.RED, 3000, 500);
            builder.setColor(Color.rgb(255,34,19));
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLights(Color.CYAN, 3000, 500);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(title);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setContentText(body);
        // For level "4", the NOTIFICATION_ALERT intent is broadcast at once unless isBackground()
        // is true. In the background, a wake-up alarm starts 10000 ms from now and repeats every
        // 60000 ms, delivering this same intent as a broadcast.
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
                AlarmManager alarmManager = (AlarmManager) IplaceApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // Request code 10001 with FLAG_UPDATE_CURRENT reuses one pending intent for
                    // this action and refreshes its extras. setRepeating with that same pending
                    // intent replaces the earlier alarm, so only one such alert repeats at a time.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, TimeUnit.MINUTES.toMillis(1), PendingIntent.getBroadcast(IplaceApplication.getInstance(), 10001, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            } else
                sendBroadcast(intent);
        }
        // The sound, vibration and lights set on the builder apply before Android O; from O on,
        // the channel settings decide them.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[]{0, 100, 200, 300});
        builder.setContentIntent(p);
        builder.setAutoCancel(true);
        builder.setTicker("iPlace: " + title + " - " + body);
        // Posting with an id already shown replaces that notification.
        if (notificationManager != null) notificationManager.notify(id, builder.build());
    }

}
