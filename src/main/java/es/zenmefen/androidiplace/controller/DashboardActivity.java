/*
 * Shows a grid of summary cards for the logged-in server's gadgets, built from local database
 * queries plus one weather card filled by an asynchronous weather request. onCreate registers a
 * broadcast receiver. It then inserts the weather card at index 0 and starts the request. Next it
 * appends one card per category whose visibility flag is set, and binds the shared card list to a
 * RecyclerView. Later the weather callback, status broadcasts and element-value broadcasts change
 * entries of that same list and notify the adapter at the matching position. Tapping a card that
 * holds gadgets opens a dialog listing them.
 */
package es.zenmefen.androidiplace.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.interfaces.RestOpenWeatherApi;
import es.zenmefen.androidiplace.model.beans.Dashboard;
import es.zenmefen.androidiplace.model.beans.Element;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.beans.OpenWeatherApi.OpenWeather;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.AutoFitGridLayoutManager;
import es.zenmefen.androidiplace.util.ServiceGeneratorWeather;
import es.zenmefen.androidiplace.util.Util;
import es.zenmefen.androidiplace.view.AdapterDashboard;
import es.zenmefen.androidiplace.view.AdapterDashboardDialog;
import es.zenmefen.androidiplace.view.AdapterGadgets;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements AdapterDashboard.ItemListener so that taps on cards reach onItemClick; the activity
 * itself is also passed to the adapter as the context.
 */
public class DashboardActivity extends AppCompatActivity implements AdapterDashboard.ItemListener {
    private static String TAG = "DashboardActivity";
    /**
     * Card list shared by every method here. When the weather card is enabled it sits at index 0,
     * and setUpView only appends after it. Updates change entries in place and then notify the
     * adapter at the same index.
     */
    ArrayList<Dashboard> arrayList = new ArrayList<>();
    AdapterDashboard adapter;
    RecyclerView recyclerView;
    /**
     * Opened in onCreate before setUpWeather and setUpView read it. Every visibility flag read
     * from it defaults to true when absent.
     */
    SharedPreferences prefs;
    /**
     * Replaced in onRestart. The constructor registers it, so the field always holds the
     * registered instance that onStop unregisters.
     */
    private DomoticBroadCastReceiver domoticBroadCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        recyclerView = findViewById(R.id.recyclerView);
        // With no item animator, the many notifyItemChanged calls below redraw a card directly,
        // without an animated change.
        recyclerView.setItemAnimator(null);
        // The preference file is named after the logged server UUID, so each server keeps its own
        // set of dashboard visibility flags.
        prefs = getSharedPreferences(Api.loggedServerUUID(), MODE_PRIVATE);
        ((TextView) findViewById(R.id.center_title)).setText(getString(R.string.dashboard));
        // The back arrow in the header reuses onBackPressed, so it plays the same exit transition
        // as the system back key.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
        //Listener domotic
        domoticBroadCastReceiver = new DomoticBroadCastReceiver(this);

