package es.zenmefen.androidiplace.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.model.beans.Camera;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the ping fields below are shared by every caller in the process. A
 * new calculateFastestPingUrl run resets them, and results from an earlier run still in flight
 * land in the same fields.
 */
public class Api {
    /**
     * Result slots for the two URLs pinged by calculateFastestPingUrl. Each stays null until its
     * own ping answers, then holds the URL with the round trip in ms, or -1 on failure.
     */
    private static ServerUrlPingTuple firstPingTuple = null;
    private static ServerUrlPingTuple secondPingTuple = null;
    /**
     * Set once a fastest URL has been stored and announced in the current run, so the other ping's
     * later answer cannot store or announce again.
     */
    private static boolean callbackAlreadyCalled = false;

    /**
     * Null when no server is stored. The data parsers and the notification code tag every
     * DAOIplace row with this value as "uuid_fk", so the rows of different servers stay apart.
     */
    public static String loggedServerUUID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getString("loggedServerUUID", null);
    }

    /**
     * Returns 0 when the key was never written.
     */
    public static long dateLoggedServerToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getLong("dateLoggedServerToken", 0);
    }

    /**
     * Reads the key "loggedServerUserID", not "loggedServerID", and returns -1 when it is absent.
     * loadNotifications writes this value into each notification row as "idUser_fk".
     */
    public static int loggedServerID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getInt("loggedServerUserID", -1);
    }

    /**
     * Holds the URL chosen by saveFastestPing. It is null before any ping run and "" when both
     * pings of a run failed. The re-login paths send their login request to this host, not to the
     * serverUrl of the failed call.
     */
    public static String fasttestServerUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getString("loggedFastServerURL", null);
    }

    public static String loggedServerName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getString("loggedServerName", null);
    }


    /**
     * Null when no token is stored. Most request methods then fall back to the Firebase instance
     * token, and the re-login paths overwrite this key with the token from a fresh login reply.
     */
    public static String token() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());

        return prefs.getString("loggedServerToken", null);
    }

    /**
     * Returns "" rather than null when unset, unlike the string getters above.
     */
    public static String latitudeZone() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());

        return prefs.getString("latitudeZone", "");
    }

    /**
     * Like latitudeZone, defaults to "" when unset.
     */
    public static String longitudeZone() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());

        return prefs.getString("longitudeZone", "");
    }

    /**
     * Gate for automatic re-login: when false, a login timeout in loadAllData, executeRule or
     * setBackgroundDeviceState ends in a logout instead of a new login.
     */
    public static boolean remember() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getBoolean("rememberLoggedIn", false);

    }

    /**
     * Stored user name that the re-login paths pass back to login. Null when nothing was saved.
     */
    public static String username() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getString("usernameLoggedIn", null);
    }

    /**
     * The stored value is passed to login as its plain password argument, and login hashes it with
     * Util.md5 before sending. Null when nothing was saved.
     */
    public static String password() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
        return prefs.getString("passwordLoggedIn", null);
    }

    /* ------------------------------------------------ PING -------------------------------------------------------*/

    private static class ServerUrlPingTuple {
        /**
         * url is the address that was pinged. val is its round trip in milliseconds, or -1 when
         * the ping failed.
         */
        protected String url;
        protected long val;

        public ServerUrlPingTuple() {

        }
        public ServerUrlPingTuple(String url, long val) {
            this.url = url;
            this.val = val;
        }
    }

    /**
     * Measures one round trip to serverUrl and reports it to pingCallback. A null or blank URL
     * fails at once, on the calling thread, with no request sent.
     */
    private static void pingOnServerUrl(final String serverUrl, final PingCallback pingCallback) {
        // Taken before the request is built and queued, so the measured time also covers task
        // start-up on the thread pool, not only the network.
        final long ping = System.currentTimeMillis();

        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            Map<String, String> execParams = new HashMap<>();
            execParams.put(ApiParams.ACTION, ApiActions.PING);
            // The start time also travels to the server as the ping parameter. The elapsed time
            // itself is computed locally from the callback.
            execParams.put(ApiParams.PingParams.PING, String.valueOf(ping));

            ApiMethods ping_api = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Example: a request started at t and answered 85 ms later reports
                    // onSuccess(85).
                    long pong = System.currentTimeMillis();
                    pingCallback.onSuccess(pong - ping);
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("pingOnServerUrl", e.getMessage());
                    pingCallback.onFail(e.getErrorCode());
                }
            });
            // Run on the thread-pool executor, so the two pings of calculateFastestPingUrl can be
            // in flight at the same time rather than queued one after the other.
            ping_api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The failure code here is a constant and needs no exception object, so the caller's
            // onFail runs before this method returns.
            pingCallback.onFail(ApiException.SC_NOTFOUDND);
        }

    }

    /**
     * Called after each ping result. Synchronized on Api.class so that the two callbacks read the
     * tuples and the callbackAlreadyCalled flag one at a time. It stores the chosen URL under
     * "loggedFastServerURL" and its time under "loggedFastServerPingms", then sends the
     * FASTEST_PING_UPDATED local broadcast and runs callback at most once per run.
     */
    private static synchronized void saveFastestPing(final Runnable callback) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(IplaceApplication.getInstance());
        Intent intent = new Intent("es.zenmefen.androidiplace.FASTEST_PING_UPDATED");
        // Both results are present only when neither earlier call stored anything, which happens
        // when the first result to arrive was a failure.
        if (firstPingTuple != null && secondPingTuple != null && !callbackAlreadyCalled) {
            Log.i(Api.class.getName(), "saveFastestPing - firstPingDiff: "+firstPingTuple.url+" - "+firstPingTuple.val);
            Log.i(Api.class.getName(), "saveFastestPing - secondPingTuple: "+secondPingTuple.url + " - " + secondPingTuple.val);
            // Keeps the first URL unless it failed or the second is strictly faster. Example:
            // first 120, second 80 gives 120 > 80, so the second is saved. First 50, second -1
            // keeps the first. A tie such as 60 and 60 keeps the first.
            if (firstPingTuple.val >= 0 && !(secondPingTuple.val >= 0 && firstPingTuple.val > secondPingTuple.val)) {
                editor
                        .putString("loggedFastServerURL", firstPingTuple.url)
                        .putLong("loggedFastServerPingms", firstPingTuple.val)
                        .apply();
            } else {
                // Reached when the first failed or was slower. The second is saved only if it
                // succeeded.
                if(secondPingTuple.val >= 0){
                    editor
                            .putString("loggedFastServerURL", secondPingTuple.url)
                            .putLong("loggedFastServerPingms", secondPingTuple.val)
                            .commit();
                }
                else{
                    // Both pings failed: the URL key becomes "" and the time 0. Both puts go
                    // through the same editor, so the commit on the next line also writes the URL.
                    editor
                            .putString("loggedFastServerURL", "");
                    editor.putLong("loggedFastServerPingms", 0).commit();
                }
            }

            // The broadcast and callback still happen in the all-failed case, so listeners must
            // handle the "" URL.
            lbm.sendBroadcast(intent);
            callbackAlreadyCalled = true;
            if (callback != null) {
                callback.run();
            }
        } else if (firstPingTuple != null && !callbackAlreadyCalled) {
            Log.i(Api.class.getName(), "saveFastestPing - firstPingDiff: "+firstPingTuple.url+" - "+firstPingTuple.val);
            // Only the first result is in so far. A success is saved at once and closes the run,
            // so the second ping's answer, even if faster, is ignored. A failure saves nothing and
            // leaves the flag clear, so the second result decides.
            if (firstPingTuple.val >= 0) {
                editor
                        .putString("loggedFastServerURL", firstPingTuple.url)
                        .putLong("loggedFastServerPingms", firstPingTuple.val)
                        .commit();
                lbm.sendBroadcast(intent);
                callbackAlreadyCalled = true;
                if (callback != null) {
                    callback.run();
                }
            }
        } else if (secondPingTuple != null && !callbackAlreadyCalled) {

            Log.i(Api.class.getName(), "saveFastestPing - secondPingTuple: "+secondPingTuple.url + " - " + secondPingTuple.val);

            // Mirror of the branch above for when the second ping answers first.
            if (secondPingTuple.val >= 0) {
                editor
                        .putString("loggedFastServerURL", secondPingTuple.url)
                        .putLong("loggedFastServerPingms", secondPingTuple.val)
                        .commit();
                lbm.sendBroadcast(intent);
                callbackAlreadyCalled = true;
                if (callback != null) {
                    callback.run();
                }
            }
        }
    }

    /**
     * Pings both URLs in parallel and stores the preferred one through saveFastestPing. callback
     * runs on the thread of whichever ping result closes the run. If both pings fail, the run is
     * closed by the all-failed branch, which writes "" and 0.
     */
    public static void calculateFastestPingUrl(final String firstServerUrl, final String secondServerUrl, final Runnable callback) {
        // The shared state must be cleared before any ping starts. A ping that fails synchronously
        // on a blank URL writes its tuple during the pingOnServerUrl call itself.
        firstPingTuple = null;
        secondPingTuple = null;
        callbackAlreadyCalled = false;
        pingOnServerUrl(firstServerUrl, new PingCallback() {
            @Override
            public void onSuccess(long ping) {
                firstPingTuple = new ServerUrlPingTuple(firstServerUrl, ping);
                saveFastestPing(callback);
            }

            @Override
            public void onFail(int errorCode) {
                // A failed ping is recorded as -1 instead of leaving the slot null. This lets
                // saveFastestPing tell a failure from a result that has not arrived yet.
                firstPingTuple = new ServerUrlPingTuple(firstServerUrl, -1);
                saveFastestPing(callback);
            }
        });

        // Started right after the first without waiting for it. The order in which the two results
        // arrive decides which branch of saveFastestPing runs.
        pingOnServerUrl(secondServerUrl, new PingCallback() {
            @Override
            public void onSuccess(long ping) {
                secondPingTuple = new ServerUrlPingTuple(secondServerUrl, ping);
                saveFastestPing(callback);
            }

            @Override
            public void onFail(int errorCode) {
                secondPingTuple = new ServerUrlPingTuple(secondServerUrl, -1);
                saveFastestPing(callback);
            }
        });

    }

    /**
     * Local result channel for pingOnServerUrl. onFail receives an ApiException code rather than
     * the exception itself.
     */
    interface PingCallback {
        void onSuccess(long ping);
        void onFail(int status);
    }

    /* ------------ LOGIN ----------------------*/

    public static void login(final String serverUrl, final String user, final String password, final ApiCallback apiCallback) {

        // Sends the login request. The JSONException catch below only covers building the request;
        // network and server errors arrive through the ApiCallback passed to ApiMethods.
        try {

            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            // The "d" object repeats the credentials under short keys (nm, pw, dt, t) next to the
            // flat parameters added below, so the request carries both forms.
            d.put("nm", user);
            d.put("pw", Util.md5(password));
            token();

            d.put("dt", FirebaseInstanceId.getInstance().getToken());
            // In this request "t" holds the device type "2". In the other requests "t" carries the
            // token.
            d.put("t", "2");

            execParams.put(ApiParams.ACTION, ApiActions.LOGIN);
            execParams.put(ApiParams.LoginParams.USER, user);
            execParams.put(ApiParams.LoginParams.PASSWORD, Util.md5(password));
            execParams.put(ApiParams.LoginParams.DEVICE_TYPE, "2");
            // Login sends the Firebase instance token under the common token parameter and does
            // not use the stored session token.
            execParams.put(ApiParams.TOKEN, FirebaseInstanceId.getInstance().getToken());
            execParams.put("d", d.toString());

            ApiMethods loginApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseLoginToken) throws ApiException, JSONException {
                    // getString throws JSONException when "st" is missing, so a reply without it
                    // never reaches apiCallback.onSuccess.
                    if (responseLoginToken.getString("st").contentEquals("ok")) {
                        if (apiCallback != null) {
                            apiCallback.onSuccess(responseLoginToken);
                        }
                    } else {
                        // A non-ok reply is thrown out of this onSuccess with the reply attached.
                        // Any onFail delivery then depends on how ApiMethods treats exceptions
                        // from onSuccess.
                        throw new ApiException(responseLoginToken);
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("login: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            loginApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            // The JSONException is wrapped as SC_INTERNAL_SERVER_ERROR and thrown, only to be
            // caught right away so it can be delivered through apiCallback.onFail. The same
            // pattern closes every request method below.
            try {
                Log.e("login: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }
    /* ------------ GET NOTIFICATIONS ----------------------*/
    public static void loadNotifications(final String serverUrl, final int cont, final ApiCallback apiCallback) {
        // Fetches notifications starting at id cont and stores them in the local notification log
        // for the current server before the caller is told.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            // The start id goes out as a string both inside "d" and as a flat parameter of the
            // same name.
            d.put(ApiParams.GetNotificationParams.NOTIFICATION_ID_FROM, "" + cont);
            String tokenDevice = token();
            // Same token fallback as the other requests: stored session token first, Firebase
            // instance token when none is saved.
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("t", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.GET_NOTIFICATIONS);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.GetNotificationParams.NOTIFICATION_ID_FROM, String.valueOf(cont));
            execParams.put("d", d.toString());

            ApiMethods loginApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseNotifications) throws ApiException, JSONException {
                    Log.i("loadNoti", responseNotifications.toString());
                    if (responseNotifications.getString("st").contentEquals("ok")) {
                        JSONObject msg = responseNotifications.getJSONObject("msg");
                        // The reply's msg object must contain "reca". If it is missing, getString
                        // throws before anything is written.
                        boolean reca = msg.getString("reca").contentEquals("yes");
                        if (!msg.isNull(ApiParams.GetNotificationParams.NOTIFICATIONS)) {
                            Log.i("loadNotif", "not null");
                            // The log is wiped before the insert when loading from 0 or when the
                            // server answers reca "yes". Example: cont 25 with reca "no" appends,
                            // cont 0 replaces. No wipe happens when the notifications field is
                            // null.
                            if(cont == 0||reca){
                                DAOIplace.deleteNotificationLog(loggedServerUUID());
                            }

                            JSONArray arrayNotifications;
                            // The server may send one notification as a bare object. Wrapping it
                            // in a new array lets the loop below handle both shapes. The parsers
                            // further down use the same pattern.
                            if (msg.get(ApiParams.GetNotificationParams.NOTIFICATIONS) instanceof JSONArray) {
                                arrayNotifications = msg.getJSONArray(ApiParams.GetNotificationParams.NOTIFICATIONS);
                            } else {
                                JSONObject oneSection = msg.getJSONObject(ApiParams.GetNotificationParams.NOTIFICATIONS);
                                arrayNotifications = new JSONArray();
                                arrayNotifications.put(oneSection);
                            }

                            for (int i = 0; i < arrayNotifications.length(); i++) {
                                JSONObject notificationJSON = arrayNotifications.getJSONObject(i);

                                ContentValues notificationCV = new ContentValues();
                                // Every field read with getString here is required: a missing key
                                // throws JSONException and stops the loop, leaving rows already
                                // inserted in place.
                                notificationCV.put("idNotification", notificationJSON.getString("id"));
                                notificationCV.put("title", notificationJSON.getString("title"));
                                notificationCV.put("description", notificationJSON.getString("description"));
                                notificationCV.put("received", notificationJSON.getString("received"));
                                notificationCV.put("level", notificationJSON.getString("level"));
                                // The column key is given as a double-quoted identifier, as done
                                // for "order" in the element and rule rows further down.
                                notificationCV.put("\"read\"", notificationJSON.getString("read"));
                                notificationCV.put("visible", notificationJSON.getString("visible"));
                                notificationCV.put("uuid_fk", loggedServerUUID());
                                // Rows are tied to both the stored server UUID and the stored user
                                // id, which are read again for each row.
                                notificationCV.put("idUser_fk", loggedServerID());
                                // screenShots is optional and is left out of the row when absent.
                                if (notificationJSON.has("screenShots")) {
                                    notificationCV.put("screenShots", notificationJSON.getString("screenShots"));
                                }

                                DAOIplace.insertNotificationLog(notificationCV);
                            }

                        }
                        // The caller gets the whole reply, not msg, and only after every row is
                        // written.
                        if (apiCallback != null) {
                            apiCallback.onSuccess(responseNotifications);
                        }
                    } else {
                        throw new ApiException(responseNotifications);
                    }

                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("loadNotifications: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            loginApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("loadNotification: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }

        }
    }

    /* ------------ GET ALL DATA ----------------------*/

    public static void loadAllData(final String serverUrl, final String mode, final Context c, final
    ApiCallback apiCallback) {
        // Downloads the full server model and writes it to the local database. A login timeout
        // triggers the re-login and retry handled in onFail.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            d.put(ApiParams.GetAllDataParams.MODE, mode);
            // Protocol version "2" goes in both "d" and the flat version parameter.
            d.put("v", "2");
            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("t", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.GET_ALL_DATA);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.GetAllDataParams.MODE, mode);
            execParams.put(ApiParams.GetAllDataParams.VERSION, "2");
            execParams.put("d", d.toString());

            ApiMethods dataApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseNotifications) throws ApiException, JSONException {
                    if (responseNotifications.getString("st").contentEquals("ok")) {
                        JSONObject msg;
                        if (responseNotifications.getJSONObject("msg").toString() == null) {
                            String str = responseNotifications.toString().replace("\\", "");
                            str = str.replace("\"{", "{");
                            str = str.replace("}\"", "}");
                            msg = new JSONObject(str);
                        } else {
                            msg = responseNotifications.getJSONObject("msg");
                        }

                        // msg must contain a "force" array; its first entry decides between a full
                        // rebuild and an update of live values.
                        if (msg != null) {
                            //force check
                            JSONArray force = msg.getJSONArray("force");

                            // Full rebuild: the server's objects replace every stored object of
                            // this server, and favorites survive through their gadget ids.
                            if ("yes".equals(force.getString(0))) {
                                // The favorite ids must be read before clearOldObjects runs, since
                                // that call removes the rows they come from.
                                ArrayList<Gadget> oldfavorites = new ArrayList<Gadget>(DAOIplace.getFavoriteGadgets(loggedServerUUID()));
                                List<Integer> ids = new ArrayList<>();

                                for (Gadget g : oldfavorites) {
                                    ids.add(g.getIdGadget());
                                }

                                DAOIplace.clearOldObjects(loggedServerUUID());

                                // Cameras, sections and rules are written before gadgets and
                                // tasks. The link rows that parseJsonGadgets and parseJsonTasks
                                // insert then refer to ids already present in this batch.
                                parseJsonCameras(msg, serverUrl);
                                parseJsonSections(msg, serverUrl);
                                parseJsonRules(msg);
                                parseJsonGadgets(msg, serverUrl, "yes".equals(force.getString(0)));
                                parseJsonTasks(msg);

                                // The fav flag is set again for each remembered id. Gadgets that
                                // the new data no longer contains have no row to update.
                                ContentValues favNotif = new ContentValues();
                                favNotif.put("fav", true);
                                for (int id : ids) {
                                    DAOIplace.updateFavorite(loggedServerUUID(), String.valueOf(id), favNotif);
                                }

                            }else{
                                // With force not "yes", parseJsonGadgets receives false and only
                                // updates status and value of existing gadgets. The other parsers
                                // insert as in the rebuild, just without the clear.
                                parseJsonCameras(msg, serverUrl);
                                parseJsonSections(msg, serverUrl);
                                parseJsonRules(msg);
                                parseJsonGadgets(msg, serverUrl, "yes".equals(force.getString(0)));
                                parseJsonTasks(msg);
                            }
                        }
                        if (apiCallback != null) {
                            apiCallback.onSuccess(responseNotifications);
                        }
                    } else {
                        throw new ApiException(responseNotifications);
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("loadAllData: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                        // The re-login is nested inside the apiCallback null check, so a call made
                        // without a callback never retries. The caller's onFail has already run
                        // before the retry starts.
                        if (e.getErrorCode() == ApiException.SC_LOGIN_TIMEOUT) {

                            if (remember()) {
                                // The login goes to the stored fastest URL, while the retry below
                                // reuses the original serverUrl.
                                login(fasttestServerUrl(), username(), password(), new ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) throws ApiException, JSONException {

                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication
                                                .getInstance()).edit();

                                        String tokenLogin;
                                        if (response.has("token")) {
                                            tokenLogin = response.getString("token");
                                            editor.putString("loggedServerToken", tokenLogin);
                                            editor.apply();
                                            // The retry always asks for mode "p", whatever mode
                                            // the first call used, and reports to the same
                                            // apiCallback.
                                            loadAllData(serverUrl, "p", c, apiCallback);
                                            Log.i("load all data after", " login");
                                        } else {
                                            // A login reply without a token ends the session
                                            // instead of retrying.
                                            IplaceApplication.logoutSimple(c);
                                        }
                                    }

                                    @Override
                                    public void onFail(ApiException e) {
                                        // A failed re-login is only logged; the caller has already
                                        // been told of the original failure.
                                        Log.i("remember true", "fail login again");
                                    }
                                });
                            } else {
                                Log.i("remember", "false");
                                IplaceApplication.logoutSimple(c);
                            }
                        }
                    }
                }
            });
            dataApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("loadAllData: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /* ------------ GET CHART DATA ----------------------*/
    public static void loadChartData(String serverUrl, String elementid, Date dateFrom, Date dateTo, boolean currentValue, boolean
            isBinary, final
    ApiCallback apiCallback) {
        // Requests chart data for one element over a time range. Unlike the other requests, no "d"
        // JSON is built, and the caller receives only msg.
        try {
            // Uses the device's default locale and time zone, so the dates sent follow the phone's
            // local clock.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, String> execParams = new HashMap<>();

            execParams.put(ApiParams.ACTION, ApiActions.GET_CHART_DATA);

            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.GetChartDataParams.ID, elementid);
            execParams.put(ApiParams.GetChartDataParams.IS_BINARY, isBinary ? "1" : "0");
            // dateFrom must be non-null. format(null) would throw, and the catch of Exception
            // below turns that into an onFail with SC_INTERNAL_SERVER_ERROR.
            execParams.put(ApiParams.GetChartDataParams.DATE_FROM, df.format(dateFrom));
            // dateTo is optional; when null, no end date is sent.
            if (dateTo != null) {
                execParams.put(ApiParams.GetChartDataParams.DATE_TO, df.format(dateTo));
            }
            // Binary elements get interval "0" whatever currentValue says. Others get "1" when
            // currentValue is true and "1000" otherwise. Example: isBinary false, currentValue
            // false gives "1000".
            execParams.put(ApiParams.GetChartDataParams.INTERVAL, isBinary ? "0" : currentValue ? "1" : "1000");

            ApiMethods dataApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) throws ApiException, JSONException {
                    if (response.getString("st").contentEquals("ok")) {
                        JSONObject msg;
                        if (response.getJSONObject("msg").toString() == null) {
                            String str = response.toString().replace("\\", "");
                            str = str.replace("\"{", "{");
                            str = str.replace("}\"", "}");
                            msg = new JSONObject(str);
                        } else {
                            msg = response.getJSONObject("msg");
                        }

                        if (apiCallback != null) {
                            // The caller receives msg rather than the whole reply, unlike the
                            // other requests.
                            apiCallback.onSuccess(msg);
                        }
                    } else {
                        throw new ApiException(response);
                    }

                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("loadAllData: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            dataApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // This catch takes any Exception, not only JSONException, so errors from building the
            // request also reach apiCallback.onFail.
            try {
                Log.e("loadChartData: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /**
     * Inserts each camera as a Camera row for the current server, then refreshes the preview image
     * of every stored camera of that server.
     */
    private static void parseJsonCameras(JSONObject msg, String serverUrl) throws JSONException {
        if (!msg.isNull(ApiParams.GetAllDataParams.CAMERAS)) {
            JSONArray arrayCameras;
            if (msg.get(ApiParams.GetAllDataParams.CAMERAS) instanceof JSONArray) {
                arrayCameras = msg.getJSONArray(ApiParams.GetAllDataParams.CAMERAS);
            } else {
                JSONObject oneCamera = msg.getJSONObject(ApiParams.GetAllDataParams.CAMERAS);
                arrayCameras = new JSONArray();
                arrayCameras.put(oneCamera);
            }

            for (int i = 0; i < arrayCameras.length(); i++) {
                JSONObject cameraJSON = arrayCameras.getJSONObject(i);

                ContentValues cameraCV = new ContentValues();
                // id, name and type are required on each camera object.
                cameraCV.put("idCamera", cameraJSON.getString("id"));
                cameraCV.put("name", cameraJSON.getString("name"));
                cameraCV.put("type", cameraJSON.getString("type"));
                cameraCV.put("uuid_fk", loggedServerUUID());

                DAOIplace.insertTable("Camera", cameraCV);
            }

            // The refresh runs over all cameras read back from the database for this server,
            // including rows from earlier loads, not just the ones in this reply.
            List<Camera> camerasListSQL = DAOIplace.getCamaras(loggedServerUUID());
            for (Camera camera : camerasListSQL) {
                camera.reloadImagePreview();
            }
        }
    }

    /**
     * Inserts each section and downloads its icon from the server's /images/ folder, storing only
     * the icon's file name in the row.
     */
    private static void parseJsonSections(JSONObject msg, String serverUrl) throws JSONException {
        if (!msg.isNull(ApiParams.GetAllDataParams.SECTIONS)) {
            JSONArray arraySections;
            if (msg.get(ApiParams.GetAllDataParams.SECTIONS) instanceof JSONArray) {
                arraySections = msg.getJSONArray(ApiParams.GetAllDataParams.SECTIONS);
            } else {
                JSONObject oneSection = msg.getJSONObject(ApiParams.GetAllDataParams.SECTIONS);
                arraySections = new JSONArray();
                arraySections.put(oneSection);
            }

            for (int i = 0; i < arraySections.length(); i++) {
                JSONObject sectionJSON = arraySections.getJSONObject(i);
                // Used only to split the path: getName keeps the part after the last separator.
                // Example: "/img/sec/kitchen.png" gives "kitchen.png".
                File file = new File(sectionJSON.getString("icon"));

                int idx = serverUrl.indexOf("/");
                String folder = "http://" + (idx != -1 ? serverUrl.substring(0, idx) : serverUrl) + "/images/";
                // The download is requested once per section, before that section's row is
                // inserted. The local file gets the same name as the one saved in the icon column.
                Util.downloadImageToFile(IplaceApplication.getInstance(), folder + file.getName(), file.getName());

                ContentValues sectionCV = new ContentValues();
                sectionCV.put("idSection", sectionJSON.getString("id"));
                sectionCV.put("name", sectionJSON.getString("name"));
                sectionCV.put("icon", file.getName());
                // The parent id is copied as given; nothing here checks that it matches another
                // section.
                sectionCV.put("parentSection", sectionJSON.getString("parent"));
                sectionCV.put("uuid_fk", loggedServerUUID());

                DAOIplace.insertTable("Section", sectionCV);
            }
        }
    }

    /**
     * Inserts id and name of each rule for the current server. The gadget and task link rows refer
     * to these ids.
     */
    private static void parseJsonRules(JSONObject msg) throws JSONException {
        if (!msg.isNull(ApiParams.GetAllDataParams.RULES)) {
            JSONArray arrayRules;
            if (msg.get(ApiParams.GetAllDataParams.RULES) instanceof JSONArray) {
                arrayRules = msg.getJSONArray(ApiParams.GetAllDataParams.RULES);
            } else {
                JSONObject oneRule = msg.getJSONObject(ApiParams.GetAllDataParams.RULES);
                arrayRules = new JSONArray();
                arrayRules.put(oneRule);
            }

            for (int i = 0; i < arrayRules.length(); i++) {
                JSONObject ruleJSON = arrayRules.getJSONObject(i);

                ContentValues ruleCV = new ContentValues();
                ruleCV.put("idRule", ruleJSON.getString("id"));
                ruleCV.put("name", ruleJSON.getString("name"));
                ruleCV.put("uuid_fk", loggedServerUUID());

                DAOIplace.insertTable("Rule", ruleCV);
            }
        }
    }

    /**
     * With force false, only the status and value of existing gadgets are updated. With force
     * true, each gadget is inserted along with its element, rule and section link rows.
     */
    private static void parseJsonGadgets(JSONObject msg, String serverUrl, boolean force) throws JSONException {
        if (!msg.isNull(ApiParams.GetAllDataParams.GADGETS)) {
            JSONArray arrayGadgets;
            if (msg.get(ApiParams.GetAllDataParams.GADGETS) instanceof JSONArray) {
                arrayGadgets = msg.getJSONArray(ApiParams.GetAllDataParams.GADGETS);
            } else {
                JSONObject oneGadget = msg.getJSONObject(ApiParams.GetAllDataParams.GADGETS);
                arrayGadgets = new JSONArray();
                arrayGadgets.put(oneGadget);
            }

            // Non-force replies need not carry names or types; only the live fields below are
            // read.
            if (!force) {

                for (int i = 0; i < arrayGadgets.length(); i++) {
                    JSONObject gadgetJSON = arrayGadgets.getJSONObject(i);
                    Log.d("parseJsonGadget !force:", gadgetJSON.toString());
                    // When "status" is present, the status must be an int and "lastStatusChange"
                    // must also be present, or getInt or getString throws.
                    if(gadgetJSON.has("status"))DAOIplace.setStatus(loggedServerUUID(),gadgetJSON.getString("id"),gadgetJSON.getInt("status"),gadgetJSON.getString("lastStatusChange"));
                    // When "val" is present, "da" is required as well and is passed to setValue
                    // with the value.
                    if(gadgetJSON.has("val"))DAOIplace.setValue(gadgetJSON.getString("id"),gadgetJSON.getString("val"),loggedServerUUID(),gadgetJSON.getString("da"));
                }
            }else{
                for (int i = 0; i < arrayGadgets.length(); i++) {
                    JSONObject gadgetJSON = arrayGadgets.getJSONObject(i);

                    ContentValues gadgetCV = new ContentValues();
                    gadgetCV.put("idGadget", gadgetJSON.getString("id"));
                    gadgetCV.put("type", gadgetJSON.getString("type"));
                    gadgetCV.put("name", gadgetJSON.getString("name"));
                    gadgetCV.put("nameSection", gadgetJSON.getString("nameSection"));
                    // confirm is "1" only when "confirmar" is non-null and its text parses as
                    // true, case-insensitively. Example: "TRUE" gives "1"; "yes" or "1" gives "0".
                    gadgetCV.put("confirm",
                            !gadgetJSON.isNull("confirmar") && (new Boolean(gadgetJSON.getString("confirmar"))) ? "1" : "0");
                    // wait always starts at "0" for a freshly inserted gadget.
                    gadgetCV.put("wait", "0");
                    gadgetCV.put("uuid_fk", loggedServerUUID());

                    // literal and decimales are optional and are written only when present, under
                    // the column names literal and decimalsFormat.
                    if (gadgetJSON.has("literal")) {
                        gadgetCV.put("literal", gadgetJSON.getString("literal"));
                    }
                    if (gadgetJSON.has("decimales")) {
                        gadgetCV.put("decimalsFormat", gadgetJSON.getString("decimales"));
                    }

                    // The gadget row goes in before its elements, rules and sections, which refer
                    // to it through idGadget_fk.
                    DAOIplace.insertTable("Gadget", gadgetCV);
                    if (!gadgetJSON.isNull("elementos")) {
                        JSONArray elements;
                        if (gadgetJSON.get("elementos") instanceof JSONArray) {
                            elements = gadgetJSON.getJSONArray("elementos");
                        } else {
                            JSONObject oneElement = gadgetJSON.getJSONObject("elementos");
                            elements = new JSONArray();
                            elements.put(oneElement);
                        }

                        for (int j = 0; j < elements.length(); j++) {
                            JSONObject elementJSON = elements.getJSONObject(j);
                            Log.d("Gadgetss force: ", elementJSON.toString());
                            ContentValues elementCV = new ContentValues();
                            elementCV.put("idElement", elementJSON.getString("id"));
                            elementCV.put("idGadget_fk", gadgetJSON.getString("id"));
                            elementCV.put("\"order\"", elementJSON.getString("order"));
                            elementCV.put("updated", elementJSON.getString("updated"));
                            elementCV.put("value", elementJSON.getString("val"));

                            // Status is copied only when both status and lastStatusChange are
                            // present. Otherwise the element gets status 1 and an empty
                            // lastStatusChange.
                            if (elementJSON.has("status") && elementJSON.has("lastStatusChange")){
                                elementCV.put("status", elementJSON.getString("status"));
                                elementCV.put("lastStatusChange", elementJSON.getString("lastStatusChange"));
                            } else {
                                elementCV.put("status", 1);
                                elementCV.put("lastStatusChange", "");
                            }
                            elementCV.put("uuid_fk", loggedServerUUID());

                            // CONFLICT_REPLACE means an element whose row clashes with a stored
                            // one replaces it instead of failing the insert.
                            DAOIplace.insertTable("ElementGadget", elementCV, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }

                    if (!gadgetJSON.isNull("rules")) {
                        JSONArray rules;
                        if (gadgetJSON.get("rules") instanceof JSONArray) {
                            rules = gadgetJSON.getJSONArray("rules");
                        } else {
                            // Here a single rule arrives as a bare value, not an object, so it is
                            // taken with get and wrapped as is.
                            Object oneRule = gadgetJSON.get("rules");
                            rules = new JSONArray();
                            rules.put(oneRule);
                        }

                        for (int j = 0; j < rules.length(); j++) {
                            // Each entry must be a JSON integer, since the cast accepts nothing
                            // else.
                            Integer ruleJSON = (Integer) rules.get(j);

                            ContentValues ruleCV = new ContentValues();
                            ruleCV.put("idRule_fk", ruleJSON);
                            ruleCV.put("idGadget_fk", gadgetJSON.getString("id"));
                            // Order is the 1-based position in the array. Example: rules [7, 3]
                            // give rule 7 order 1 and rule 3 order 2.
                            ruleCV.put("\"order\"", j + 1);
                            ruleCV.put("uuid_fk", loggedServerUUID());

                            DAOIplace.insertTable("RuleGadget", ruleCV, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }

                    if (!gadgetJSON.isNull("sections")) {
                        JSONArray sections;
                        if (gadgetJSON.get("sections") instanceof JSONArray) {
                            sections = gadgetJSON.getJSONArray("sections");
                        } else {
                            Object oneSection = gadgetJSON.get("sections");
                            sections = new JSONArray();
                            sections.put(oneSection);
                        }

                        for (int j = 0; j < sections.length(); j++) {
                            // Section ids are bare integers here, unlike the task sections in
                            // parseJsonTasks, which are objects with an id.
                            Integer sectionJSON = (Integer) sections.get(j);

                            ContentValues sectionCV = new ContentValues();
                            sectionCV.put("idSection_fk", sectionJSON);
                            sectionCV.put("idGadget_fk", gadgetJSON.getString("id"));
                            sectionCV.put("uuid_fk", loggedServerUUID());

                            DAOIplace.insertTable("SectionGadget", sectionCV);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts each task with its triggers, ordered rules and sections for the current server.
     * Boolean flags are stored as "1" or "0".
     */
    private static void parseJsonTasks(JSONObject msg) throws JSONException {
        if (!msg.isNull(ApiParams.GetAllDataParams.TASKS)) {
            JSONArray arrayTasks;
            if (msg.get(ApiParams.GetAllDataParams.TASKS) instanceof JSONArray) {
                arrayTasks = msg.getJSONArray(ApiParams.GetAllDataParams.TASKS);
            } else {
                JSONObject oneTask = msg.getJSONObject(ApiParams.GetAllDataParams.TASKS);
                arrayTasks = new JSONArray();
                arrayTasks.put(oneTask);
            }

            for (int i = 0; i < arrayTasks.length(); i++) {
                JSONObject taskJSON = arrayTasks.getJSONObject(i);

                ContentValues taskCV = new ContentValues();
                taskCV.put("idTask", taskJSON.getString("id"));
                taskCV.put("name", taskJSON.getString("name"));

                // activated is "1" when stat is missing or null, "1" when stat reads true, and "0"
                // otherwise. Example: "false" or "yes" gives "0".
                if(!taskJSON.isNull("stat")){
                    if((new Boolean(taskJSON.getString("stat")))){
                        taskCV.put("activated", "1");
                    }else{
                        taskCV.put("activated", "0");
                    }
                }else{
                    taskCV.put("activated", "1");
                }

                taskCV.put("uuid_fk", loggedServerUUID());

                DAOIplace.insertTable("Task", taskCV);

                // A task may carry one trigger object or an array of them; each trigger needs id,
                // exp and trad.
                if (!taskJSON.isNull("trigger")) {
                    JSONArray triggers;
                    if (taskJSON.get("trigger") instanceof JSONArray) {
                        triggers = taskJSON.getJSONArray("trigger");
                    } else {
                        JSONObject oneTrigger = taskJSON.getJSONObject("trigger");
                        triggers = new JSONArray();
                        triggers.put(oneTrigger);
                    }

                    for (int j = 0; j < triggers.length(); j++) {
                        JSONObject triggerJSON = triggers.getJSONObject(j);

                        ContentValues triggerCV = new ContentValues();
                        triggerCV.put("idTask_fk", taskJSON.getString("id"));
                        triggerCV.put("idTaskTrigger", triggerJSON.getString("id"));
                        // exp and trad are stored as cronExpression and translated.
                        triggerCV.put("cronExpression", triggerJSON.getString("exp"));
                        triggerCV.put("translated", triggerJSON.getString("trad"));
                        triggerCV.put("uuid_fk", loggedServerUUID());

                        DAOIplace.insertTable("TaskTrigger", triggerCV);
                    }
                }

                // Reuses the "rules" key name from GetAllDataParams, this time inside each task
                // object.
                if (!taskJSON.isNull(ApiParams.GetAllDataParams.RULES)) {
                    JSONArray rules;
                    if (taskJSON.get(ApiParams.GetAllDataParams.RULES) instanceof JSONArray) {
                        rules = taskJSON.getJSONArray(ApiParams.GetAllDataParams.RULES);
                    } else {
                        JSONObject oneRule = taskJSON.getJSONObject(ApiParams.GetAllDataParams.RULES);
                        rules = new JSONArray();
                        rules.put(oneRule);
                    }

                    for (int j = 0; j < rules.length(); j++) {
                        JSONObject ruleJSON = rules.getJSONObject(j);

                        ContentValues ruleCV = new ContentValues();
                        ruleCV.put("idTask_fk", taskJSON.getString("id"));
                        // Each task rule is an object giving the rule id under "rule" and its
                        // position under "order", unlike the bare integers used for gadget rules.
                        ruleCV.put("idRule_fk", ruleJSON.getString("rule"));
                        ruleCV.put("\"order\"", ruleJSON.getString("order"));

                        // concurrent follows the same rule as activated: missing or null gives
                        // "1", true gives "1", any other text gives "0".
                        if(!ruleJSON.isNull("conc")){
                            if((new Boolean(ruleJSON.getString("conc")))){
                                ruleCV.put("concurrent", "1");
                            }else{
                                ruleCV.put("concurrent", "0");
                            }
                        }else{
                            ruleCV.put("concurrent", "1");
                        }
                        ruleCV.put("uuid_fk", loggedServerUUID());

                        DAOIplace.insertTable("TaskRules", ruleCV);
                    }
                }

                // Task sections sit under the singular key "section", and each entry is an object
                // with an id.
                if (!taskJSON.isNull("section")) {
                    JSONArray sections;
                    if (taskJSON.get("section") instanceof JSONArray) {
                        sections = taskJSON.getJSONArray("section");
                    } else {
                        JSONObject oneSection = taskJSON.getJSONObject("section");
                        sections = new JSONArray();
                        sections.put(oneSection);
                    }

                    for (int j = 0; j < sections.length(); j++) {
                        JSONObject sectionJSON = sections.getJSONObject(j);

                        ContentValues sectionCV = new ContentValues();
                        sectionCV.put("idTask_fk", taskJSON.getString("id"));
                        sectionCV.put("idSection_fk", sectionJSON.getString("id"));

                        // showTaskManager defaults to "1" when "show" is missing, like the other
                        // task flags.
                        if(!sectionJSON.isNull("show")){
                            if((new Boolean(sectionJSON.getString("show")))){
                                sectionCV.put("showTaskManager", "1");
                            }else{
                                sectionCV.put("showTaskManager", "0");
                            }
                        }else{
                            sectionCV.put("showTaskManager", "1");
                        }

                        sectionCV.put("uuid_fk", loggedServerUUID());

                        DAOIplace.insertTable("SectionTask", sectionCV);
                    }
                }
            }
        }
    }

    /* ------------ EXECUTE RULE ----------------------*/

    public static void executeRule(final String serverUrl, final String rules, final ApiCallback apiCallback, final Context c) {
        // Asks the server to execute the given rules. A login timeout can trigger a re-login
        // followed by a single retry with the same arguments.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            d.put(ApiParams.ExecRuleParams.RULE, rules);

            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("t", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.EXEC_RULE);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.ExecRuleParams.RULE, rules);
            execParams.put("d", d.toString());

            ApiMethods execRuleAPi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseExecute) throws ApiException, JSONException {
                    Log.i("responseExec", responseExecute.toString());
                    // A JSONException raised while reading the reply is caught here and reported
                    // through apiCallback.onFail rather than leaving onSuccess.
                    try {
                        if (responseExecute.getString("st").contentEquals("ok")) {
                            if (apiCallback != null) {
                                apiCallback.onSuccess(responseExecute);
                            }

                        } else {
                            // A non-ok reply is sorted by its numeric "code". A timeout gets the
                            // re-login path, and any other code or a missing code becomes
                            // SC_INTERNAL_SERVER_ERROR.
                            if (responseExecute.has("code")) {
                                if (responseExecute.getInt("code") == ApiException.SC_LOGIN_TIMEOUT) {
                                    // The login goes to the stored fastest URL with the stored
                                    // credentials. Only after a token is saved is the rule sent
                                    // again.
                                    if (remember()) {
                                        login(fasttestServerUrl(), username(), password(), new ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject response) throws ApiException, JSONException {
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication
                                                        .getInstance()).edit();
                                                String tokenLogin;
                                                if (response.has("token")) {
                                                    tokenLogin = response.getString("token");
                                                    editor.putString("loggedServerToken", tokenLogin);
                                                    editor.apply();
                                                    // The retry reports to the original apiCallback
                                                    // through this wrapper. Its own timeout would go
                                                    // through this same path again.
                                                    executeRule(serverUrl, rules, new ApiCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject response2) throws ApiException, JSONException {
                                                            if (apiCallback != null) {
                                                                apiCallback.onSuccess(response2);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFail(ApiException e) {
                                                            if (apiCallback != null) {
                                                                apiCallback.onFail(e);
                                                            }
                                                        }
                                                    }, c);
                                                } else if (apiCallback != null) {
                                                    // A login reply without a token is thrown as an
                                                    // ApiException carrying that reply, and only when
                                                    // there is a caller to inform.
                                                    throw new ApiException(response);
                                                }
                                            }

                                            @Override
                                            public void onFail(ApiException e) {
                                                if (apiCallback != null) {
                                                    apiCallback.onFail(e);
                                                }

                                            }
                                        });
                                    } else {
                                        // Without stored credentials the session is ended, and the
                                        // original reply is thrown when there is a caller to
                                        // inform.
                                        IplaceApplication.logoutSimple(c);
                                        if (apiCallback != null) {
                                            throw new ApiException(responseExecute);
                                        }
                                    }
                                } else if (apiCallback != null) {
                                    throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR);
                                }
                            } else if (apiCallback != null) {
                                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR);
                            }
                        }
                    } catch (JSONException e1) {
                        // The wrap-and-rethrow inside its own try delivers the error as
                        // SC_INTERNAL_SERVER_ERROR through onFail.
                        try {
                            Log.e("executeRule: ", e1.getMessage());
                            throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e1);
                        } catch (ApiException e2) {
                            if (apiCallback != null) {
                                apiCallback.onFail(e2);
                            }
                        }
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                    Log.e("Error", "onFail");
                }
            });
            execRuleAPi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("executeRule: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /* ------------ SET ELEMENT ----------------------*/
    public static void setValue(final String serverUrl, final String element, final String value, final ApiCallback apiCallback) {
        // Sends a new value for one element. value must be non-null: replace on null throws
        // outside the JSONException catch.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            // Decimal commas become points before sending. Example: "21,5" is sent as "21.5", in
            // both "d" and the flat value parameter.
            d.put("v", value.replace(",", "."));
            d.put("e", element);

            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("t", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.SET_VALUE);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.SetValueParams.ELEMENT, element);
            execParams.put(ApiParams.SetValueParams.VALUE, value.replace(",", "."));
            execParams.put("d", d.toString());

            ApiMethods setElementApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseSetElement) throws ApiException, JSONException {
                    if (responseSetElement.getString("st").contentEquals("ok")) {
                        if (apiCallback != null) {
                            apiCallback.onSuccess(responseSetElement);
                        }
                    } else {
                        throw new ApiException(responseSetElement);
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("setElement: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            setElementApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("setElement: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /* ------------ SET STATUS ----------------------*/
    public static void setStatus(final String serverUrl, final String task, final String status, final ApiCallback apiCallback) {
        // Changes a task's status. Task and status go both in "d" and as flat parameters.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            d.put("task", task);
            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            // In this request the token goes under "tok" inside "d", while the other requests use
            // "t" or "dt".
            d.put("tok", tokenDevice);
            d.put("s", status);

            execParams.put(ApiParams.ACTION, ApiActions.CHANGE_TASK_STATUS);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.ChangeStatus.TASK, task);
            execParams.put(ApiParams.ChangeStatus.STATUS, status);
            execParams.put("d", d.toString());

            ApiMethods setStatusApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseChangeStatus) throws ApiException, JSONException {
                    if (responseChangeStatus.getString("st").contentEquals("ok")) {
                        if (apiCallback != null) {
                            apiCallback.onSuccess(responseChangeStatus);
                        }
                    } else {
                        throw new ApiException(responseChangeStatus);
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("setStatus: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            setStatusApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("setStatus: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /* ------------ SET DEVICE PUSHSTATUS ----------------------*/
    public static void setPushStatus(final String serverUrl, final int status,final ApiCallback apiCallback) {
        // Sends the device's push status. A login timeout reply is retried once after a re-login.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            // status goes into "d" as a JSON number and into the flat parameters as text.
            d.put(ApiParams.ChangeStatus.STATUS, status);

            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("dt", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.UPDATE_DEVICE_STATUS);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.ChangeStatus.STATUS, String.valueOf(status));
            execParams.put("d", d.toString());

            ApiMethods setPushStatus = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) throws ApiException, JSONException {
                    Log.i("Response setPushStatus", response.toString());
                    if (response.getString("st").contentEquals("ok")) {
                        if (apiCallback != null) {
                            apiCallback.onSuccess(response);
                        }
                    } else {
                        if (response.has("code")) {
                            // Only a reply with code SC_LOGIN_TIMEOUT and saved credentials leads
                            // to a new login; every other non-ok reply is thrown as an
                            // ApiException.
                            if (response.getInt("code") == ApiException.SC_LOGIN_TIMEOUT) {
                                if (remember()) {
                                    login(fasttestServerUrl(), username(), password(), new ApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) throws ApiException, JSONException {
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication
                                                    .getInstance()).edit();
                                            String tokenLogin;
                                            if (response.has("token")) {
                                                tokenLogin = response.getString("token");
                                                editor.putString("loggedServerToken", tokenLogin);
                                                editor.apply();
                                                // The request is sent again only when the login
                                                // reply holds a token. A reply without one ends here
                                                // without reaching apiCallback.
                                                setPushStatus(serverUrl, status, apiCallback);
                                                Log.i("background 440", " login");
                                            }
                                        }

                                        @Override
                                        public void onFail(ApiException e) {
                                            Log.i("remember true", "fail login again");
                                            if (apiCallback != null) {
                                                apiCallback.onFail(e);
                                            }
                                        }
                                    });
                                } else {
                                    // Unlike executeRule, a timeout without saved credentials
                                    // throws the reply and does not log out.
                                    throw new ApiException(response);
                                }
                            } else {
                                throw new ApiException(response);
                            }
                        } else {
                            throw new ApiException(response);
                        }
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("setPushStatus: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            setPushStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("setPushStatus: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /* ------------ CLEAR DEVICE ----------------------*/
    public static void clearDeviceFromServer(final String serverUrl, final ApiCallback apiCallback) {
        // Asks the server to drop this device, identified by the stored or Firebase token sent
        // both in "d" as "dt" and as the flat token parameter.
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("dt", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.CLEAR_DEVICE);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put("d", d.toString());

            ApiMethods clearServerApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) throws ApiException, JSONException {
                    if (response.getString("st").contentEquals("ok")) {
                        if (apiCallback != null) {
                            apiCallback.onSuccess(response);
                        }
                    } else {
                        throw new ApiException(response);
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("clearDeviceFromServer: ", e.getMessage());
                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                    }
                }
            });
            clearServerApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("clearDeviceFromServer: ", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }
    /* ------------ SET DEVICE BACKGROUND ----------------------*/
    public static void setBackgroundDeviceState(final String serverUrl, final int newStatus, final Context c,final ApiCallback apiCallback){
        // Reports the device's background state. A login timeout is handled both in a successful
        // reply carrying the code and in the onFail path.
        Log.i("API","entro en setbackgrounddevicestate");
        try {
            Map<String, String> execParams = new HashMap<>();
            JSONObject d = new JSONObject();

            d.put(ApiParams.ChangeStatus.STATUS, newStatus);

            String tokenDevice = token();
            if (tokenDevice == null) {
                tokenDevice = FirebaseInstanceId.getInstance().getToken();
            }
            d.put("dt", tokenDevice);

            execParams.put(ApiParams.ACTION, ApiActions.UPDATE_BACKGROUND_STATUS);
            execParams.put(ApiParams.TOKEN, tokenDevice);
            execParams.put(ApiParams.ChangeStatus.STATUS, String.valueOf(newStatus));
            execParams.put("d", d.toString());

            ApiMethods bgStateApi = new ApiMethods(ApiMethods.RequestMethod.POST, "http://" + serverUrl + "/AppSrv", execParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) throws ApiException, JSONException {
                    Log.i("success background",response.toString());
                    // A reply without "code" counts as no timeout. This check runs before the "st"
                    // test, so after starting a re-login the method still goes on to that test
                    // below.
                    if (response.has("code")?response.getInt("code") == ApiException.SC_LOGIN_TIMEOUT:false){
                        if(remember()){
                            login(fasttestServerUrl(), username(), password(), new Api.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject response) throws ApiException, JSONException {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication
                                            .getInstance()).edit();
                                    String tokenLogin;
                                    if (response.has("token")) {
                                        tokenLogin = response.getString("token");
                                        editor.putString("loggedServerToken", tokenLogin);
                                        editor.apply();
                                        setBackgroundDeviceState(serverUrl,newStatus,c,apiCallback);
                                        Log.i("background 440", " login");
                                    }
                                }

                                @Override
                                public void onFail(ApiException e) {
                                    Log.i("remember true", "fail login again");
                                }
                            });
                        }else {
                            // Here the logout goes through doLogout, while the onFail path below
                            // uses logoutSimple.
                            IplaceApplication.doLogout(c);
                        }
                    }
                    // A timeout reply is also non-ok, so it is thrown here even when a re-login
                    // has just been started.
                    if (response.getString("st").contentEquals("ok")) {
                        if (apiCallback != null) {
                            apiCallback.onSuccess(response);
                        }
                    } else {
                        throw new ApiException(response);
                    }
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("setBGDeviceState: ", e.getMessage());

                    if (apiCallback != null) {
                        apiCallback.onFail(e);
                        // As in loadAllData, the retry only runs when apiCallback is non-null, and
                        // the caller's onFail has already run.
                        if (e.getErrorCode() == ApiException.SC_LOGIN_TIMEOUT) {
                            if (remember()) {
                                login(fasttestServerUrl(), username(), password(), new ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) throws ApiException, JSONException {

                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
                                        String tokenLogin;

                                        if (response.has("token")) {
                                            tokenLogin = response.getString("token");
                                            editor.putString("loggedServerToken", tokenLogin);
                                            editor.apply();
                                            setBackgroundDeviceState(serverUrl, newStatus, c, apiCallback);
                                            Log.i("background", " login");
                                        } else {
                                            IplaceApplication.logoutSimple(c);
                                        }
                                    }

                                    @Override
                                    public void onFail(ApiException e) {
                                        Log.i("remember true", "fail login again");
                                    }
                                });
                            } else {
                                Log.i("remember", "false");
                                IplaceApplication.logoutSimple(c);
                            }
                        }
                    }
                }
            });
            bgStateApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            try {
                Log.e("setBGDeviceStatecatch:", e.getMessage());
                throw new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR,e);
            } catch (ApiException e1) {
                if (apiCallback != null) {
                    apiCallback.onFail(e1);
                }
            }
        }
    }

    /* ------------ IMP INTERFACE ----------------------*/

    public interface ApiCallback {
        /**
         * onSuccess may throw. The request methods above use this to turn a non-ok or malformed
         * reply into an exception inside their ApiMethods callbacks.
         */
        void onSuccess(JSONObject response) throws ApiException, JSONException;

        void onFail(ApiException e);
    }

    /**
     * Names of the flat request parameters and of reply fields, grouped by request. Some inner
     * keys such as the notification "id" go into both the flat map and the "d" object.
     */
    public class ApiParams {
        /**
         * Every request sends ACTION with one of the ApiActions names. Most also send TOKEN.
         */
        public static final String ACTION = "action";
        public static final String TOKEN = "token";
        public static final String OPERATION = "op";

        public class PingParams {
            public static final String PING = "ping";
            public static final String PONG = "pong";
        }

        /**
         * SECTIONS, CAMERAS, RULES, GADGETS and TASKS name the arrays that the parsers read from
         * the getAllData msg object. MODE and VERSION are request parameters.
         */
        public class GetAllDataParams {
            public static final String MODE = "mode";
            public static final String VERSION = "version";
            public static final String SECTIONS = "sections";
            public static final String CAMERAS = "cameras";
            public static final String RULES = "rules";
            public static final String GADGETS = "gadgets";
            public static final String TASKS = "tasks";
        }

        /**
         * USER, PASSWORD and DEVICE_TYPE are the flat login parameters sent by login.
         */
        public class LoginParams {
            public static final String ID = "id";
            public static final String PASSWORD = "password";
            public static final String USER = "user";
            public static final String UUID = "uuid";
            public static final String LANG = "lang";
            public static final String DEVICE_TYPE = "deviceType";
        }

        class SetLiteralParams {
            static final String GADGET = "gadget";
            static final String LITERAL = "literal";

        }

        public class SetElementParams {
            public static final String VALUE = "value";
            public static final String ID = "id";
            public static final String STATUS = "status";
            public static final String UPDATED = "updated";
            public static final String LASTSTATUSCHANGE = "lastStatusChange";
        }

        /**
         * Flat parameter names for setValue: the element id and its value, decimal point already
         * normalized.
         */
        public class SetValueParams {
            public static final String VALUE = "value";
            public static final String ELEMENT = "element";
        }

        public class ExecRuleParams {
            public static final String RULE = "rule";
        }

        /**
         * DATE_FROM and DATE_TO go out as "d1" and "d2", in the yyyy-MM-dd HH:mm:ss form set in
         * loadChartData.
         */
        public class GetChartDataParams {
            public static final String ID = "id";
            public static final String IS_BINARY = "binary";
            public static final String DATE_FROM = "d1";
            public static final String INTERVAL = "interval";
            public static final String DATE_TO = "d2";
            public static final String CURRENT_VALUE = "currentValue";
            public static final String DATA = "data";
        }

        /**
         * Shared by setStatus, setPushStatus and setBackgroundDeviceState, which all send their
         * status under "status".
         */
        public class ChangeStatus {
            public static final String TASK = "task";
            public static final String STATUS = "status";
        }

        /**
         * NOTIFICATION_ID_FROM is the start id sent by loadNotifications. NOTIFICATIONS names the
         * array it reads from msg.
         */
        public class GetNotificationParams {
            public static final String NOTIFICATION_ID_FROM = "id";
            public static final String NOTIFICATIONS = "notifications";
        }
    }

    /**
     * Values sent under the "action" parameter. Each tells the server endpoint which operation a
     * POST asks for.
     */
    public class ApiActions {
        static final String GET_ZONE = "getZone";
        static final String LOGIN = "login";

        static final String PING = "ping";
        static final String GET_ALL_DATA = "getAllData";
        static final String SET_VALUE = "setValue";
        static final String EXEC_RULE = "execRule";
        static final String UPDATE_DEVICE_STATUS = "updateDeviceStatus";
        static final String CHANGE_TASK_STATUS = "changeTaskStatus";
        static final String CLEAR_DEVICE = "clearDevice";
        static final String GET_NOTIFICATIONS = "getNotifications";
        static final String GET_CHART_DATA = "getChartData";
        static final String UPDATE_BACKGROUND_STATUS = "updateBackgroundStatus";
    }

}
