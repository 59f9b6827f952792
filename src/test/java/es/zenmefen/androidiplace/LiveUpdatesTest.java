/*
 * Drives the app's push path under Robolectric and checks what it leaves behind. A server change
 * or notification, or a hand-built JSON or bundle message, reaches PushReceiverIntentService or
 * MyFirebaseMessagingService through runService. The tests then read the results from SQLite, the
 * app's broadcasts, the shadow NotificationManager and AlarmManager, and the fake server's call
 * log. Before it repeats the server action, nextPush drains any service intent already queued, so
 * the intent it returns comes from that action. toBackground idles the main looper past the pause
 * so the app's delayed background switch has run before the caller goes on.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.controller.push.MyFirebaseMessagingService;
import es.zenmefen.androidiplace.controller.push.MyInstanceIDListenerService;
import es.zenmefen.androidiplace.controller.push.PushReceiverIntentService;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live updates over /wspush, push messages, foreground/background, and the push rules. */
public class LiveUpdatesTest extends AppTest {

    /**
     * Robolectric's application for the current test; each shadowOf(app) lookup below reads the
     * services started and the broadcasts sent on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverChangesAndNotificationsArriveOverTheWebsocket() throws Exception {
        // the screen turns: the main screen made again listens for notifications once
        MainActivity main = (MainActivity) Host.rotate(loginToMain());
        // Host.rotate recreates the activity, and exactly one NotificationBroadCastReceiver must
        // stay registered; a count of 2 would mean the destroyed instance kept its receiver.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof MainActivity.NotificationBroadCastReceiver).count());
        // nextPush captures the intent the websocket path queued for PushReceiverIntentService,
        // and runService runs it so the value reaches the ElementGadget table.
        runService(nextPush(() -> server.setValue("201", "1")));
        Host.waitFor("the new value in SQLite", () -> "1".equals(query("SELECT value FROM ElementGadget WHERE idElement='201'")));
        Host.waitFor("DOMOTIC_UPDATE", () -> broadcast("es.zenmefen.androidiplace.DOMOTIC_UPDATE") != null);
        assertEquals("201", broadcast("es.zenmefen.androidiplace.DOMOTIC_UPDATE").getStringExtra("id"));

        // The alert intent is captured while the app is in the foreground but is run only after
        // toBackground, so the checks below see the background handling: a log row, a
        // NOTIFICATION_UPDATE broadcast and a repeating alarm.
        Intent alert = nextPush(() -> server.pushNotification("Humo", "Humo en la cocina", 4, null));
        toBackground(main);
        runService(alert);
        Host.waitFor("the notification in SQLite", () -> query("SELECT title FROM NotificationLog WHERE title='Humo'") != null);
        assertTrue(broadcast("es.zenmefen.androidiplace.NOTIFICATION_UPDATE") != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The reminder repeats every 60000 ms; sending its PendingIntent by hand and idling the
        // looper is what posts the "Alert:" notification checked next.
        assertEquals(60000, alarm.interval);
        alarm.operation.send();
        Host.idle();
        assertTrue(tickers().contains("Alert: Humo - Humo en la cocina"));
    }

    @Test
    public void pushMessageInTheBackgroundIsLoggedShownAndRingsTheAlarm() throws Exception {
        // Gives the shadow package manager a home launcher that also resolves the badge-count
        // action, for the BADGE_COUNT_UPDATE broadcast checked below.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        Activity login = Host.launch();
        addPlace(login, "Casa", address, "", USER, PASSWORD, true).finish();
        Host.resume(login);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        Host.click(login, R.id.login);
        toBackground(Host.nextActivity());
        List<DataSource> sounds = new ArrayList<>();
        // Records each MediaPlayer data source and reports a 5000 ms length, so sounds counts the
        // sounds the app tried to play; exactly one is expected once the alarm fires.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        // The extras follow the fields the assertions read back: uuid must be the logged-in
        // place's, i becomes idNotification 77, t and msg make the ticker "Intrusión - Puerta
        // abierta", and s is "true" so the alarm plays a sound.
        Intent push = new Intent(app, MyFirebaseMessagingService.class).putExtra("uuid", Api.loggedServerUUID())
                .putExtra("type", "2").putExtra("i", "77").putExtra("t", "Intrusión").putExtra("msg", "Puerta abierta")
                .putExtra("l", "4").putExtra("d", "2025-01-01 10:00:00").putExtra("s", "true").putExtra("screenShots", "");
        runService(push);
        assertEquals("Intrusión", query("SELECT title FROM NotificationLog WHERE idNotification=77"));
        assertTrue(tickers().stream().anyMatch(t -> t.endsWith(": Intrusión - Puerta abierta")));
        assertTrue(broadcast("es.zenmefen.androidiplace.NOTIFICATION_UPDATE") != null);
        // lastBroadcast is used because only the newest badge count matters; one stored unread
        // notification gives 1, and -1 would mean the extra was missing.
        assertEquals(1, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        alarm.operation.send();
        Host.idle();
        assertEquals(1, sounds.size());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // A token refresh reaches the app's listener.
        runService(new Intent(app, MyInstanceIDListenerService.class));
        // The listener's first log line under tag MyInstanceIDLS must end with the token
        // FirebaseInstanceId currently returns.
        assertTrue(ShadowLog.getLogsForTag("MyInstanceIDLS").get(0).msg.endsWith(FirebaseInstanceId.getInstance().getToken()));
        // Logging out cancels the repeating alarm.
        IplaceApplication.logoutSimple(app);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void backgroundStopsTheSocketAndForegroundReloads() throws Exception {
        MainActivity main = loginToMain();
        // Waiting for one websocket push first shows that the socket is open before the app goes
        // to the background.
        nextPush(() -> server.setValue("201", "1"));
        // A session token older than seven days is renewed when the app comes back.
        String oldToken = Api.token();
        // 8 * 24 * 3600 * 1000 ms is 691,200,000 ms, eight days back, one day past the renewal
        // age.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("dateLoggedServerToken", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        toBackground(main);
        Host.waitFor("updateBackgroundStatus 1", () -> called("updateBackgroundStatus", "status", "1"));
        // A change made while backgrounded: half a second later no service intent may be queued,
        // which shows the socket was stopped.
        server.setValue("201", "0");
        Thread.sleep(500);
        assertNull(pending());
        // Coming back must report status 0, reload with getAllData mode "d", queue the reload for
        // PushReceiverIntentService and replace the old token.
        Host.resume(main);
        Host.waitFor("updateBackgroundStatus 0", () -> called("updateBackgroundStatus", "status", "0"));
        Host.waitFor("getAllData d", () -> called("getAllData", "mode", "d"));
        Host.waitFor("the reload handed to PushReceiverIntentService", () -> pending() != null);
        Host.waitFor("a renewed token", () -> !oldToken.equals(Api.token()));
    }

    @Test
    public void websocketMessagesOfBothFormsAreStored() throws Exception {
        loginToMain();
        String uuid = Api.loggedServerUUID();
        // Two update shapes are sent: a msg.gadgets object with no uuid, and a data object with
        // uuid and type "1". Each must set its ElementGadget value and add one UpdateLog row,
        // which gives the count of "2" below.
        ws("{\"msg\":{\"gadgets\":{\"id\":\"301\",\"val\":\"0\",\"da\":\"2025-05-01 10:00:00\"}}}");
        ws(new JSONObject().put("data", new JSONObject().put("uuid", uuid).put("type", "1").put("id", "401")
                .put("v", "1").put("da", "2025-05-01 10:00:00")).toString());
        // Notification 90 is for this place with sound off, and 91 is for another uuid: 90 is
        // stored with its screenShots and 91 is dropped. The empty ticker list shows that neither
        // posted a system notification.
        ws(notification(uuid, "90", "2", "false"));
        ws(notification("otra-casa", "91", "2", "true"));
        Host.waitFor("both values", () -> "0".equals(query("SELECT value FROM ElementGadget WHERE idElement='301'"))
                && "1".equals(query("SELECT value FROM ElementGadget WHERE idElement='401'")));
        assertEquals("2", query("SELECT count(*) FROM UpdateLog WHERE idElement IN ('301','401')"));
        assertEquals("a.jpg", query("SELECT screenShots FROM NotificationLog WHERE idNotification=90"));
        assertNull(query("SELECT title FROM NotificationLog WHERE idNotification=91"));
        assertTrue(tickers().isEmpty());

        // a push without a type is a plain message, shown as it comes
        Bundle plain = new Bundle();
        plain.putString("message", "Hola");
        // PushDataType "bundle" carries a Bundle instead of a JSON string; with no type key, its
        // message value becomes the notification text.
        runService(new Intent(app, PushReceiverIntentService.class).putExtra("PushDataType", "bundle").putExtra("data", plain));
        Host.waitFor("the plain message", () -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> "Hola".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void levelFourAlertsAtOnceInTheForeground() throws Exception {
        loginToMain();
        // Levels 3 and 4 arrive in the foreground. Only 93 is broadcast as NOTIFICATION_ALERT and
        // shown with the "Alert:" ticker, no repeating alarm is scheduled, and 92 gets an ordinary
        // ticker.
        ws(notification(Api.loggedServerUUID(), "92", "3", "true"));
        ws(notification(Api.loggedServerUUID(), "93", "4", "true"));
        Host.waitFor("both notifications", () -> "2".equals(query("SELECT count(*) FROM NotificationLog WHERE idNotification IN (92,93)")));
        // Idles after both rows exist so that the broadcasts and notifications queued on the main
        // looper are delivered before the checks.
        Host.idle();
        assertEquals(93, broadcast("es.zenmefen.androidiplace.NOTIFICATION_ALERT").getIntExtra("id", 0));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(tickers().contains("Alert: Aviso 93 - Texto"));
        assertTrue(tickers().stream().anyMatch(t -> t.endsWith(": Aviso 92 - Texto")));
    }

    /** A message as WebSocketListenerService hands it to PushReceiverIntentService. */
    private void ws(String message) throws Exception {
        // PushDataType "json" marks the data extra as a JSON string, which the service parses.
        runService(new Intent(app, PushReceiverIntentService.class).putExtra("PushDataType", "json").putExtra("data", message));
    }