        // Order matters here. setUpWeather inserts its card at index 0 before setUpView appends
        // the rest, and the weather callback later writes to arrayList.get(0). Retrofit on Android
        // delivers callbacks on the main thread, so setUpView and its adapter are in place before
        // the response is handled.
        setUpWeather();
        setUpView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration done in the receiver's constructor, in onCreate or onRestart.
        // No broadcast updates arrive while the activity is stopped.
        unregisterReceiver(domoticBroadCastReceiver);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Building a new receiver registers it again, because its constructor calls
        // registerReceiver. This pairs each onStop unregistration with one fresh registration on
        // return.
        domoticBroadCastReceiver = new DomoticBroadCastReceiver(this);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Read from the default shared preferences, not the per-server prefs field. The value is 0
        // when the key has never been written.
        final long ping = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("loggedFastServerPingms", 0L);
        // The stored ping in milliseconds is handed to Util to choose the status bar tint.
        Util.tintStatusBarDependsOnMs(this, ping);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide animation applies to this activity as it finishes.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onItemClick(Dashboard item) {
        // Cards whose gadget list is empty ignore the tap. A lights card with 0 lights on, or an
        // erroneous card with no entries, opens no dialog.
        if (!item.getGadgets().isEmpty()) {
            //Crear una instancia de la vista que manejaremos
            View viewInflated = View.inflate(this, R.layout.dialog_dashboard, null);

            //Eventos de la lvdialogo
            ListView listView = (ListView) viewInflated.findViewById(R.id.lvDashboardDialog);
            // The dialog adapter gets the card's gadget list, which holds only the filtered
            // gadgets (on, off or erroneous), together with the card id.
            AdapterDashboardDialog adapter = new AdapterDashboardDialog(this, item.getGadgets(), item.getId());
            listView.setAdapter(adapter);

            // Construimos nuestro diálogo
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Title comes from the first gadget's type id via getTitle. get(0) cannot fail here
            // because the list was checked non-empty above.
            builder.setTitle(getTitle(item.getGadgets().get(0).getType().getId()));
            // The erroneous card, built with "0", can hold gadgets of any type. Its title is
            // replaced so it does not depend on whichever gadget is first.
            if (item.getId().equals("0")) {
                builder.setTitle(R.string.erroneousElements);
            }

            // Seteamos un icono al dialogo
            Drawable drawable = null;
            // Context.getDrawable(int) exists only from API 21, so older devices leave drawable
            // null and the dialog shows no icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getDrawable(item.getDrawable());
            }

            if (drawable != null) {
                // The drawable is wrapped with DrawableCompat so the tint call works through the
                // compat layer, then tinted black before it is set as the dialog icon.
                Drawable wrapDrawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(wrapDrawable, Color.BLACK);
                builder.setIcon(wrapDrawable);
            }

            //Agregar la vista al builder
            builder.setView(viewInflated);

            // The dialog can be dismissed by back or outside touch as well as by the OK button
            // below.
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.check_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    //Titulo del dialogo segun el id de tipo de gadget
    private String getTitle(int type){
        // Maps a gadget type id to the dialog title. Ids are grouped the same way as the cards: 6
        // and 24 share one title, and 3, 7 and 14 share another. An id not listed returns an empty
        // string, so the dialog gets a blank title.
        String title = "";

        switch (type){
            case 4:
                title = getResources().getString(R.string.title_lights_on);
                break;
            case 6:
            case 24:
                title = getResources().getString(R.string.title_climas_on);
                break;
            case 47:
                title = getResources().getString(R.string.title_blinds_on);
                break;
            case 10:
                title = getResources().getString(R.string.title_switches_on);
                break;
            case 3:
            case 7:
            case 14:
                title = getResources().getString(R.string.title_security_on);
                break;
            case 48:
                title = getResources().getString(R.string.title_state_wrong);
                break;
            case 11:
                title = getResources().getString(R.string.title_devices_off);
                break;
        }

        return title;
    }

    /**
     * Builds every category card in a fixed order. Each block queries the database for that
     * category's types, filters with getGadetsOn or getGadetsOff, and formats a "on/total"
     * fraction plus one to three messages. A card is skipped when its preference flag is false,
     * which shifts the positions of later cards.
     */
    private void setUpView() {

        // The erroneous card shows only a count, not a fraction. With none erroneous the fraction
        // is empty and the card gets the check icon and the correct-state text. For example, 3
        // erroneous gadgets give fraction "3", the warning icon and formatMessage(0, 3).
        if (prefs.getBoolean("erroneousDashboardVisible", true)) {
            //Obtener dispositivos erroneos
            ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardErroneous(Api.loggedServerUUID());
            // Computed before the empty check, and replaced with "" when the list is empty.
            String fraction = String.valueOf(gadgets.size());
            if (gadgets.isEmpty()) {
                fraction = "";
                // The "0" passed here is the marker that onItemClick and updateStatusGadgets
                // compare with getId(); the other cards pass a color string in that position.
                arrayList.add(new Dashboard(R.string.erroneous, R.drawable.ic_check_circle_white_48dp, "0", fraction, getString(R.string.correct_state), "", "", gadgets));
            } else {
                arrayList.add(new Dashboard(R.string.erroneous, R.drawable.ic_warning_white_48dp, "0", fraction, formatMessage(0, gadgets.size()), "", "", gadgets));
            }
        }

        // Lights card. For example, 2 of 5 type-4 gadgets on gives fraction "2/5" and
        // formatMessage(4, 2). Only the gadgets that are on go into the card's list.
        if (prefs.getBoolean("lightsDashboardVisible", true)) {
            //Obtener luces encendidas
            ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "4");
            ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
            arrayList.add(new Dashboard(R.string.lights, R.drawable.ic_lightbulb_outline_white_48dp, "#09A9FF", fraction, formatMessage(4, gadgetsOn.size()), "", "", gadgetsOn));
        }

        // The security card merges three type ids. The fraction total is the sum of the three
        // query sizes. Each type gets its own message line: windows (3) in message1, motion (7) in
        // message2, doors (14) in message3.
        if (prefs.getBoolean("securityDashboardVisible", true)) {
            //Obtener ventanas, puerta y movimiento abiertas
            ArrayList<Gadget> gadgetsWindows = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "3");
            ArrayList<Gadget> gadgetsMov = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "7");
            ArrayList<Gadget> gadgetsDoor = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "14");
            // The merged list is not used by the card; the total below is summed from the three
            // lists directly.
            ArrayList<Gadget> gadgets = new ArrayList<>();
            gadgets.addAll(gadgetsWindows);
            gadgets.addAll(gadgetsMov);
            gadgets.addAll(gadgetsDoor);

            ArrayList<Gadget> gadgetsOnWindows = getGadetsOn(gadgetsWindows);
            ArrayList<Gadget> gadgetsOnMov = getGadetsOn(gadgetsMov);
            ArrayList<Gadget> gadgetsOnDoor = getGadetsOn(gadgetsDoor);
            ArrayList<Gadget> gadgetsOn = new ArrayList<>();
            gadgetsOn.addAll(gadgetsOnWindows);
            gadgetsOn.addAll(gadgetsOnMov);
            gadgetsOn.addAll(gadgetsOnDoor);

            // For example, 1 window, 0 motion and 2 doors on out of 4, 2 and 3 gives "3/9".
            // message2 then comes out empty, because formatMessage returns "" for 0.
            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgetsWindows.size() + gadgetsMov.size() + gadgetsDoor.size()));
            arrayList.add(new Dashboard(R.string.security, R.drawable.ic_security_white_48dp, "#673BB7", fraction,
                    formatMessage(3, gadgetsOnWindows.size()),
                    formatMessage(7, gadgetsOnMov.size()),
                    formatMessage(14, gadgetsOnDoor.size()),
                    gadgetsOn));
        }

        // Blinds use type 47, where getGadetsOn counts a gadget as on when its value is anything
        // but 100.
        if (prefs.getBoolean("blindsDashboardVisible", true)) {
            //Obtener persianas abiertas
            ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "47");
            ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
            arrayList.add(new Dashboard(R.string.blinds, R.drawable.ic_line_weight_white_48dp, "#607D8B", fraction, formatMessage(47, gadgetsOn.size()), "", "", gadgetsOn));
        }

        // Plugs card for type 10, with the same "on/total" shape as the lights card.
        if (prefs.getBoolean("switchsDashboardVisible", true)) {
            //Obtener interruptores encendidos
            ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "10");
            ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
            arrayList.add(new Dashboard(R.string.plugs, R.drawable.ic_power_white_48dp, "#F94336", fraction, formatMessage(10, gadgetsOn.size()), "", "", gadgetsOn));
        }

        // Climate merges types 6 and 24. getGadetsOn reads type 24 from its third element, and the
        // other type from its first. message1 carries the type-24 count and message2 the type-6
        // count. The gadget list puts type 6 entries first.
        if (prefs.getBoolean("climaDashboardVisible", true)) {
            //Obtener elementos de clima
            ArrayList<Gadget> gadgetsHeatings = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "6");
            ArrayList<Gadget> gadgetsClimas = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "24");
            ArrayList<Gadget> gadgets = new ArrayList<>();
            gadgets.addAll(gadgetsHeatings);
            gadgets.addAll(gadgetsClimas);

            ArrayList<Gadget> gadgetsOnClimas = getGadetsOn(gadgetsClimas);
            ArrayList<Gadget> gadgetsOnHeatings = getGadetsOn(gadgetsHeatings);
            ArrayList<Gadget> gadgetsOn = new ArrayList<>();
            gadgetsOn.addAll(gadgetsOnHeatings);
            gadgetsOn.addAll(gadgetsOnClimas);

            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgetsHeatings.size() + gadgetsClimas.size()));
            arrayList.add(new Dashboard(R.string.climatization, R.drawable.ic_toys_white_48dp, "#0A9B88", fraction,
                    formatMessage(24, gadgetsOnClimas.size()),
                    formatMessage(6, gadgetsOnHeatings.size()),
                    "", gadgetsOn));
        }

        // Network card. The fraction still counts gadgets on, but the message counts those not on,
        // and the dialog list is the getGadetsOff result.
        if (prefs.getBoolean("networkDashboardVisible", true)) {
            //Obtener dispositivos de la red
            ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "11");
            ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
            ArrayList<Gadget> gadgetsOff = getGadetsOff(gadgets);
            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
            // Derived as total minus on, so a gadget whose first value is null also counts as off
            // here. For example, 5 devices with 3 on gives "3/5" and formatMessage(11, 2).
            int off = gadgets.size() - gadgetsOn.size();
            arrayList.add(new Dashboard(R.string.red, R.drawable.ic_devices_white_48dp, "#3E51B1", fraction, formatMessage(11, off), "", "", gadgetsOff));
        }

        // Same pattern as the network card, for type 48: the fraction counts on, and the message
        // and list use the off side.
        if (prefs.getBoolean("statesDashboardVisible", true)) {
            //Obtener estados de otras familias
            ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "48");
            ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
            ArrayList<Gadget> gadgetsOff = getGadetsOff(gadgets);
            String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
            int off = gadgets.size() - gadgetsOn.size();
            arrayList.add(new Dashboard(R.string.states, R.drawable.ic_toll_white_48dp, "#297D8B", fraction, formatMessage(48, off), "", "", gadgetsOff));
        }

        // Built only after every card has been appended. Methods that check adapter for null do
        // nothing until this line has run.
        adapter = new AdapterDashboard(this, arrayList, this);
        recyclerView.setAdapter(adapter);
        // The grid manager is given 150 dp converted to pixels by Util.convertDpToPixel.
        AutoFitGridLayoutManager manager = new AutoFitGridLayoutManager(this, Util.convertDpToPixel(150.0F));
        recyclerView.setLayoutManager(manager);
    }


    /**
     * Returns the count, a space, then a singular string when count is 1 or a plural one when
     * count is above 1. A count of 0 or less returns "". An idFamily not listed still returns "N "
     * with nothing after it. For example, formatMessage(10, 3) gives "3 " followed by the
     * switches_on text.
     */
    private String formatMessage(int idFamily, int count) {
        String message = "";
        if (count == 1) {
            message = String.valueOf(count).concat(" ");
            switch (idFamily) {
                case 4:
                    message = message.concat(getResources().getString(R.string.light_on));
                    break;
                case 10:
                    message = message.concat(getResources().getString(R.string.switch_on));
                    break;
                case 3:
                    message = message.concat(getResources().getString(R.string.window_opened));
                    break;
                case 7:
                    message = message.concat(getResources().getString(R.string.movement_sensor));
                    break;
                case 14:
                    message = message.concat(getResources().getString(R.string.door_opened));
                    break;
                case 47:
                    message = message.concat(getResources().getString(R.string.blind_opened));
                    break;
                case 24:
                    message = message.concat(getResources().getString(R.string.clima_on));
                    break;
                case 6:
                    message = message.concat(getResources().getString(R.string.heating_on));
                    break;
                case 11:
                    message = message.concat(getResources().getString(R.string.device_disconnected));
                    break;
                case 0:
                    message = message.concat(getResources().getString(R.string.erroneousState));
                    break;
                case 48:
                    message = message.concat(getResources().getString(R.string.state_error));
                    break;
            }
        } else if (count > 1) {
            // The plural branch mirrors the singular one above, with the same family ids.
            message = String.valueOf(count).concat(" ");
            switch (idFamily) {
                case 4:
                    message = message.concat(getResources().getString(R.string.lights_on));
                    break;
                case 10:
                    message = message.concat(getResources().getString(R.string.switches_on));
                    break;
                case 3:
                    message = message.concat(getResources().getString(R.string.windows_opened));
                    break;
                case 7:
                    message = message.concat(getResources().getString(R.string.movement_sensors));
                    break;
                case 14:
                    message = message.concat(getResources().getString(R.string.doors_opened));
                    break;
                case 47:
                    message = message.concat(getResources().getString(R.string.blinds_opened));
                    break;
                case 24:
                    message = message.concat(getResources().getString(R.string.climas_on));
                    break;
                case 6:
                    message = message.concat(getResources().getString(R.string.heatings_on));
                    break;
                case 11:
                    message = message.concat(getResources().getString(R.string.devices_disconnected));
                    break;
                case 0:
                    message = message.concat(getResources().getString(R.string.erroneousStates));
                    break;
                case 48:
                    message = message.concat(getResources().getString(R.string.states_error));
                    break;
            }
        }
        return message;
    }

    private void setUpWeather(){
        // The weather card is inserted first with placeholder text and drawable 0. A success or a
        // failure later finds it at index 0, or by its title string.
        if (prefs.getBoolean("weatherDashboardVisible", true)) {
            //Item weather
            arrayList.add(0, new Dashboard(R.string.weather, 0, "#4BAA50", " \u00baC", "", getResources().getString(R.string.humidity) + "  %", getResources().getString(R.string.wind) + " m/s", new ArrayList<Gadget>()));

            // The request asks for the zone's latitude and longitude from Api, with the key string
            // passed as the last argument.
            RestOpenWeatherApi apiService = ServiceGeneratorWeather.createService(RestOpenWeatherApi.class);
            Call<OpenWeather> call = apiService.getWheatherReportCoordinates(Api.latitudeZone(), Api.longitudeZone(), "YOUR_OPENWEATHERMAP_API_KEY");

            // enqueue runs the request off the main thread. Exactly one of onResponse or onFailure
            // is then called.
            call.enqueue(new Callback<OpenWeather>() {
                @Override
                public void onResponse(@NonNull Call<OpenWeather> call, @NonNull Response<OpenWeather> response) {
                    Log.i(TAG, response.toString());

                    // Only HTTP 200 is treated as success. Any other code, including other 2xx
                    // codes, shows the failure card.
                    if (response.code() == 200) {
                        // Any exception while reading the body, such as a null nested object, is
                        // caught and turned into the failure card.
                        try {
                            OpenWeather weatherResponse = response.body();
                            // Temperature is truncated to an int before 273 is subtracted. For
                            // example, 293.8 becomes 293 and then 20, shown as "20ºC".
                            if (weatherResponse != null) {
                                //Kelvin a grados Celsius
                                Integer temperature = weatherResponse.getMain().getTemp().intValue() - 273;
                                Integer humidity = weatherResponse.getMain().getHumidity();
                                // Wind speed is truncated toward zero, so 4.9 is shown as "4 m/s".
                                Integer wind = weatherResponse.getWind().getSpeed().intValue();

                                // The icon comes from the first weather entry only. Without one,
                                // the card keeps the drawable it already had.
                                if (weatherResponse.getWeather() != null && !weatherResponse.getWeather().isEmpty()) {
                                    String icon = weatherResponse.getWeather().get(0).getIcon();
                                    // A null icon code makes the String switch in
                                    // getDrawableWeatherIcon throw, and the catch below then shows
                                    // the failure card.
                                    int drawable = getDrawableWeatherIcon(icon);
                                    // Index 0 is the weather card because setUpWeather inserted it
                                    // there and setUpView only appends.
                                    arrayList.get(0).setDrawable(drawable);
                                }

                                arrayList.get(0).setFraction(temperature.toString().concat("\u00baC"));
                                // message1 is set to the name returned with the report.
                                arrayList.get(0).setMessage1(weatherResponse.getName());
                                arrayList.get(0).setMessage2(getResources().getString(R.string.humidity) + ": " + humidity.toString().concat("%"));
                                arrayList.get(0).setMessage3(getResources().getString(R.string.wind) + ": " + wind.toString().concat(" m/s"));

                                // The whole grid is refreshed here, while the other update paths
                                // notify a single item.
                                adapter.notifyDataSetChanged();
                            } else {
                                setUpWeatherFailed();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            setUpWeatherFailed();
                        }

                    } else {
                        setUpWeatherFailed();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<OpenWeather> call, @NonNull Throwable t) {
                    // Network or parse failures before any response reach here and show the
                    // failure card.
                    setUpWeatherFailed();
                }
            });
        }
    }

    /**
     * Maps an icon code string from the weather report to a drawable. 01n and 02n get the moon,
     * while 01d and 02d get the sun. Any code not listed falls back to the cloud drawable set at
     * the start.
     */
    private int getDrawableWeatherIcon(String icon) {
        int res = R.drawable.ic_cloud_queue_white_48dp;
        switch (icon) {
            case "01d":
            case "02d":
                res = R.drawable.ic_wb_sunny_white_48dp;
                break;
            case "03d":
            case "03n":
            case "04d":
            case "04n":
                res = R.drawable.ic_cloud_queue_white_48dp;
                break;
            case "09d":
            case "09n":
            case "10d":
            case "10n":
                res = R.drawable.ic_cloud_rain;
                break;
            case "11d":
            case "11n":
                res = R.drawable.ic_cloud_thunder;
                break;
            case "13d":
            case "13n":
                res = R.drawable.ic_cloud_snow;
                break;
            case "01n":
            case "02n":
                res = R.drawable.ic_moon;
                break;
        }

        return res;
    }

    /**
     * A gadget counts as on when: for type 24, its third element (index 2) is non-null and not
     * zero; for type 47, its first value is not 100; for any other type, its first value is not
     * zero. For example, a blind at "40" is on, a blind at "100" is off, and a light at "0.0" is
     * off. Values are parsed with Float.valueOf, so a non-numeric value throws
     * NumberFormatException.
     */
    public ArrayList<Gadget> getGadetsOn(ArrayList<Gadget> gadgets) {
        ArrayList<Gadget> gadgetsOn = new ArrayList<>();
        for (Gadget gadget : gadgets) {
            //Para el caso de climas pillamos el elemento de la tercera posicion
            if (gadget.getType().getId() == 24) {
                // A type-24 gadget with fewer than three elements is never counted as on.
                if(gadget.getElements().size() > 2) {
                    Element elementTemp = gadget.getElements().get(2);
                    // The null check short-circuits before parsing, so a null value is skipped
                    // rather than parsed.
                    if (elementTemp.getVal() != null && Float.valueOf(elementTemp.getVal()) != 0) {
                        gadgetsOn.add(gadget);
                    }
                }
            } else {
                // Only the first element decides for non-climate types. Other elements are
                // ignored.
                Element element = gadget.getElements().get(0);
                if (element.getVal() != null) {
                    if (gadget.getType().getId() == 47) {
                        if (Float.valueOf(element.getVal()) != 100) {
                            gadgetsOn.add(gadget);
                        }
                    } else {
                        if (Float.valueOf(element.getVal()) != 0) {
                            gadgetsOn.add(gadget);
                        }
                    }
                }else {
                    // A null first value leaves the gadget out and is logged under the
                    // AdapterGadgets class name.
                    Log.i(AdapterGadgets.class.getName(), "ElementNullValue - el: " + element.toString());
                }
            }
        }
        return gadgetsOn;
    }

    /**
     * Uses the same rules as getGadetsOn, inverted: zero, or 100 for type 47. Unlike getGadetsOn,
     * non-climate gadgets are checked on every element, and the gadget is added at the first
     * match.
     */
    public ArrayList<Gadget> getGadetsOff(ArrayList<Gadget> gadgets) {
        ArrayList<Gadget> gadgetsOff = new ArrayList<>();
        for (Gadget gadget : gadgets) {
            //Para el caso de climas pillamos el elemento de la tercera posicion
            if (gadget.getType().getId() == 24) {
                // Type-24 gadgets are judged only by their third element, so one with fewer than
                // three elements never appears in the off list.
                if(gadget.getElements().size() > 2) {
                    Element elementTemp = gadget.getElements().get(2);
                    if (elementTemp.getVal() != null && Float.valueOf(elementTemp.getVal()) == 0) {
                        gadgetsOff.add(gadget);
                    }
                }
            } else {
                for (Element element : gadget.getElements()) {
                    if (element.getVal() != null) {
                        if (gadget.getType().getId() == 47) {
                            if (Float.valueOf(element.getVal()) == 100) {
                                gadgetsOff.add(gadget);
                                // The break keeps each gadget in the result at most once, even
                                // when several of its elements match.
                                break;
                            }
                        } else {
                            // Exact float comparison. "0" and "0.0" both parse to 0 and match,
                            // while "0.01" does not.
                            if (Float.valueOf(element.getVal()) == 0) {
                                gadgetsOff.add(gadget);
                                break;
                            }
                        }
                    }else {
                        // Null values are logged and skipped, and the loop moves on to the next
                        // element of the same gadget.
                        Log.i(AdapterGadgets.class.getName(), "ElementNullValue - el: " + element.toString());
                    }
                }
            }
        }
        return gadgetsOff;
    }

    /**
     * Rebuilds the erroneous card, found by its "0" id, from a fresh database query. It does
     * nothing before setUpView has created the adapter or when that card is hidden.
     */
    private void updateStatusGadgets() {
        if (adapter != null && prefs.getBoolean("erroneousDashboardVisible", true)) {
            // The loop scans every card and does not stop at the first match.
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getId().equals("0")) {
                    //Actualizamos los gadgets erroneos
                    ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardErroneous(Api.loggedServerUUID());
                    // As in setUpView: no count, a check icon and the correct-state text when none is erroneous.
                    String fraction = gadgets.isEmpty() ? "" : String.valueOf(gadgets.size());
                    arrayList.get(i).setFraction(fraction);
                    arrayList.get(i).setDrawable(gadgets.isEmpty() ? R.drawable.ic_check_circle_white_48dp : R.drawable.ic_warning_white_48dp);
                    arrayList.get(i).setMessage1(gadgets.isEmpty() ? getString(R.string.correct_state) : formatMessage(0, gadgets.size()));
                    // The card's list is replaced, so a dialog opened later lists the current
                    // erroneous gadgets.
                    arrayList.get(i).setGadgets(gadgets);
                    // Only that position is redrawn, without a full refresh.
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * For an element id from a broadcast, looks up the gadgets owning it, then each gadget's type,
     * and rebuilds the card for that type from the database. When several owning gadgets share a
     * type, the same card is rebuilt once per gadget. A type not listed in the switch changes
     * nothing.
     */
    private void updateValueGadgets(String idElement) {

        // Both lookups are limited to the logged server's UUID.
        List<Integer> gadgetsIds = DAOIplace.getGadgetByElement(idElement, Api.loggedServerUUID());

        for (Integer id : gadgetsIds) {
            // The gadget id is passed to the DAO as a string.
            int typeId = DAOIplace.getTypeByIdGadget(String.valueOf(id), Api.loggedServerUUID());

            // Checked per gadget, so broadcasts that arrive before setUpView has run are dropped.
            if (adapter != null) {
                switch (typeId) {
                    case 4:
                        if (prefs.getBoolean("lightsDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                // Cards are found by their title resource, not by index, because
                                // hidden cards shift the positions of the others.
                                if (arrayList.get(i).getWidget() == R.string.lights) {
                                    // The whole category is queried again rather than patching one
                                    // gadget, so the fraction and message stay consistent with the
                                    // database.
                                    ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "4");
                                    ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    arrayList.get(i).setMessage1(formatMessage(4, gadgetsOn.size()));
                                    arrayList.get(i).setGadgets(gadgetsOn);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                    case 10:
                        if (prefs.getBoolean("switchsDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                // Plugs card, rebuilt the same way as the lights card above.
                                if (arrayList.get(i).getWidget() == R.string.plugs) {
                                    ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "10");
                                    ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    arrayList.get(i).setMessage1(formatMessage(10, gadgetsOn.size()));
                                    arrayList.get(i).setGadgets(gadgetsOn);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                    case 3:
                    case 7:
                    case 14:
                        // A change to any of types 3, 7 or 14 rebuilds the whole security card
                        // with all three message lines.
                        if (prefs.getBoolean("securityDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                if (arrayList.get(i).getWidget() == R.string.security) {
                                    ArrayList<Gadget> gadgetsWindows = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "3");
                                    ArrayList<Gadget> gadgetsMov = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "7");
                                    ArrayList<Gadget> gadgetsDoor = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "14");
                                    ArrayList<Gadget> gadgets = new ArrayList<>();
                                    gadgets.addAll(gadgetsWindows);
                                    gadgets.addAll(gadgetsMov);
                                    gadgets.addAll(gadgetsDoor);

                                    ArrayList<Gadget> gadgetsOnWindows = getGadetsOn(gadgetsWindows);
                                    ArrayList<Gadget> gadgetsOnMov = getGadetsOn(gadgetsMov);
                                    ArrayList<Gadget> gadgetsOnDoor = getGadetsOn(gadgetsDoor);
                                    ArrayList<Gadget> gadgetsOn = new ArrayList<>();
                                    gadgetsOn.addAll(gadgetsOnWindows);
                                    gadgetsOn.addAll(gadgetsOnMov);
                                    gadgetsOn.addAll(gadgetsOnDoor);

                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgetsWindows.size() + gadgetsMov.size() + gadgetsDoor.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    arrayList.get(i).setMessage1(formatMessage(3, gadgetsOnWindows.size()));
                                    arrayList.get(i).setMessage2(formatMessage(7, gadgetsOnMov.size()));
                                    arrayList.get(i).setMessage3(formatMessage(14, gadgetsOnDoor.size()));
                                    arrayList.get(i).setGadgets(gadgetsOn);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                    case 47:
                        if (prefs.getBoolean("blindsDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                // Blinds card, rebuilt with the value-100 rule applied by
                                // getGadetsOn.
                                if (arrayList.get(i).getWidget() == R.string.blinds) {
                                    ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "47");
                                    ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    arrayList.get(i).setMessage1(formatMessage(47, gadgetsOn.size()));
                                    arrayList.get(i).setGadgets(gadgetsOn);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                    // Either climate type rebuilds the combined card. message3, set to "" in
                    // setUpView, is left untouched here.
                    case 24:
                    case 6:
                        if (prefs.getBoolean("climaDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                if (arrayList.get(i).getWidget() == R.string.climatization) {
                                    ArrayList<Gadget> gadgetsHeatings = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "6");
                                    ArrayList<Gadget> gadgetsClimas = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "24");
                                    ArrayList<Gadget> gadgets = new ArrayList<>();
                                    gadgets.addAll(gadgetsHeatings);
                                    gadgets.addAll(gadgetsClimas);

                                    ArrayList<Gadget> gadgetsOnClimas = getGadetsOn(gadgetsClimas);
                                    ArrayList<Gadget> gadgetsOnHeatings = getGadetsOn(gadgetsHeatings);
                                    ArrayList<Gadget> gadgetsOn = new ArrayList<>();
                                    gadgetsOn.addAll(gadgetsOnHeatings);
                                    gadgetsOn.addAll(gadgetsOnClimas);

                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgetsHeatings.size() + gadgetsClimas.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    arrayList.get(i).setMessage1(formatMessage(24, gadgetsOnClimas.size()));
                                    arrayList.get(i).setMessage2(formatMessage(6, gadgetsOnHeatings.size()));
                                    arrayList.get(i).setGadgets(gadgetsOn);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                    // Network card. Here the message count is the size of the getGadetsOff result
                    // rather than total minus on.
                    case 11:
                        if (prefs.getBoolean("networkDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                if (arrayList.get(i).getWidget() == R.string.red) {
                                    ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "11");
                                    ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
                                    ArrayList<Gadget> gadgetsOff = getGadetsOff(gadgets);
                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    // The dialog list and the message both come from the off list.
                                    arrayList.get(i).setMessage1(formatMessage(11, gadgetsOff.size()));
                                    arrayList.get(i).setGadgets(gadgetsOff);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                    case 48:
                        if (prefs.getBoolean("statesDashboardVisible", true)) {
                            for (int i = 0; i < arrayList.size(); i++) {
                                // States card, rebuilt with the same on/off split as the network
                                // card.
                                if (arrayList.get(i).getWidget() == R.string.states) {
                                    ArrayList<Gadget> gadgets = DAOIplace.getGadgetsDashboardPerType(Api.loggedServerUUID(), "48");
                                    ArrayList<Gadget> gadgetsOn = getGadetsOn(gadgets);
                                    ArrayList<Gadget> gadgetsOff = getGadetsOff(gadgets);
                                    String fraction = String.valueOf(gadgetsOn.size()).concat("/").concat(String.valueOf(gadgets.size()));
                                    arrayList.get(i).setFraction(fraction);
                                    arrayList.get(i).setMessage1(formatMessage(48, gadgetsOff.size()));
                                    arrayList.get(i).setGadgets(gadgetsOff);
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }

                        break;
                }
            }
        }
    }

    /**
     * Resets the weather card to dash placeholders and the cloud-off icon. It matches the card by
     * title resource and notifies only that item. When the adapter is not built yet, nothing
     * changes and the card keeps its initial placeholders.
     */
    private void setUpWeatherFailed(){
        if (adapter != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getWidget() == R.string.weather) {
                    arrayList.get(i).setFraction("- \u00baC");
                    arrayList.get(i).setMessage1(getResources().getString(R.string.no_data));
                    arrayList.get(i).setMessage2(getResources().getString(R.string.humidity) + " - %");
                    arrayList.get(i).setMessage3(getResources().getString(R.string.wind) + " - m/s");
                    arrayList.get(i).setDrawable(R.drawable.ic_cloud_off_white_48dp);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * A non-static inner class, so onReceive can call this activity's update methods directly.
     * Creating an instance also registers it for the DOMOTIC_UPDATE action.
     */
    public class DomoticBroadCastReceiver extends BroadcastReceiver {
        /**
         * A Handler built without a Looper argument binds to the constructing thread. Here that is
         * the main thread, because instances are made in onCreate and onRestart.
         */
        private Handler handler = new Handler();

        public DomoticBroadCastReceiver(Context context) {
            IntentFilter filter = new IntentFilter("es.zenmefen.androidiplace.DOMOTIC_UPDATE");
            // Registration happens in the constructor, so every new DomoticBroadCastReceiver(this)
            // is already live. onStop is the only place it is unregistered.
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A status broadcast refreshes the erroneous card right away on the receiving thread,
            // before the value update below is posted.
            if (intent.hasExtra("status")) {
                Log.d(TAG, "has extra status");
                updateStatusGadgets();
            }

            // Extras are read now and captured as finals, because the Runnable runs after
            // onReceive has returned.
            final String uuid = intent.getStringExtra("uuid");
            final String id = intent.getStringExtra("id");
            // Posting moves the database work and card updates out of onReceive and runs them
            // later on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only broadcasts for the logged-in server are applied. Updates for any other
                    // uuid are dropped.
                    if (uuid.equals(Api.loggedServerUUID()))
                        updateValueGadgets(id);
                }
            });
        }
    }
}
