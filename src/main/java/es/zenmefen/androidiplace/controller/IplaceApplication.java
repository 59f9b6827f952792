/*
 * Application singleton that listens to Foreground transitions. On coming to the foreground with a
 * logged server and remember set, it starts the websocket timer and measures the fastest server
 * URL. Then it reports the device as active, renews the week-old token and passes freshly loaded
 * data to PushReceiverIntentService. Without remember it opens LoginActivity instead. In the
 * background it updates the launcher badge, stops the websocket listener and timer and reports
 * state 1. Static helpers show the logout dialog and clear the session preferences.
 */
package es.zenmefen.androidiplace.controller;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.controller.push.PushReceiverIntentService;
import es.zenmefen.androidiplace.controller.push.WebSocketListenerService;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Foreground;
import es.zenmefen.androidiplace.util.TimerWebsocket;
import es.zenmefen.androidiplace.util.Util;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class IplaceApplication extends Application implements Foreground.Listener {

    /**
     * Set in onCreate, so getInstance returns null until Application.onCreate has run.
     */
    private static IplaceApplication instance;
    private static String TAG = "IplaceApplication";

    public static IplaceApplication getInstance () {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Foreground.init must run before getInstance, which addListener depends on.
        Foreground.init(this);
        Foreground.getInstance().addListener(this);
    }

    @Override
    public void onBecameForeground() {

        final String loggedUUID = Api.loggedServerUUID();

        // With no logged server, only the notification and alarm cleanup at the end runs.
        if(loggedUUID!=null) {
            if (Api.remember()) {

                TimerWebsocket.startTimer();
                Place loggedPlace = DAOIplace.getPlace(loggedUUID);
                // The runnable runs once pinging has finished; its result is read through
                // Api.fasttestServerUrl, and null is reported as an error toast.
                Api.calculateFastestPingUrl(loggedPlace.getServer(), loggedPlace.getIp_externa(), new Runnable() {
                    @Override
                    public void run() {
                        String fastUrl = Api.fasttestServerUrl();

                        if (fastUrl == null) {
                            Util.toast(IplaceApplication.this, R.string.error3);

                        } else {
                            // State 0 marks the device as in the foreground; onBecameBackground
                            // and doLogout send 1.
                            Api.setBackgroundDeviceState(fastUrl, 0, getApplicationContext(), null);

                            checkValidityAndRenewToken();

                            // remember is read again when the ping callback runs, so a change
                            // meanwhile skips the data load.
                            if (Api.remember()) {
                                Api.loadAllData(Api.fasttestServerUrl(), "d", getApplicationContext(), new Api.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject responseJSON) throws ApiException, JSONException {
                                        Log.i(TAG, "onBecameForeground,loadalldata,success");
                                        Log.i(TAG, responseJSON.toString());

                                        // The response is handed to the service as a JSON string
                                        // extra instead of being processed in this callback.
                                        Intent i = new Intent(IplaceApplication.getInstance(), PushReceiverIntentService.class);
                                        i.putExtra("PushDataType", "json");
                                        i.putExtra("data", responseJSON.toString());
                                        IplaceApplication.getInstance().startService(i);
                                    }

                                    @Override
                                    public void onFail(ApiException e) {
                                        Log.e(TAG, "onBecameForeground,loadalldata,fail");
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                Log.i(TAG,"remember false");
                // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP
                // drops activities above an existing login screen.
                Intent in = new Intent(getApplicationContext(), LoginActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            }
        }

        cancelAllNotifications();
        cancelAllAlarmPendingIntents();
    }

    @Override
    public void onBecameBackground() {

        Log.i(TAG, "onBecameBackground");
        String fastUrl = Api.fasttestServerUrl();

        // The launcher badge shows the number of unread notifications stored in the database.
        ShortcutBadger.applyCount(getApplicationContext(), DAOIplace.getAllNotReadnotifications());

        if (fastUrl != null) {
            // Detenemos los servicios

            WebSocketListenerService.stopListening();

            TimerWebsocket.stopTimer();
            // Avisamos al servidor
            Api.setBackgroundDeviceState(fastUrl, 1, getInstance().getApplicationContext(), null);
        }
    }

    /**
     * 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week. Example: a token saved at day 0 is still
     * used on day 6 and renewed by logging in again on day 8. A response without "token" or a
     * failed login leaves the stored token and date unchanged, so the next foreground tries again.
     */
    public void checkValidityAndRenewToken() {

        //Renovar token a la semana
        Long actualDate=System.currentTimeMillis();
        Long dateRenew=(Api.dateLoggedServerToken()+604800000L);

        if(dateRenew < actualDate){

            Api.login(Api.fasttestServerUrl(),Api.username(), Api.password(), new Api.ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseJSON) throws ApiException, JSONException {

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
                    if (responseJSON.has("token")){

                        editor.putString("loggedServerToken", responseJSON.getString("token"));
                        editor.putLong("dateLoggedServerToken", System.currentTimeMillis());
                        editor.apply();
                    }
                }
                @Override
                public void onFail(ApiException e) {
                    Log.i("remember true", "fail login again");
                }
            });
        }

    }

    /**
     * An alarm is cancelled only when this PendingIntent matches the one it was set with: the same
     * NOTIFICATION_ALERT action and request code 10001. Any exception is logged, not rethrown.
     */
    public void cancelAllAlarmPendingIntents () {

        Intent intent = new Intent();
        intent.setAction("es.zenmefen.androidiplace.NOTIFICATION_ALERT");
        AlarmManager m_alarm_mgr = (AlarmManager) IplaceApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = null;

        try {
            pIntent = PendingIntent.getBroadcast(IplaceApplication.getInstance(), 10001,  intent, PendingIntent.FLAG_ONE_SHOT);
            m_alarm_mgr.cancel(pIntent);
        } catch (Exception e) {
            Log.e(TAG, "AlarmManager update was not cancelled. " + e.toString());
        }
    }

    /**
     * Removes every notification this app has posted.
     */
    public void cancelAllNotifications(){

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Asks for confirmation; "yes" runs logoutSimple and "no" just closes the dialog. After show,
     * the message and title are aligned to the start; the title view is looked up by name and may
     * be absent, hence the null check.
     */
    public static void actionLogout (final Context context) {

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(context.getResources().getString(R.string.signout));
        adb.setMessage(context.getResources().getString(R.string.check_exit));
        adb.setPositiveButton(context.getResources().getString(R.string.check_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutSimple(context);
            }

        });
        adb.setNegativeButton(context.getResources().getString(R.string.check_no), null);
        AlertDialog dialog = adb.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.START);
        TextView textView = (TextView) dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
        if (textView != null)
            textView.setGravity(Gravity.START);

    }

    /**
     * Clears the session, cancels the Foreground alarm and opens LoginActivity on a cleared task,
     * in that order.
     */
    public static void logoutSimple (Context context) {
        doLogout(context);
        // Cancel alarms
        Foreground.cancelAlarmReceiver(IplaceApplication.getInstance());
        // Pasamos la activity
        Intent in = new Intent(context, LoginActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

    /**
     * The fast URL is read before its preference is removed, so the server can still be told the
     * device went to the background. Only the four session keys are removed; all other preferences
     * stay.
     */
    public static void doLogout(Context context) {

        String fastUrl = Api.fasttestServerUrl();
        if (fastUrl != null) {
            // Avisamos al servidor
            Api.setBackgroundDeviceState(fastUrl, 1, context, null);
        }

        WebSocketListenerService.stopListening();
        TimerWebsocket.stopTimer();

        // Borramos las preferences
        PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit()
                .remove("loggedServerUUID")
                .remove("loggedServerUserID")
                .remove("loggedServerToken")
                .remove("loggedFastServerURL")
                .apply();
    }
}