    /**
     * Builds a type "2" notification wrapped in data whose title is "Aviso " plus the id, so id 93
     * gives the ticker "Aviso 93 - Texto"; screenShots is always "a.jpg".
     */
    private static String notification(String uuid, String id, String level, String sound) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("uuid", uuid).put("type", "2").put("i", id).put("t", "Aviso " + id)
                .put("msg", "Texto").put("l", level).put("d", "2025-05-01 10:00:00").put("s", sound).put("screenShots", "a.jpg")).toString();
    }

    /** Repeats the server's action until the websocket hands a message to PushReceiverIntentService. */
    private Intent nextPush(Runnable serverSide) throws Exception {
        // Drains intents left by earlier pushes so the next one taken comes from serverSide.
        while (pending() != null) {
            shadowOf(app).getNextStartedService();
        }
        final Intent[] next = new Intent[1];
        // For up to 15 s, each server action is followed by up to 20 polls 50 ms apart, about one
        // second. The action is repeated only when no started service shows up in that time.
        long end = System.currentTimeMillis() + 15000;
        while (next[0] == null && System.currentTimeMillis() < end) {
            serverSide.run();
            for (int i = 0; i < 20 && (next[0] = shadowOf(app).getNextStartedService()) == null; i++) {
                Host.idle();
                Thread.sleep(50);
            }
        }
        assertEquals(PushReceiverIntentService.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private Intent pending() {
        // Peeking leaves the intent queued, unlike getNextStartedService, so the checks that call
        // this do not consume it.
        return shadowOf(app).peekNextStartedService();
    }

    /** The user leaves the app: the last activity pauses and none resumes within Foreground's delay. */
    private static void toBackground(Activity activity) {
        Host.pause(activity);
        // The 600 ms idle must be longer than that delay, or the delayed background check would
        // not yet have run when the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the action in send order, or null if none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps overwriting, so the newest matching broadcast wins; returns null when none
            // match.
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private List<String> tickers() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing ticker into the text "null" instead of failing.
            out.add(String.valueOf(n.tickerText));
        }
        return out;
    }

    /**
     * Reads the private db field of the DAOIplace singleton by reflection and returns column 0 of
     * the first row as a string, or null when there are no rows; count(*) therefore comes back as
     * text such as "2". The cursor is closed by try-with-resources.
     */
    static String query(String sql) throws Exception {
        Field field = DAOIplace.class.getDeclaredField("db");
        field.setAccessible(true);
        try (Cursor c = ((SQLiteDatabase) field.get(DAOIplace.getInstance())).rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
