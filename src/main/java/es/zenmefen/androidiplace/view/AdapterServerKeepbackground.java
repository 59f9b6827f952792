/*
 * Lists saved places with their unread notification counts and, when a row is tapped, runs the
 * whole sign-in sequence for that place. A tap opens a progress dialog and asks Api to pick the
 * fastest address from the place's server and external IP. It then reads that address back from
 * default SharedPreferences and logs in. The login data is saved to preferences and to the place's
 * database row, and the zone coordinates may be fetched. Notifications and then all data are
 * loaded, and finally MainActivity starts. Each step starts from the previous step's success
 * callback. A missing fast URL or a failed login, notification load or full load dismisses the
 * dialog and shows a message; the last two also log out.
 */
package es.zenmefen.androidiplace.view;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.interfaces.RestIplace;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.beans.Zone;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.TimerWebsocket;
import es.zenmefen.androidiplace.util.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdapterServerKeepbackground extends ArrayAdapter<Place> {



    private static final String TAG = "AdapterServerKeepBack";

    /**
     * The constructor's context is used for the progress dialog, preferences, toasts and starting
     * MainActivity, not the parent view's context.
     */
    private final Context context;
    private List<Place> valuesList;


    public AdapterServerKeepbackground(Context context, List<Place> values) {
        super(context, R.layout.item_list_servers_keep_background, values);
        this.context = context;
        this.valuesList = values;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            final Place place = getItem(position);

            // A recycled row view is reused; a new one is inflated only when none is supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_servers_keep_background, parent, false);
            }

            TextView tv_place_name = (TextView)convertView.findViewById(R.id.tvServer);               //Nombre del Iplace
            TextView tv_Notifications = (TextView)convertView.findViewById(R.id.tv_count_notif);
            LinearLayout lelem = (LinearLayout)convertView.findViewById(R.id.linearLayout);

            if (place != null) {

                tv_place_name.setText(place.getName());
                // The unread count is turned into a String because setText(int) would treat a
                // number as a string resource id.
                tv_Notifications.setText(String.valueOf(DAOIplace.getNotReadnotifications(place.getUuid())));

                // The listener is replaced on every bind, so a recycled row always acts on the
                // place it currently shows.
                lelem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog stays up until one of the callbacks below dismisses it.
                        final ProgressDialog pDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.load), false);



                        // The runnable receives no URL. It reads the chosen address back from the
                        // loggedFastServerURL preference.
                        Api.calculateFastestPingUrl(place.getServer(), place.getIp_externa(), new Runnable() {
                            @Override
                            public void run() {

                                SharedPreferences configs = PreferenceManager.getDefaultSharedPreferences(context);
                                final String fastUrl = configs.getString("loggedFastServerURL", null);

                                // A null value means no address was stored, and the error3 toast
                                // is shown instead of logging in.
                                if (fastUrl != null) {

                                        Api.login(fastUrl, place.getLogin(), place.getPass(), new Api.ApiCallback() {

                                            @Override
                                            public void onSuccess(JSONObject response) {

                                                try {
                                                    Log.i(TAG, "loginSuccess - server: " + fastUrl);

                                                    // The id is read as a string and parsed. A
                                                    // non-numeric id throws NumberFormatException, which
                                                    // the JSONException catch below does not handle.
                                                    int idUser = Integer.parseInt(response.getString("id"));
                                                    final String uuid = response.getString("uuid");
                                                    String variabalLang;
                                                    final String lang;


                                                    // The language may come under "lang" or "l". If
                                                    // neither key is present, getString throws
                                                    // JSONException and the catch below reports it as a
                                                    // failure.
                                                    if (response.has("lang")) {

                                                        variabalLang = "lang";

                                                    } else {
                                                        variabalLang = "l";

                                                    }

                                                    lang = response.getString(variabalLang);


                                                    // This one editor is shared with the asynchronous
                                                    // zone callback. Each apply writes whatever has been
                                                    // put in the editor so far.
                                                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();                     //Guardamos datos del usuario
                                                    editor.putString("loggedServerName", place.getName());
                                                    editor.putString("loggedServerUUID", uuid);
                                                    editor.putInt("loggedServerUserID", idUser);
                                                    editor.putString("loggedFastServerURL", fastUrl);



                                                    // A token is optional. When present, it is saved
                                                    // together with the current time in milliseconds and
                                                    // used to fetch the zone.
                                                    if (response.has("token")) {

                                                        String token = response.getString("token");

                                                        editor.putString("loggedServerToken",token);
                                                        editor.putLong("dateLoggedServerToken",System.currentTimeMillis());

                                                        // A Retrofit client is built for each login against
                                                        // the fast address over http, with Gson turning the
                                                        // response body into a Zone.
                                                        RestIplace restApiService = new Retrofit.Builder()
                                                            .baseUrl( "http://" +fastUrl+ "/")
                                                            .addConverterFactory(GsonConverterFactory.create())
                                                            .build()
                                                            .create(RestIplace.class);


                                                        //Hacemos la llamada al servicio
                                                        Call<Zone> call = restApiService.getZone(token);

                                                        // enqueue returns immediately, so the steps below
                                                        // carry on. MainActivity may therefore start before
                                                        // the zone coordinates are written.
                                                        call.enqueue(new Callback<Zone>() {
                                                            @Override
                                                            public void onResponse(@NonNull Call<Zone> call, @NonNull Response<Zone> response) {

                                                                // A response that is not successful writes nothing,
                                                                // so any earlier latitudeZone and longitudeZone
                                                                // values stay as they were.
                                                                if (response.isSuccessful()) {

                                                                    try {

                                                                        Zone zone = response.body();

                                                                        // An empty body stores empty strings, so readers see
                                                                        // no coordinates rather than coordinates from an
                                                                        // earlier place.
                                                                        if (zone != null) {

                                                                            editor.putString("latitudeZone", zone.getLatitude());
                                                                            editor.putString("longitudeZone", zone.getLongitude());
                                                                            editor.apply();

                                                                        } else {
                                                                            editor.putString("latitudeZone", "");
                                                                            editor.putString("longitudeZone", "");
                                                                            editor.apply();
                                                                        }

                                                                    } catch (Exception e) {
                                                                        // Any error while reading the body gets the same
                                                                        // empty coordinates, and the error is logged.
                                                                        editor.putString("latitudeZone", "");
                                                                        editor.putString("longitudeZone", "");
                                                                        editor.apply();
                                                                        Log.e(TAG, e.toString());
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(@NonNull Call<Zone> call, @NonNull Throwable t) {
                                                                // A network or conversion failure also clears the
                                                                // coordinates to empty strings.
                                                                editor.putString("latitudeZone", "");
                                                                editor.putString("longitudeZone", "");
                                                                editor.apply();
                                                                Log.e(TAG, t.toString());
                                                            }
                                                        });

                                                    } else {
                                                        // Without a token, a token saved by an earlier login
                                                        // is removed from preferences.
                                                        editor.remove("loggedServerToken");
                                                    }

                                                    editor.putString("usernameLoggedIn", place.getLogin());
                                                    editor.putString("passwordLoggedIn", place.getPass());
                                                    // This apply writes the server name, UUID, user id,
                                                    // fast URL, token entries and credentials together,
                                                    // before the database and network steps run.
                                                    editor.apply();
                                                    Log.i(Api.class.getName(), " login Ok idUser= " + idUser + " uuid= " + uuid + " language= " + lang);


                                                    // The user id and language are written to the place
                                                    // row keyed by the UUID returned from login. The
                                                    // load flag further down is keyed by
                                                    // place.getUuid().
                                                    ContentValues cv = new ContentValues();
                                                    cv.put("idUser", idUser);
                                                    cv.put("lang", lang);

                                                    DAOIplace.bugArregla();
                                                    DAOIplace.updatePlace(uuid, cv);

                                                    String modo;
                                                    // A load value of 1 gives mode "p"; any other value,
                                                    // such as 0, gives "f".
                                                    if (place.getLoad() == 1) {
                                                        modo = "p";
                                                    } else {
                                                        modo = "f";
                                                    }

                                                    Log.i(TAG, "Modo: " + modo);
                                                    Integer lastNotifLog = DAOIplace.getMaxNotificationLog(Api.loggedServerUUID());
                                                    // The anonymous callbacks below can only capture
                                                    // effectively final variables, so modo is copied
                                                    // into finalModo.
                                                    final String finalModo = modo;
                                                    // Notifications load first, and the full data load
                                                    // starts only from their success callback.
                                                    Api.loadNotifications(fastUrl, lastNotifLog, new Api.ApiCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject response) {

                                                                Log.i(TAG, "Response: " + response.toString());
                                                                Api.loadAllData(fastUrl, finalModo, context, new Api.ApiCallback() {

                                                                    @Override
                                                                    public void onSuccess(JSONObject response) {

                                                                        // The dialog is closed before the database updates
                                                                        // and the activity start.
                                                                        pDialog.dismiss();

                                                                        // This reads load from the in-memory Place. After
                                                                        // the first full load with load 0, notifications for
                                                                        // the login UUID are marked read and the place's row
                                                                        // gets load 1.
                                                                        if (place.getLoad() == 0) {

                                                                            DAOIplace.updateReadNotification(uuid);
                                                                            ContentValues cvPlace = new ContentValues();
                                                                            cvPlace.put("load", 1);
                                                                            DAOIplace.updatePlace(place.getUuid(), cvPlace);
                                                                        }

                                                                        // The websocket timer is started only after all data
                                                                        // has loaded.
                                                                        TimerWebsocket.startTimer();

                                                                        Intent intent = new Intent(context, MainActivity.class);
                                                                        // With CLEAR_TOP, an existing MainActivity in the
                                                                        // task is brought forward and the activities above
                                                                        // it are closed. Starting an activity this way
                                                                        // without FLAG_ACTIVITY_NEW_TASK needs the context
                                                                        // to be an Activity.
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                        context.startActivity(intent);

                                                                    }

                                                                    @Override
                                                                    public void onFail(ApiException ex) {

                                                                        Log.i(TAG, "Fail: " + ex.toString());
                                                                        pDialog.dismiss();
                                                                        // Login has already saved session data by this
                                                                        // point, so a failed full load logs out before
                                                                        // showing the error.
                                                                        IplaceApplication.doLogout(context);
                                                                        ex.showToastMessage(context);

                                                                    }
                                                                });
                                                        }

                                                        @Override
                                                        public void onFail(ApiException ex) {

                                                            pDialog.dismiss();
                                                            IplaceApplication.doLogout(context);
                                                            // A failed notification load is handled like a
                                                            // failed full load: the dialog is closed, the user
                                                            // is logged out and the error is shown.
                                                            ex.showToastMessage(context);

                                                        }

                                                    });

                                                } catch (JSONException e) {
                                                    // A JSON parsing error is wrapped in an ApiException
                                                    // with SC_INTERNAL_SERVER_ERROR and passed to this
                                                    // callback's own onFail, so it shows the same kind
                                                    // of toast as a failed login.
                                                    pDialog.dismiss();
                                                    onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, e));
                                                }

                                            }

                                            @Override
                                            public void onFail(ApiException ex) {
                                                // When the login itself fails, this callback has
                                                // saved nothing yet, so it only closes the dialog
                                                // and shows the error, with no logout.
                                                pDialog.dismiss();
                                                ex.showToastMessage(context);

                                            }
                                        });

                                } else {
                                        // This path closes the dialog too, so the screen is not
                                        // left blocked when no fast address was stored.
                                        pDialog.dismiss();
                                        Util.toast(context, R.string.error3);

                                }
                            }

                        });



                    }
                });
            }

            // The row is returned whether it was newly inflated or recycled.
            return convertView;


        }





}
