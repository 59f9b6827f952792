/*
 * Shows a section's gadgets in a RecyclerView, turning each gadget's numeric type id into one of
 * eleven row layouts and filling that row with its current value, unit, favorite star and
 * type-specific controls. getItemViewType maps the type through getViewitem, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder restores swipe state and then hands the row
 * to GadgetViewHolder.bindGadgetAtPosition. That binder reads the shared gadgets list, the
 * typesHidden list and the grouping flag. Controls write back through Api.executeRule or
 * Api.setValue, with setValue calls made on new threads and view changes posted to the main
 * looper. Expanding a row can fetch seven days of history and load it into a WebView as query
 * parameters of a bundled chart page, while favorites and hidden groups are saved through
 * DAOIplace.
 */
package es.zenmefen.androidiplace.view;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.model.beans.Element;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.beans.TypeGadgets;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter holding one row per Gadget in the list passed to the constructor. That same list object
 * is changed here when a favorite is removed, so anyone holding it or reading getGadgets sees
 * those removals too.
 */
public class AdapterGadgets extends RecyclerView.Adapter<AdapterGadgets.GadgetViewHolder> {


    /**
     * Keys each swipe row by gadget id, so a row's open or closed swipe state follows the gadget
     * rather than the recycled view that happens to show it.
     */
    private final ViewBinderHelper binderHelper = new ViewBinderHelper();
    /**
     * Each successful chart fetch stores the asset URL it built for its gadget here, replacing any
     * earlier entry; as a HashMap keyed by the Gadget object, its keys depend on Gadget's equals
     * and hashCode.
     */
    private Map<Gadget, String> chartDataMap;
    private LayoutInflater mInflater;
    private List<Gadget> gadgets;
    /**
     * Grouped type ids (the type id, or the id divided by 1000 when it is 1000 or more) whose rows
     * are collapsed in this section. It is loaded from the database for the logged server and this
     * section, changed by header clicks, and any row whose grouped id is in it has its content
     * hidden.
     */
    private List<Integer> typesHidden;
    /**
     * When true, rows of the same grouped type share one header shown only on the first row of
     * each run, and tapping that header collapses or expands the run; when false, every row shows
     * its own header with gadget and section names.
     */
    private boolean typesAreGrouped;
    /**
     * Section id used to save hidden groups and checked against -10 when a favorite is removed.
     */
    private int id_section;
    private static String TAG = "AdapterGadgets";

    /**
     * Needs a logged server in Api when built, because the hidden group list is read from
     * DAOIplace for that server and section here and afterwards only kept in memory, with header
     * clicks writing each change back to the database.
     */
    public AdapterGadgets(Context context, int id_section, ArrayList<Gadget> gadgets, boolean typesAreGrouped) {
        super();
        this.id_section = id_section;
        // Keeps the caller's list itself, not a copy.
        this.gadgets = gadgets;
        this.typesHidden = DAOIplace.getTypeGadgetsVisibleOnSection(Api.loggedServerUUID(), id_section);
        this.typesAreGrouped = typesAreGrouped;
        this.chartDataMap = new HashMap<>();
        mInflater = LayoutInflater.from(context);
        // Opening one swipe row closes any other open row.
        this.binderHelper.setOpenOnlyOne(true);
    }


    /**
     * Builds a holder for the view type returned by getItemViewType, numbers 1 to 11 as produced
     * by getViewitem. Each number has its own layout, and all of them go through the same
     * GadgetViewHolder constructor, whose lookups leave a field null when that layout lacks the
     * view.
     */
    @Override
    public GadgetViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        View vista;
        switch (viewType) {
            case 1:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_input, parent, false);
                return new GadgetViewHolder(vista);
            case 2:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_output, parent, false);
                return new GadgetViewHolder(vista);
            case 3:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_output_store, parent, false);
                return new GadgetViewHolder(vista);
            case 4:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_mini, parent, false);
                return new GadgetViewHolder(vista);
            case 5:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_mini_big, parent, false);
                return new GadgetViewHolder(vista);
            case 6:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_mini_action, parent, false);
                return new GadgetViewHolder(vista);
            case 7:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_input_, parent, false);
                return new GadgetViewHolder(vista);
            case 8:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_adjustable_store, parent, false);
                return new GadgetViewHolder(vista);
            case 9:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_variator, parent, false);
                return new GadgetViewHolder(vista);
            case 10:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_estado, parent, false);
                return new GadgetViewHolder(vista);
            case 11:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_label, parent, false);
                return new GadgetViewHolder(vista);
            // Type 1 and any unexpected number both use the input layout.
            default:
                vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gadget_input, parent, false);
                return new GadgetViewHolder(vista);
        }
    }

    /**
     * The swipe state is bound before the row content is filled; rows whose layout has no
     * swipe_layout skip that step, since their swipeLayout field stays null.
     */
    @Override
    public void onBindViewHolder(final @NonNull GadgetViewHolder holder, final int position) {
        Log.i("ID: ", String.valueOf(gadgets.get(position).getIdGadget()));
        if (holder.swipeLayout != null)
            binderHelper.bind(holder.swipeLayout, String.valueOf(gadgets.get(position).getIdGadget()));
        holder.bindGadgetAtPosition(position);
    }

    /**
     * The layout comes from the gadget's raw type id, not the grouped id, so two gadgets of the
     * same group can still use different layouts: 23002 gets view type 5 and 23004 gets 4.
     */
    @Override
    public int getItemViewType(final int position) {
        return getViewitem(gadgets.get(position).getType().getId());
    }


    @Override
    public int getItemCount() {
        return gadgets.size();
    }


    /**
     * Shows one of five error toasts for codes 0 to 4 (error1 to error5); any other code shows
     * nothing. Posting to the main looper lets background API callbacks call this directly, since
     * a toast has to be created on a thread with a looper.
     */
    public void manageError(final Integer errorCode) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IplaceApplication app = IplaceApplication.getInstance();
                if (errorCode == 0)
                    Util.toast(app, R.string.error1);
                if (errorCode == 1)
                    Util.toast(app, R.string.error2);
                if (errorCode == 2)
                    Util.toast(app, R.string.error3);
                if (errorCode == 3)
                    Util.toast(app, R.string.error4);
                if (errorCode == 4)
                    Util.toast(app, R.string.error5);
            }
        });


    }

    /**
     * Cliente de WebView
     */
    class SwAWebClient extends WebViewClient {
        /**
         * Returning true makes the WebView ignore link navigation inside the chart pages; the
         * adapter's own loadUrl calls do not pass through this method, so charts still load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            return true; // disable link
        }
    }

    /**
     * Draws a bar chart for the gadget's first element over the last seven days. A loading GIF
     * from the assets is shown at once, then the Api callback builds the data string and loads
     * plot_bar.html with it. A gadget with no elements fetches nothing and keeps showing the
     * loading image.
     */
    private void plot_bar2(final WebView webwiew, final Gadget gadget, final String unidad) {
        WebViewClient webClient = new SwAWebClient();
        webwiew.setWebViewClient(webClient);
        webwiew.getSettings().setJavaScriptEnabled(true);
        // Placeholder shown while the data loads; the padding only positions the spinner inside
        // the WebView.
        String encodedHtml = "<img style='padding-top:102px;margin-left:-16px;padding-left:50%' src='file:///android_asset/ajax-loader.gif'>";
        webwiew.loadDataWithBaseURL(null, encodedHtml, "text/html", "utf-8", null);

        Calendar endCalendar = Calendar.getInstance();
        Calendar startCalendar = Calendar.getInstance();
        // The window runs from exactly seven days before now up to now, both read from the device
        // clock.
        startCalendar.add(Calendar.DAY_OF_YEAR, -7);

        if (gadget.getElements() != null && !gadget.getElements().isEmpty()){
            final String elemento =  gadget.getElements().get(0).getId();
            Log.d("plot_bar2", "elemento: " + elemento);
            Api.loadChartData(Api.fasttestServerUrl(), elemento, startCalendar.getTime(), endCalendar.getTime(), false, false, new Api.ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                    // A response without a data array goes to onFail, which only logs, so the
                    // WebView keeps showing the loading image.
                    if (!jsonObject.has("data")) {
                        onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR));
                        return;
                    }
                    // Formateo los datos
                    JSONArray data = jsonObject.getJSONArray("data");
                    // accumulate adds lastupdate = true and returns the same currentValue object,
                    // so the live value is appended as one more point at the end of the series and
                    // is drawn only if it carries x and y.
                    if (jsonObject.has("currentValue")) {
                        JSONObject obj = jsonObject.getJSONObject("currentValue");
                        data.put(obj.accumulate("lastupdate", true));
                    }

                    // Builds a JavaScript-style array of [x,y] pairs, skipping points without x or
                    // y; y is copied as its raw string. Example: points (1000, 5) and (2000, 7)
                    // give "[[1000,5],[2000,7]," before the trailing comma is trimmed.
                    String datos = "[";
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        if (obj.has("x") && obj.has("y")) {
                            String yTmp = obj.getString("y");
                            datos += "[" + obj.getLong("x") + "," + yTmp + "],";
                        }
                    }

                    // Removes the comma left after the last pair and closes the array, so
                    // "[[1000,5]," becomes "[[1000,5]]" and an empty series becomes "[]".
                    datos = datos.replaceAll("^,|,$", "") + "]";
                    // The data, the server language and the unit reach the page as query
                    // parameters joined in as plain concatenated text.
                    final String jsurl = "file:///android_asset/plot_bar.html?data=" + datos +
                            "&lang=" + DAOIplace.getLanguageServer(Api.loggedServerUUID()) +
                            "&unit=" + unidad;
                    chartDataMap.put(gadget, jsurl);

                    // The callback thread is not assumed to be the UI thread, so loadUrl is posted
                    // to the main looper, where WebView calls belong.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webwiew.loadUrl(jsurl);
                        }
                    });
                }

                @Override
                public void onFail(ApiException e) {
                    Log.e("plot_bar2.onFail", e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Draws on/off history as horizontal spans, each written as {x, x2, y} in milliseconds shifted
     * by the local zone offset, from a seven-day series requested with no end date. It reads the
     * first element's id straight away, with no check on the element list as plot_bar2 has.
     */
    private void plot_binary2(final WebView webwiew, final Gadget gadget) {
        WebViewClient webClient = new SwAWebClient();
        webwiew.setWebViewClient(webClient);
        webwiew.getSettings().setJavaScriptEnabled(true);
        String encodedHtml = "<img style='padding-top:60px;margin-left:-16px;padding-left:50%' src='file:///android_asset/ajax-loader.gif'>";
        webwiew.loadDataWithBaseURL(null, encodedHtml, "text/html", "utf-8", null);


        Calendar endCalendar = Calendar.getInstance();
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DAY_OF_YEAR, -7);


        final String elemento = gadget.getElements().get(0).getId();
        // The two booleans passed here are false, true; the continuous chart passes true, false
        // and the bar chart false, false. What they select is decided inside Api.
        Api.loadChartData(Api.fasttestServerUrl(), elemento, startCalendar.getTime(), null, false, true, new Api.ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                if (!jsonObject.has("data")) {
                    onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR));
                    return;
                }
                // Formateo los datos
                Calendar timezoneCalendar = Calendar.getInstance();
                // Offset of the device time zone at the current moment, in milliseconds, added to
                // every timestamp below; for a zone two hours ahead of UTC it is 7200000.
                int timezoneOffset = timezoneCalendar.getTimeZone().getOffset(endCalendar.getTimeInMillis());
                JSONArray data = jsonObject.getJSONArray("data");


                // As in the bar chart, the live value joins the series as its last item and is
                // used only if it has fecha and valor.
                if (jsonObject.has("currentValue")) {
                    JSONObject obj = jsonObject.getJSONObject("currentValue");
                    data.put(obj.accumulate("lastupdate", true));
                }

                // datos_x1 and datos_x2 hold the start and end of the span being built; 0 means
                // not set yet, and both go back to 0 after each span is written.
                String datos = "[";
                long datos_x1 = 0;
                long datos_x2 = 0;

                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    if (obj.has("fecha") && obj.has("valor")) {
                        String valor = obj.getString("valor");
                        // fecha arrives in seconds and is turned into milliseconds here.
                        long fecha = obj.getLong("fecha") * 1000;
                        String valorNext = "";
                        long fechaNext = 0;

                        long tiempoInicial = 0;
                        long tiempoFinal = 0;

                        // For a point that has a successor, the span starts at the first point of
                        // a run of equal values and ends at the next point's time once the value
                        // changes. Example with offset 0: (100 s, 1), (200 s, 1), (300 s, 0). At
                        // i=0 the values match, so x1 = 100000; at i=1 the value changes, so x2 =
                        // 300000 and {x:100000, x2:300000, y:1} is written.
                        if ((i + 1) < data.length()) {
                            JSONObject objNext = data.getJSONObject((i + 1));
                            valorNext = objNext.getString("valor");
                            fechaNext = objNext.getLong("fecha") * 1000;
                            tiempoInicial = fecha + timezoneOffset;

                            tiempoFinal = fechaNext + timezoneOffset;

                            // Values are compared as strings ignoring case, so "1" and "1.0" count
                            // as different values and end a span.
                            if (!valor.equalsIgnoreCase(valorNext)) {
                                if (datos_x1 == 0) {
                                    datos_x1 = tiempoInicial;
                                }
                                datos_x2 = tiempoFinal;
                            } else {
                                // Equal neighbours only fix the start; the span keeps growing
                                // until a value change or the last point.
                                if (datos_x1 == 0)
                                    datos_x1 = tiempoInicial;
                            }

                        } else {

                            // The last point opens a span if none is open and runs it to the
                            // moment the response was processed, shifted by the same offset.
                            // Continuing the example, i=2 starts at 300000 and ends at that
                            // moment.
                            if (datos_x1 == 0)
                                datos_x1 = fecha + timezoneOffset;
                            datos_x2 = timezoneCalendar.getTimeInMillis() + timezoneOffset;

                            //Si el periodo es menor a 1 segundo se ponen dos segundos de periodo
                            if(datos_x2 - datos_x1 < 1000)
                                datos_x2 = datos_x1 + 2000;
                        }

                        // Spans shorter than one second are not written and their bounds are kept,
                        // so a later change extends them instead; the two-second padding above
                        // lets the final span pass this test.
                        if (datos_x1 > 0 && datos_x2 > 0 && (datos_x2 - datos_x1)>=1000) {

                            // y is inserted as the raw valor text, without quotes.
                            datos += "{\"x\":" + datos_x1 + ",\"x2\":" + datos_x2 + ",\"y\":" + valor + "},";

                            datos_x1 = 0;
                            datos_x2 = 0;
                        }
                    }

                }

                // Trims the trailing comma and closes the array, the same way as in plot_bar2.
                datos = datos.replaceAll("^,|,$", "") + "]";

                // The binary page gets only the data and the language, with no unit.
                final String jsurl = "file:///android_asset/plot_binary.html?data=" + datos +
                        "&lang=" + DAOIplace.getLanguageServer(Api.loggedServerUUID());
                chartDataMap.put(gadget, jsurl);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        webwiew.loadUrl(jsurl);
                    }
                });
            }

            @Override
            public void onFail(ApiException e) {
                Log.e("plot_binary2.onFail", e.getMessage(), e);
            }
        });
    }

    /**
     * Draws a line chart of the first element's values over the last seven days, and passes the
     * page two more series, data_max and data_min, holding every point at the highest and at the
     * lowest value. Type 9 values are divided by 1000 and given three decimals; all other types
     * get one.
     */
    private void plot_continuous2(final WebView webwiew, final Gadget gadget, final String unidad) {
        WebViewClient webClient = new SwAWebClient();
        webwiew.setWebViewClient(webClient);
        webwiew.getSettings().setJavaScriptEnabled(true);
        String encodedHtml = "<img style='padding-top:102px;margin-left:-16px;padding-left:50%' src='file:///android_asset/ajax-loader.gif'>";
        webwiew.loadDataWithBaseURL(null, encodedHtml, "text/html", "utf-8", null);

        Calendar endCalendar = Calendar.getInstance();
        int zone_now = endCalendar.getTimeZone().getOffset(endCalendar.getTimeInMillis());
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DAY_OF_YEAR, -7);

        final String elemento = gadget.getElements().get(0).getId();
        Log.d("plot_continuous2", "elemento: " + elemento);
        // Passes no end date, like plot_binary2, with flags true, false.
        Api.loadChartData(Api.fasttestServerUrl(), elemento, startCalendar.getTime(), null, true, false, new Api.ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                if (!jsonObject.has("data")) {
                    onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR));
                    return;
                }

                JSONArray data = jsonObject.getJSONArray("data");
                if (jsonObject.has("currentValue")) {
                    JSONObject obj = jsonObject.getJSONObject("currentValue");
                    data.put(obj.accumulate("lastupdate", true));
                }

                String datos = "";
                String datos_max = "";
                String datos_min = "";
                // Decimal count handed to the page as text; only type 9 changes it.
                String decimales = "1";
                if (gadget.getType().getId() == 9) {
                    decimales = "3";
                }
                datos += "[";
                Float valueMax = null;
                Float valueMin = null;

                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);

                    if (obj.has("fecha") && obj.has("valor")) {
                        String valor = obj.getString("valor");
                        long fecha = obj.getLong("fecha");

                        // Type 9 values are scaled down by 1000 before use, so "2500" becomes
                        // "2.5" in the line and in the extremes alike, matching case 9 of
                        // getStringValue.
                        if (gadget.getType().getId() == 9) {
                            valor = String.valueOf((Float.parseFloat(valor) / 1000));
                        }
                        Float valorTmp = Float.parseFloat(valor);

                        // Tracks the maximum: a larger value restarts the list with this point and
                        // an equal one is appended. Example: values 5, 7, 7, 3 at 1, 2, 3 and 4 s
                        // leave datos_max as "[2000,7],[3000,7]" and datos_min as "[4000,3]".
                        if (valueMax == null || valorTmp > valueMax) {
                            valueMax = valorTmp;
                            datos_max = "[" + fecha * 1000 + "," + valor + "]";
                        } else if (valueMax.equals(valorTmp)) {
                            datos_max += ",[" + fecha * 1000 + "," + valor + "]";
                        }

                        // Same tracking for the minimum; the first valid point sets both lists.
                        if (valueMin == null || valorTmp < valueMin) {
                            valueMin = valorTmp;
                            datos_min = "[" + fecha * 1000 + "," + valor + "]";
                        } else if (valueMin.equals(valorTmp)) {
                            datos_min += ",[" + fecha * 1000 + "," + valor + "]";
                        }

                        // Every valid point also goes into the main series, with x in
                        // milliseconds.
                        datos += "[" + fecha * 1000 + "," + valor + "],";

                    }
                }

                // Only the main series needs trimming, because the max and min lists are built
                // without a trailing comma.
                datos = datos.replaceAll("^,|,$", "") + "]";
                // Wraps the pair lists into arrays, giving "[[2000,7],[3000,7]]" in the example
                // above, or "[]" when no point was read.
                datos_max = "[" + datos_max + "]";
                datos_min = "[" + datos_min + "]";
                final String jsurl = "file:///android_asset/plot_continuous.html?data=" + datos +
                        "&data_max=" + datos_max +
                        "&data_min=" + datos_min +
                        "&lang=" + DAOIplace.getLanguageServer(Api.loggedServerUUID()) + "&decimals=" + decimales + "&unit=" + unidad;
                chartDataMap.put(gadget, jsurl);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        webwiew.loadUrl(jsurl);
                    }
                });
            }

            @Override
            public void onFail(ApiException e) {
                Log.e("plot_continuous2.onFail", e.getMessage(), e);
            }
        });
    }

    /**
     * Loads a placeholder page for types with no chart; only the server language is passed and
     * nothing is fetched.
     */
    private void plot_empty(final WebView webview){
        WebViewClient webClient = new SwAWebClient();
        webview.setWebViewClient(webClient);
        webview.getSettings().setJavaScriptEnabled(true);
        String jsurl = "file:///android_asset/plot_empty.html?lang=" + DAOIplace.getLanguageServer(Api.loggedServerUUID());
        webview.loadUrl(jsurl);
    }


    /**
     * Turns a raw element value into display text by type id. Numeric types go through
     * String.format with the device's default locale, so the decimal separator can be a comma.
     * State types map 0, 1 and sometimes 2 or 3 to string resources, where isTextView picks the
     * status wording when true and the action wording when false. For every listed type the value
     * must parse as a float, or Float.valueOf throws.
     */
    public String getStringValue(int typeId, String value, boolean isTextView) {
        IplaceApplication app = IplaceApplication.getInstance();

        String unit = "";
        switch (typeId) {
            case 1:
                // One decimal, rounded: "21.46" shows as "21.5".
                unit = String.format("%.1f", Float.valueOf(value));
                break;
            // Types 3 and 14: 1 is the open1 text, 0 the close1 text, 2 the open0 text and
            // anything else "---". Case 3 in the binder passes "2" or "3" on purpose to reach the
            // last two.
            case 3:
            case 14:
                if (Float.valueOf(value) == 1) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.open1);
                    else
                        unit = app.getResources().getString(R.string.open1_action);
                } else if (Float.valueOf(value) == 0) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.close1);
                    else
                        unit = app.getResources().getString(R.string.close1_action);
                } else if (Float.valueOf(value) == 2) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.open0);
                    else
                        unit = app.getResources().getString(R.string.open0_action);
                } else {
                    unit = "---";
                }
                break;
            // Plain on/off types use the on1 and off1 texts; any other value shows "---".
            case 7:
            case 10:
            case 11:
            case 16:
            case 21:
            case 22:
            case 25:
            case 36:
            case 45:
                if (Float.valueOf(value) == 1) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.on1);
                    else
                        unit = app.getResources().getString(R.string.on1_action);
                } else if (Float.valueOf(value) == 0) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.off1);
                    else
                        unit = app.getResources().getString(R.string.off1_action);
                } else
                    unit = "---";
                break;
            // Same on/off mapping with the on3 and off3 texts.
            case 6:
            case 4:
            case 23004:
            case 24003:
                if (Float.valueOf(value) == 1) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.on3);
                    else
                        unit = app.getResources().getString(R.string.on3_action);
                } else if (Float.valueOf(value) == 0) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.off3);
                    else
                        unit = app.getResources().getString(R.string.off3_action);
                } else
                    unit = "---";
                break;
            // Type 12 uses the on2 and off2 texts.
            case 12:
                if (Float.valueOf(value) == 1) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.on2);
                    else
                        unit = app.getResources().getString(R.string.on2_action);
                } else if (Float.valueOf(value) == 0) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.off2);
                    else
                        unit = app.getResources().getString(R.string.off2_action);
                } else
                    unit = "---";
                break;
            // Measurement subtypes share the one-decimal format.
            case 9002:
            case 9003:
            case 9004:
            case 9005:
            case 9006:
            case 23002:
            case 23003:
            case 23005:
            case 23006:
            case 24002:
                unit = String.format("%.1f", Float.valueOf(value));
                break;
            case 23:
                unit = String.format("%.1f", Float.valueOf(value));
                break;
            case 24:
                unit = String.format("%.1f", Float.valueOf(value));
                break;
            // Type 47 shows a whole percentage: "62.6" becomes "63".
            case 47:
                unit = String.format("%.0f", Float.valueOf(value));
                break;
            case 46:
                unit = String.format("%.2f", Float.valueOf(value));
                break;
            // Type 9 divides by 1000 and keeps three decimals: "12345" becomes "12.345", or
            // "12,345" under a comma locale.
            case 9:
                unit = String.format("%.3f", (Float.valueOf((value))) / 1000);
                break;
            case 8:
                unit = String.format("%.1f", Float.valueOf(value));
                break;
            // Type 5 maps 1, 2 and 3 to up, stop and down; the binder calls it with those literal
            // strings to label the three buttons, and any other value gives no_status.
            case 5:
                if (Float.valueOf(value) == 1) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.up_buttom_status);
                    else
                        unit = app.getResources().getString(R.string.up_buttom);
                } else if (Float.valueOf(value) == 2) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.stop_buttom_status);
                    else
                        unit = app.getResources().getString(R.string.stop_buttom);
                } else if (Float.valueOf(value) == 3) {
                    if (isTextView)
                        unit = app.getResources().getString(R.string.down_buttom_status);
                    else
                        unit = app.getResources().getString(R.string.down_buttom);
                } else
                    unit = app.getResources().getString(R.string.no_status);
                break;
            // Unknown ids show the raw value unchanged.
            default:
                unit = value;
        }
        return unit;
    }

    /**
     * Returns the live list, including any rows removed by unfavoriting.
     */
    public List<Gadget> getGadgets() {
        return gadgets;
    }

    /**
     * Meant to be called from the host's state-saving path so open swipe rows survive a
     * recreation; restoreStates reads the same bundle back into the helper.
     */
    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }

    /**
     * Maps a raw type id to a view type number for onCreateViewHolder. Ids not listed, such as 9,
     * 23 and 24, fall to 1, the input layout.
     */
    private int getViewitem(int typeid) {

        switch (typeid) {
            case 4:
            case 6:
            case 10:
            case 14:
            case 21:
            case 22:
            case 25:
            case 45:
                return 2; //  output
            case 1:
            case 2:
            case 8:
                return 1; // input
            case 23004:
            case 24003:
                return 4; //  mini
            case 5:
                return 3; // output store
            case 9002:
            case 9003:
            case 9004:
            case 9005:
            case 9006:
            case 23002:
            case 23003:
            case 23005:
            case 23006:
                return 5; // mini_big
            case 24002:
                return 6; // mini_action
            case 3:
            case 7:
            case 11:
            case 12:
            case 36:
            case 16:
                return 7; // input_
            case 46:
                return 9; // variator
            case 47:
                return 8; // adjustable_store
            case 48:
                return 10; // estado
            case 49:
                return 11; // label
            default:
                return 1;

        }
    }


    /**
     * Holds the views of one row. Lookups return null when the inflated layout lacks a view, so
     * which fields can be used depends on the view type; binding reads the adapter's gadgets,
     * typesHidden and flags through the enclosing instance.
     */
    public class GadgetViewHolder extends RecyclerView.ViewHolder {
        protected TextView name_type;
        protected TextView name_section;
        protected TextView value;
        protected TextView unidad;
        protected WebView webwiew;
        protected ImageView icon;
        protected ImageView header_icon;
        protected TextView header_text;
        protected View header;
        protected View content;
        protected TextView section_row;
        protected ImageView clickToExpand;
        View rowView;
        private LinearLayout expandableLayout;
        private View favoriteLayout;
        private ImageView imageFav;
        private SwipeRevealLayout swipeLayout;
        private View containerLayout;


        public GadgetViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            this.header = rowView.findViewById(R.id.header);
            this.header_icon = rowView.findViewById(R.id.icon_header);
            this.header_text = rowView.findViewById(R.id.name);
            this.name_section = rowView.findViewById(R.id.seccion);
            this.content = rowView.findViewById(R.id.container);
            this.icon = rowView.findViewById(R.id.icon_type);
            this.unidad = rowView.findViewById(R.id.unidad);
            this.value = rowView.findViewById(R.id.value);
            this.clickToExpand = rowView.findViewById(R.id.clickme);
            this.webwiew = rowView.findViewById(R.id.webView);
            this.section_row = rowView.findViewById(R.id.section_row);
            this.name_type = rowView.findViewById(R.id.type_name);
            // swipe_layout exists only in some layouts; leaving the field null is what makes
            // onBindViewHolder skip swipe binding.
            if (itemView.findViewById(R.id.swipe_layout) != null)
                this.swipeLayout = rowView.findViewById(R.id.swipe_layout);
            this.favoriteLayout = rowView.findViewById(R.id.favorite_layout);
            this.imageFav = rowView.findViewById(R.id.iv_fav);
            this.containerLayout = rowView.findViewById(R.id.container_layout);


            expandableLayout = (LinearLayout) rowView.findViewById(R.id.expandable);
        }

        /**
         * Fills the row for gadgets[position], resetting each view it later customizes, since
         * recycled views keep the previous gadget's text, sizes and visibility. Listeners capture
         * position and gadget, so they act on the gadget bound at that time.
         */
        public void bindGadgetAtPosition(final int position) {
            final Gadget gadget = gadgets.get(position);

            // A gadget with no element list starts a full data reload through Api and leaves this
            // row unfilled.
            if (gadget.getElements() == null) {
                Api.loadAllData(Api.fasttestServerUrl(), "f",
                        IplaceApplication.getInstance(), null);
                return;
            }
            // A type id of 1000 or more encodes its group in the thousands, so 23004 / 1000 gives
            // group 23, while ids below 1000 are their own group. Grouping, headers and hidden
            // state all use this grouped id.
            TypeGadgets tipo = new TypeGadgets(gadget.getType().getId());

            int id_tipo;
            if (tipo.getId() < 1000) {
                id_tipo = tipo.getId();
            } else {
                id_tipo = tipo.getId() / 1000;
            }
            // A row starts a new group when it is the first row or its grouped id differs from the
            // previous row's. Example: after 23002 (group 23), a 23005 row is not new but a 24002
            // row is.
            boolean newType;
            if (position == 0)
                newType = true;
            else {
                if (gadgets.get(position - 1).getType().getId() < 1000) {
                    newType = id_tipo != gadgets.get(position - 1).getType().getId();
                } else {
                    newType = id_tipo != (gadgets.get(position - 1).getType().getId() / 1000);
                }
            }

            // Only layouts with a lastStatusChange view use it, and only on KitKat and newer. The
            // first element whose status is 0 and whose change time is set makes it visible with
            // that time and ends the loop; elements that fail the test hide it.
            if (itemView.findViewById(R.id.lastStatusChange) != null) {
                TextView change = itemView.findViewById(R.id.lastStatusChange);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    for (Element element : gadget.getElements()) {
                        if (element.getLastStatusChange() == null ||
                                Util.removeMillisFromDate(element.getLastStatusChange()).equals("null")
                                || element.getStatus() != 0) {
                            change.setVisibility(View.GONE);
                            continue;
                        }
                        change.setVisibility(View.VISIBLE);
                        change.setText(Util.removeMillisFromDate(element.getLastStatusChange()));
                        // Tapping the time shows a Snackbar, built from HTML, naming the gadget
                        // and the element's change time in italics.
                        change.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Snackbar.make(v, Html.fromHtml(IplaceApplication.getInstance().getString(R.string.erroneous_state_msg1) +
                                        " <i>'" + gadget.getName() + "' </i>" +
                                        IplaceApplication.getInstance().getString(R.string.erroneous_state_msg2) +
                                        " <i>'" + element.getLastStatusChange() +
                                        "'</i>"), Snackbar.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                }
            }
            // A click on the content area only logs the gadget.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "gadet: " + gadget.toString());
                }
            });


            //FAV
            if (gadget.getFav() != null && gadget.getFav())
                imageFav.setImageResource(R.drawable.ic_star_black_48dp);
            else
                imageFav.setImageResource(R.drawable.ic_star_border_black_48dp);

            // Toggles the favorite flag, saving it to the database before changing the list.
            // Removing a favorite while section -10 is shown drops the gadget's rows and refreshes
            // the whole list; anywhere else only this row is redrawn.
            favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ContentValues contentValues = new ContentValues();

                    if (gadget.getFav() != null && gadget.getFav()) {
                        contentValues.put("fav", !gadget.getFav());
                        gadget.setFav(!gadget.getFav());
                        DAOIplace.updateFavorite(Api.loggedServerUUID(),
                                String.valueOf(gadget.getIdGadget()),
                                contentValues);


                        if (id_section == -10) {
                            //If its the favorite Section remove the gadget. Do a range of the same gadget.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // On Android N and newer removeIf drops every row with this gadget
                                // id wherever it sits, comparing ids by value.
                                final int original = gadget.getIdGadget();
                                gadgets.removeIf(g -> g.getIdGadget() == original);
                            } else {
                                // Older versions count the rows with this id and remove that many
                                // starting at this row's adapter position, so those rows are
                                // expected to follow one another from here. Example: three rows
                                // with id 12 at positions 4, 5 and 6, tapped at 4, remove index 4
                                // three times.
                                int gadgetRuleSameID = 0;
                                for (int i = 0; i < gadgets.size(); i++) {
                                    if (gadgets.get(i).getIdGadget().equals(gadget.getIdGadget())) {
                                        gadgetRuleSameID = gadgetRuleSameID + 1;
                                    }
                                }
                                gadgets.remove(getAdapterPosition());
                                for (int i = 1; i < gadgetRuleSameID; i++) {
                                    gadgets.remove(getAdapterPosition());
                                }
                            }
                            notifyDataSetChanged();
                        } else {
                            notifyItemChanged(position);
                        }
                    } else {
                        // At most ten favorites per server: a count of 10 or more refuses the new
                        // one with a toast, while a count of 9 lets it through to make 10.
                        if (DAOIplace.getCountFavGadgets(Api.loggedServerUUID()) > 9 && !Boolean.TRUE.equals(gadget.getFav())) {
                            Util.toast(v.getContext(), R.string.favorites_limit);
                        } else {
                            contentValues.put("fav", true);
                            gadget.setFav(true);
                            DAOIplace.updateFavorite(Api.loggedServerUUID(),
                                    String.valueOf(gadget.getIdGadget()),
                                    contentValues);
                            notifyItemChanged(position);
                        }

                    }
                }
            });


            // Grouped mode: only the first row of a group shows the header with the type's icon
            // and name, and later rows hide it. Every row then hides its own icon and shows or
            // hides its content by whether its group is in typesHidden.
            if (typesAreGrouped) {
                if (header != null) {
                    if (newType) {

                        header.setVisibility(View.VISIBLE);
                        header.setClickable(true);
                        // Fixed header height of 120, in pixels as LayoutParams sizes are.
                        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
                        header_icon.setVisibility(View.VISIBLE);
                        header_icon.setImageResource(tipo.getImage());
                        header_text.setText(tipo.getName());
                        name_section.setVisibility(View.GONE);

                        header.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The header is made unclickable during the toggle and clickable
                                // again at its end.
                                v.setClickable(false);

                                int id;
                                if (gadgets.get(position).getType().getId() < 1000)
                                    id = gadgets.get(position).getType().getId();
                                else
                                    id = gadgets.get(position).getType().getId() / 1000;

                                // The new state is the opposite of what this header's own row
                                // shows now: hidden content becomes visible, and visible content
                                // becomes hidden.
                                boolean enable = content.getVisibility() != View.VISIBLE;

                                // Saves the choice for this server and section before changing the
                                // in-memory list.
                                DAOIplace.setTypeVisibilityForSection(Api.loggedServerUUID(), id_section, tipo, enable);

                                // Boxing into an Integer selects remove(Object), which deletes the
                                // value; passing the int would call remove(int) and delete by
                                // index instead.
                                if (enable)
                                    typesHidden.remove(new Integer(id));
                                else
                                    typesHidden.add(id);


                                // Rebinds rows from this header onward with
                                // notifyItemRangeChanged, so each reads typesHidden again and
                                // shows or hides its content; the range stops where the loop finds
                                // a group change or at the last row.
                                for (int i = position; i < gadgets.size(); i++) {
                                    boolean lastItem, siguienteDiferente;
                                    if (i == gadgets.size() - 1) {
                                        lastItem = true;
                                        siguienteDiferente = true;
                                    } else {
                                        lastItem = false;
                                        if (gadgets.get(position + 1).getType().getId() < 1000)
                                            siguienteDiferente = id
                                                    != gadgets.get(position + 1).getType().getId();
                                        else
                                            siguienteDiferente = id
                                                    != gadgets.get(position + 1).getType().getId() / 1000;
                                    }

                                    if (lastItem || siguienteDiferente) {

                                        Log.i("notifyItemChanged", "desde: " + position + " - a: " + i);
                                        notifyItemRangeChanged(position, i - position + 1);
                                        break;
                                    }
                                }
                                v.setClickable(true);
                            }
                        });

                    } else {
                        // Rows after the first of a group show no header of their own.
                        header.setVisibility(View.GONE);
                        header_icon.setVisibility(View.GONE);
                    }
                }
                icon.setVisibility(View.GONE);
                content.setVisibility(typesHidden.contains(id_tipo) ? View.GONE : View.VISIBLE);
                containerLayout.setVisibility(typesHidden.contains(id_tipo) ? View.GONE : View.VISIBLE);
            } else {
                // Ungrouped mode: each row's header shows the gadget name and its section name.
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                    header_text.setText(gadget.getName());
                    name_section.setVisibility(View.VISIBLE);
                    name_section.setText(gadget.getSeccion_name());
                }
            }


            // Value, unit, controls and chart wiring are filled only when the content is visible;
            // rows of a hidden group skip all of it.
            if (content.getVisibility() == View.VISIBLE) {

                icon.setImageResource(tipo.getImage());

                // && binds tighter than ||: the type name shows when ungrouped, or on a grouped
                // row that is not first in its group and has an id above 1000; otherwise the
                // gadget name shows. Example: a grouped 23005 after 23002 shows the type name,
                // while a grouped 7 shows the gadget name.
                if (!typesAreGrouped || !newType && tipo.getId() > 1000)
                    name_type.setText(tipo.getName());
                else
                    name_type.setText(gadget.getName());

                // In grouped mode the section name moves to this row line, since headers then
                // carry type names.
                if (section_row != null) {
                    if (typesAreGrouped) {
                        section_row.setVisibility(View.VISIBLE);
                        section_row.setText(gadget.getSeccion_name());
                    } else {
                        section_row.setVisibility(View.GONE);
                        section_row.setText("");
                    }
                }
                // Keeps only non-null element values, in element order, so index 0 is the first
                // element that has a value, which need not be element 0.
                List<String> valuesElement = new ArrayList<>();
                for (Element elemento : gadget.getElements()) {
                    if (elemento.getVal() != null) {
                        valuesElement.add(elemento.getVal());
                    } else {
                        Log.e(TAG, "ElementNullValue: " + elemento.toString());
                    }
                }
                // Resets text, sizes (30 and 15 sp) and the expand arrow, because a recycled view
                // may carry another type's settings; the switch below changes them per type.
                value.setText("");
                value.setTextSize(30);
                unidad.setText("");
                unidad.setTextSize(15);
                unidad.setGravity(Gravity.BOTTOM);
                clickToExpand.setVisibility(View.VISIBLE);
                clickToExpand.setEnabled(true);
                clickToExpand.setClickable(true);


                // Type-specific binding needs at least one value; without one the value stays
                // empty and only the expand arrow gets wired below.
                if (valuesElement.size() > 0) {
                    value.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true));
                    // Each case adjusts what the default text above set: units, extra controls, or
                    // hiding the arrow for types that have no chart.
                    switch (gadget.getType().getId()) {
                        case 1:
                            unidad.setText(gadget.getLiteral());
                            value.setText(gadget.getValueFormatted());
                            break;
                        // These keep the default on/off text with no unit.
                        case 7:
                        case 12:
                        case 11:
                            break;
                        case 23003:
                        case 23002:
                            unidad.setText(R.string.unit_º);
                            unidad.setGravity(Gravity.TOP);
                            break;

                        // Types 23005 and 23006 have no chart, so the arrow is hidden and
                        // disabled.
                        case 23005:
                            unidad.setText(R.string.unit_por);
                            clickToExpand.setEnabled(false);
                            clickToExpand.setVisibility(View.GONE);
                            break;
                        case 23006:
                            unidad.setText(R.string.unit_º);
                            unidad.setGravity(Gravity.TOP);
                            clickToExpand.setEnabled(false);
                            clickToExpand.setVisibility(View.GONE);
                            break;
                        // Adjustable blind: the shown percentage comes from the first value, and
                        // every command goes to the second element's id, where the up button sends
                        // 0, the down button 100 and the stop button -1. The gadget needs at least
                        // two elements, and the layout needs tv_percentage_blind and the three
                        // buttons.
                        case 47:
                            TextView tv_value = rowView.findViewById(R.id.tv_percentage_blind);

                            clickToExpand.setVisibility(View.GONE);

                            String elementIdEmpty = gadget.getElements().get(0).getId();
                            String elementIdVal = gadget.getElements().get(1).getId();


                            tv_value.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true));
                            unidad.setText("%");

                            Log.i("PersianaRegulable", gadget.toString());

                            final Button button_up = rowView.findViewById(R.id.button_subir);
                            final Button button_down = rowView.findViewById(R.id.button_bajar);
                            final Button button_stop = rowView.findViewById(R.id.button_parar);

                            // One main-looper handler shared by all the button callbacks, so arrow
                            // colours change on the UI thread.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            // While a request is pending the up arrow is blue; it returns to white
                            // when the call succeeds or fails, with no error shown.
                            button_up.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("EstorDenis", "boton subir clickado" + gadget.toString());

                                    v.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_blue_36dp);

                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementIdVal, String.valueOf(0),
                                                    new Api.ApiCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                                                            handler.post(() -> {
                                                                Log.i(TAG, "handler subir-1");
                                                                v.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_white_36dp);
                                                            });
                                                        }

                                                        @Override
                                                        public void onFail(ApiException e) {
                                                            handler.post(() -> {
                                                                Log.i(TAG, "handler subir !=-1");
                                                                v.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_white_36dp);
                                                            });
                                                        }
                                                    });
                                        }
                                    }.start();
                                }
                            });

                            // Same pattern as the up button, sending 100.
                            button_down.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    button_down.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_blue_36dp);

                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementIdVal, String.valueOf(100),
                                                    new Api.ApiCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                                                            handler.post(() -> {
                                                                Log.i(TAG, "handler bajar =1");
                                                                v.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
                                                            });
                                                        }

                                                        @Override
                                                        public void onFail(ApiException e) {
                                                            handler.post(() -> {
                                                                Log.i(TAG, "handler bajar !=1");
                                                                v.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
                                                            });
                                                        }
                                                    });
                                        }
                                    }.start();
                                }
                            });


                            // Stop sends -1 with no callback, so it gives no visual feedback.
                            button_stop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementIdVal, String.valueOf(-1), null);
                                        }
                                    }.start();
                                }
                            });


                            // Tapping the percentage opens a dialog with a seek bar moving in
                            // steps of 25 percent, starting near the current value; Accept sends
                            // the chosen percentage.
                            tv_value.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    View view = View.inflate(v.getContext(), R.layout.dialog_gadget_adjustable_store, null);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                    SeekBar seekBar = view.findViewById(R.id.seekBar);
                                    TextView percentage = view.findViewById(R.id.tvpercentage);

                                    // Current percentage cut to an int and used to pick which
                                    // arrow to light: "60.7" becomes 60.
                                    int earlyvalue = Float.valueOf(valuesElement.get(0)).intValue();

                                    Log.i(TAG, String.valueOf(earlyvalue));

                                    percentage.setText("Porcentaje: " + getStringValue(gadget.getType().getId(), valuesElement.get(0), true) + "%");

                                    // Progress is the value rounded and then divided by 25 with
                                    // integer division, so 60 maps to 2 and the bar starts at 50
                                    // percent; 0 maps to 0.
                                    if (Float.valueOf(valuesElement.get(0)) != 0) {
                                        seekBar.setProgress(Math.round(Float.valueOf(valuesElement.get(0))) / 25);
                                    } else {
                                        seekBar.setProgress(0);
                                    }

                                    // While dragging, the label shows progress times 25.
                                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            percentage.setText("Porcentaje: " + String.valueOf(progress * 25) + "%");
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {

                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                        }
                                    });

                                    builder.setTitle("Elige un porcentaje");
                                    // Accept compares the old and new percentage: a larger one
                                    // lights the down arrow, a smaller one the up arrow, an equal
                                    // one neither; the lit arrow goes white again once the call
                                    // ends. Example: going from 25 to 75 lights the down arrow.
                                    builder.setView(view)
                                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (earlyvalue < seekBar.getProgress() * 25) {
                                                        button_down.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_blue_36dp);
                                                    } else if (earlyvalue > seekBar.getProgress() * 25) {
                                                        button_up.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_blue_36dp);
                                                    }

                                                    new Thread() {
                                                        public void run() {
                                                            Api.setValue(Api.fasttestServerUrl(), elementIdVal, String.valueOf(seekBar.getProgress() * 25), new Api.ApiCallback() {
                                                                @Override
                                                                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                                                                    handler.post(() -> {
                                                                        Log.i(TAG, "handler bajar =1");
                                                                        if (earlyvalue < seekBar.getProgress() * 25) {
                                                                            button_down.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
                                                                        } else if (earlyvalue > seekBar.getProgress() * 25) {
                                                                            button_up.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_white_36dp);
                                                                        }
                                                                    });
                                                                }

                                                                // A failed call also shows the error5 toast through
                                                                // manageError, which posts itself to the main
                                                                // thread.
                                                                @Override
                                                                public void onFail(ApiException e) {
                                                                    manageError(4);
                                                                    handler.post(() -> {
                                                                        Log.i(TAG, "handler bajar !=1");
                                                                        if (earlyvalue < seekBar.getProgress() * 25) {
                                                                            button_down.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_white_36dp);
                                                                        } else if (earlyvalue > seekBar.getProgress() * 25) {
                                                                            button_up.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_white_36dp);
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }.start();
                                                }
                                            })
                                            .setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());
                                    builder.show();

                                }
                            });
                            break;

                        // Units for the electrical subtypes.
                        case 9002:
                            unidad.setText(R.string.unit_V);
                            break;
                        case 9003:
                            unidad.setText(R.string.unit_A);
                            break;
                        case 9004:
                            unidad.setText(R.string.unit_A);
                            break;
                        case 9005:
                            unidad.setText(R.string.unit_Kwh);
                            break;
                        // Type 9006 has no unit and no chart.
                        case 9006:
                            unidad.setText("-");
                            clickToExpand.setEnabled(false);
                            clickToExpand.setVisibility(View.GONE);
                            break;
                        case 9:
                            unidad.setText(R.string.unit_Kw);
                            break;
                        // Editable label: the field starts with the first element's raw value, and
                        // a Done action sends the new text to that element.
                        case 49:
                            final EditText et = rowView.findViewById(R.id.etvalue);
                            et.setText(gadget.getElements().get(0).getVal());
                            et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            clickToExpand.setVisibility(View.GONE);

                            // Done with non-blank, changed text sends it on a new thread; blank
                            // text restores the current value. Done always clears focus, hides the
                            // keyboard and returns true; any other action restores the value and
                            // returns false, leaving the event to the system.
                            et.setOnEditorActionListener((v, actionId, event) -> {
                                boolean accion = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (!et.getText().toString().trim().isEmpty()) {
                                        final String valor = et.getText().toString();
                                        final String elementId = gadget.getElements().get(0).getId();
                                        // Text equal to the element's stored value sends nothing.
                                        if (!valor.equals(gadget.getElements().get(0).getVal())) {
                                            new Thread() {
                                                public void run() {
                                                    Api.setValue(Api.fasttestServerUrl(), elementId, et.getText().toString(), new Api.ApiCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                                                        }

                                                        // A failed send puts the old value back on the UI
                                                        // thread; success shows nothing.
                                                        @Override
                                                        public void onFail(ApiException e) {
                                                            Handler mainThread = new Handler(Looper.getMainLooper());
                                                            mainThread.post(() -> {
                                                                et.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true));
                                                            });
                                                        }
                                                    });
                                                }
                                            }.start();
                                        }
                                    } else {
                                        et.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true));
                                    }
                                    v.clearFocus();
                                    Util.hideKeyboard(v.getContext(), v);
                                    accion = true;
                                } else {
                                    et.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true));
                                }
                                return accion;
                            });
                            break;
                        // Two differing values give a mixed state: first 1 and second 0 shows the
                        // open0 text, and any other mix passes "3", which getStringValue shows as
                        // "---". Equal values or a single value keep the default text.
                        case 3:
                            if (valuesElement.size() == 2 && !valuesElement.get(0).equals(valuesElement.get(1))) {
                                if (Float.valueOf(valuesElement.get(0)) == 1 && Float.valueOf(valuesElement.get(1)) == 0) {
                                    value.setText(getStringValue(gadget.getType().getId(), "2", true));
                                } else {
                                    value.setText(getStringValue(gadget.getType().getId(), "3", true));
                                }
                            }
                            break;
                        // On/off with a rule: both buttons show only when rule 0 exists and is not
                        // 0, and the blue round background marks on for a non-zero first value and
                        // off for zero. Both buttons run rule 0, through confirmDialog when the
                        // gadget asks for confirmation, and a failure shows the error6 toast.
                        case 4:
                        case 6:
                        case 10:
                        case 21:
                        case 22:
                        case 25:
                        case 45: {
                            Button btoff = rowView.findViewById(R.id.button_off);
                            Button bton = rowView.findViewById(R.id.button_on);
                            bton.setText(R.string.on);
                            btoff.setText(R.string.off);
                            value.setText("");

                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) value.getLayoutParams();

                            btoff.setVisibility(View.GONE);
                            bton.setVisibility(View.GONE);

                            if (gadget.getRules().size() > 0 && gadget.getRules().get(0) != 0) {
                                btoff.setVisibility(View.VISIBLE);
                                bton.setVisibility(View.VISIBLE);
                                if (Float.valueOf(valuesElement.get(0)) != 0) {
                                    bton.setBackgroundResource(R.drawable.custom_button_blue_round);
                                    btoff.setBackground(null);
                                } else {
                                    btoff.setBackgroundResource(R.drawable.custom_button_blue_round);
                                    bton.setBackground(null);
                                }

                                btoff.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (gadget.getConfirm()) {
                                            confirmDialog(rowView.getContext(), gadget.getRules().get(0).toString());
                                        } else {
                                            Api.executeRule(Api.fasttestServerUrl(), gadget.getRules().get(0).toString(), new Api.ApiCallback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {

                                                }

                                                @Override
                                                public void onFail(ApiException e) {
                                                    Util.toast(itemView.getContext(), R.string.error6);
                                                }
                                            }, rowView.getContext());

                                        }
                                    }
                                });
                                bton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (gadget.getConfirm()) {
                                            confirmDialog(rowView.getContext(), gadget.getRules().get(0).toString());
                                        } else {
                                            Api.executeRule(Api.fasttestServerUrl(), gadget.getRules().get(0).toString(), new Api.ApiCallback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {

                                                }

                                                @Override
                                                public void onFail(ApiException e) {
                                                    Util.toast(itemView.getContext(), R.string.error6);
                                                }
                                            }, rowView.getContext());

                                        }
                                    }
                                });
                            }
                        }
                        break;
                        // Open-only type: with rule 0 set, the open button is visible only while
                        // the value is 0; for a non-zero value the row reads open1 and the button
                        // turns INVISIBLE, keeping its space. The button runs rule 0 like the
                        // on/off buttons.
                        case 14:
                            LinearLayout.LayoutParams layoutParams;
                            Button btoff2 = rowView.findViewById(R.id.button_off);
                            Button bton2 = rowView.findViewById(R.id.button_on);
                            layoutParams = (LinearLayout.LayoutParams) value.getLayoutParams();
                            btoff2.setVisibility(View.GONE);
                            bton2.setVisibility(View.GONE);
                            bton2.setBackground(null);
                            if (gadget.getRules().size() > 0 && gadget.getRules().get(0) != 0) {
                                bton2.setVisibility(View.VISIBLE);
                                bton2.setText(R.string.open1_action);

                                if (Float.valueOf(valuesElement.get(0)) != 0) {
                                    value.setText(R.string.open1);
                                    bton2.setVisibility(View.INVISIBLE);
                                } else {
                                    bton2.setVisibility(View.VISIBLE);
                                }

                                bton2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (gadget.getConfirm()) {
                                            confirmDialog(rowView.getContext(), gadget.getRules().get(0).toString());
                                        } else {
                                            Api.executeRule(Api.fasttestServerUrl(), gadget.getRules().get(0).toString(), new Api.ApiCallback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {

                                                }

                                                @Override
                                                public void onFail(ApiException e) {
                                                    Util.toast(itemView.getContext(), R.string.error6);
                                                }
                                            }, rowView.getContext());
                                        }
                                    }
                                });
                            }

                            break;

                        // Setpoint with a degree unit: up and down add or subtract 0.1 from the
                        // first element's stored value and send the result on a new thread with no
                        // callback.
                        case 24002: {

                            unidad.setText(R.string.unit_º);
                            unidad.setGravity(Gravity.TOP);

                            Button button_subir = rowView.findViewById(R.id.button_subir);
                            Button button_bajar = rowView.findViewById(R.id.button_bajar);
                            LinearLayout subir = rowView.findViewById(R.id.content_subir);
                            LinearLayout bajar = rowView.findViewById(R.id.content_bajar);
                            TextView val_consigna = rowView.findViewById(R.id.val_consigna);
                            val_consigna.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true));

                            button_subir.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The base is read from the gadget's element at tap time, so
                                    // two quick taps send the same value unless that stored value
                                    // changes in between.
                                    final Float valor = Float.valueOf(gadget.getElements().get(0).getVal()) + 0.1F;
                                    final String elementId = gadget.getElements().get(0).getId();
                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementId, valor.toString(), null);
                                        }
                                    }.start();
                                }
                            });

                            button_bajar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final Float valor = Float.valueOf(gadget.getElements().get(0).getVal()) - 0.1F;
                                    final String elementId = gadget.getElements().get(0).getId();
                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementId, valor.toString(), null);
                                        }
                                    }.start();
                                }
                            });

                        }
                        break;

                        // Variator: the literal holds "unit;step", so "%;5" gives unit "%" and
                        // step 5. A blank literal keeps step 1 and no unit; a literal with no step
                        // part or a non-numeric step logs the error, keeps step 1 and still uses
                        // the first part as the unit.
                        case 46: {

                            Float step = 1F;

                            if (!gadget.getLiteral().trim().isEmpty()) {
                                String[] values = gadget.getLiteral().split(";");
                                String unit = "";
                                try {
                                    unit = values[0];
                                    step = Float.parseFloat(values[1]);
                                } catch (Exception e) {
                                    Log.e("Step", e.getMessage());
                                }
                                unidad.setText(unit);
                            }

                            Button button_subir = rowView.findViewById(R.id.button_subir);
                            Button button_bajar = rowView.findViewById(R.id.button_bajar);
                            LinearLayout subir = rowView.findViewById(R.id.content_subir);
                            LinearLayout bajar = rowView.findViewById(R.id.content_bajar);
                            final String elementId = gadget.getElements().get(0).getId();

                            final EditText etvalue = rowView.findViewById(R.id.etvalue);
                            etvalue.setText(gadget.getValueFormatted());
                            // Final copy of the step for the listeners below.
                            final Float finalStep = step;
                            button_subir.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each tap sends the stored value plus or minus the step, with
                                    // no callback.
                                    final Float valor = (Float.valueOf(gadget.getElements().get(0).getVal())) + finalStep;
                                    final String elementId = gadget.getElements().get(0).getId();
                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementId, valor.toString(), null);
                                        }
                                    }.start();
                                }
                            });

                            button_bajar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    final Float valor = (Float.valueOf(gadget.getElements().get(0).getVal())) - finalStep;
                                    final String elementId = gadget.getElements().get(0).getId();
                                    new Thread() {
                                        public void run() {
                                            Api.setValue(Api.fasttestServerUrl(), elementId, valor.toString(), null);
                                        }
                                    }.start();
                                }
                            });

                            // Done compares the typed number, with a comma read as a dot, to the
                            // first value and sends the text only when they differ; a failed send
                            // restores the formatted value. Blank text, or any other action, puts
                            // back the getStringValue text with commas turned into dots, as the
                            // locale may format with a comma.
                            etvalue.setOnEditorActionListener((v, actionId, event) -> {
                                boolean accion = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (!etvalue.getText().toString().trim().isEmpty()) {

                                        if (!Float.valueOf(etvalue.getText().toString().replaceAll(",", ".")).equals(Float.valueOf(valuesElement.get(0)))) {
                                            new Thread() {
                                                public void run() {
                                                    Api.setValue(Api.fasttestServerUrl(), elementId,
                                                            etvalue.getText().toString(), new Api.ApiCallback() {
                                                                @Override
                                                                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                                                                }

                                                                @Override
                                                                public void onFail(ApiException e) {
                                                                    Handler mainThread = new Handler(Looper.getMainLooper());
                                                                    mainThread.post(() -> {
                                                                        etvalue.setText(gadget.getValueFormatted());
                                                                    });
                                                                }
                                                            });
                                                }
                                            }.start();
                                        }
                                    } else {
                                        etvalue.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true).replaceAll(",", "."));
                                    }
                                    Util.hideKeyboard(v.getContext(), v);
                                    v.clearFocus();
                                    accion = true;
                                } else {
                                    etvalue.setText(getStringValue(gadget.getType().getId(), valuesElement.get(0), true).replaceAll(",", "."));
                                }
                                return accion;
                            });

                            // Shows the cursor once the field is tapped.
                            etvalue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    etvalue.setCursorVisible(true);
                                }
                            });

                            // Re-enables the chart arrow for this type.
                            clickToExpand.setEnabled(true);
                            clickToExpand.setClickable(true);
                        }
                        break;

                        // Blind with three buttons. The button given the status wording
                        // (isTextView true) marks the current state read from the first two
                        // values, and the others keep their action wording.
                        case 5: {

                            final Button button_subir = rowView.findViewById(R.id.button_subir);
                            final Button button_parar = rowView.findViewById(R.id.button_parar);
                            final Button button_bajar = rowView.findViewById(R.id.button_bajar);
                            LinearLayout subir = rowView.findViewById(R.id.content_subir);
                            LinearLayout parar = rowView.findViewById(R.id.content_parar);
                            LinearLayout bajar = rowView.findViewById(R.id.content_bajar);


                            if (!valuesElement.isEmpty()) {
                                Log.d("Values Element", valuesElement.toString() );
                                // First value 1: a second value 1 marks down, 0 marks up and any
                                // other marks none; with no second value both up and down are
                                // marked. Example: values [1, 0] mark up.
                                if (Float.valueOf(valuesElement.get(0)) == 1) {
                                    if (valuesElement.size() > 1) {
                                        Float valuesElement1 = Float.valueOf(valuesElement.get(1));
                                        if (valuesElement1 == 1) {
                                            button_subir.setText(getStringValue(gadget.getType().getId(), "1", false));
                                            button_parar.setText(getStringValue(gadget.getType().getId(), "2", false));
                                            button_bajar.setText(getStringValue(gadget.getType().getId(), "3", true));
                                        } else if (valuesElement1 == 0) {
                                            button_subir.setText(getStringValue(gadget.getType().getId(), "1", true));
                                            button_parar.setText(getStringValue(gadget.getType().getId(), "2", false));
                                            button_bajar.setText(getStringValue(gadget.getType().getId(), "3", false));
                                        } else {
                                            button_subir.setText(getStringValue(gadget.getType().getId(), "1", false));
                                            button_parar.setText(getStringValue(gadget.getType().getId(), "2", false));
                                            button_bajar.setText(getStringValue(gadget.getType().getId(), "3", false));
                                        }
                                    } else {
                                        button_subir.setText(getStringValue(gadget.getType().getId(), "1", true));
                                        button_parar.setText(getStringValue(gadget.getType().getId(), "2", false));
                                        button_bajar.setText(getStringValue(gadget.getType().getId(), "3", true));
                                    }
                                } else if (Float.valueOf(valuesElement.get(0)) == 0) {
                                    // First value 0 marks stop; any other first value marks no
                                    // button.
                                    button_subir.setText(getStringValue(gadget.getType().getId(), "1", false));
                                    button_parar.setText(getStringValue(gadget.getType().getId(), "2", true));
                                    button_bajar.setText(getStringValue(gadget.getType().getId(), "3", false));
                                } else {
                                    button_subir.setText(getStringValue(gadget.getType().getId(), "1", false));
                                    button_parar.setText(getStringValue(gadget.getType().getId(), "2", false));
                                    button_bajar.setText(getStringValue(gadget.getType().getId(), "3", false));
                                }
                            }

                            // Rule slots map as up = rules[2], stop = rules[1], down = rules[0]. A
                            // missing or 0 rule greys out that button's container at alpha 0.2
                            // and takes its listener away; a rule makes it plain again, as a
                            // recycled row may come greyed.
                            if (gadget.getRules().size() > 2 && gadget.getRules().get(2) != 0) {
                                subir.setBackgroundResource(0);
                                subir.setAlpha(1F);
                                button_subir.setOnClickListener(v -> {
                                    if (gadget.getConfirm()) {
                                        confirmDialog(rowView.getContext(), gadget.getRules().get(2).toString());
                                    } else {
                                        Api.executeRule(Api.fasttestServerUrl(), gadget.getRules().get(2).toString(), new Api.ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {

                                            }

                                            @Override
                                            public void onFail(ApiException e) {
                                                Util.toast(itemView.getContext(), R.string.error6);
                                            }
                                        }, rowView.getContext());
                                    }
                                });
                            }else{
                                subir.setBackgroundResource(R.color.colorTrasparentGray);
                                subir.setAlpha(0.2F);
                                button_subir.setOnClickListener(null);
                            }

                            if (gadget.getRules().size() > 1 && gadget.getRules().get(1) != 0) {

                                parar.setBackgroundResource(0);
                                parar.setAlpha(1F);
                                button_parar.setOnClickListener(v -> {
                                    if (gadget.getConfirm()) {
                                        confirmDialog(rowView.getContext(), gadget.getRules().get(1).toString());
                                    } else {
                                        Api.executeRule(Api.fasttestServerUrl(), gadget.getRules().get(1).toString(), new Api.ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {

                                            }

                                            @Override
                                            public void onFail(ApiException e) {
                                                Util.toast(itemView.getContext(), R.string.error6);
                                            }
                                        }, rowView.getContext());

                                    }
                                });
                            }else{
                                parar.setBackgroundResource(R.color.colorTrasparentGray);
                                parar.setAlpha(0.2F);
                                button_parar.setOnClickListener(null);
                            }
                            if (gadget.getRules().size() > 0 && gadget.getRules().get(0) != 0) {
                                bajar.setBackgroundResource(0);
                                bajar.setAlpha(1F);
                                button_bajar.setOnClickListener(v -> {
                                    if (gadget.getConfirm()) {
                                        confirmDialog(rowView.getContext(), gadget.getRules().get(0).toString());
                                    } else {
                                        Api.executeRule(Api.fasttestServerUrl(), gadget.getRules().get(0).toString(), new Api.ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {

                                            }

                                            @Override
                                            public void onFail(ApiException e) {
                                                Util.toast(itemView.getContext(), R.string.error6);
                                            }
                                        }, rowView.getContext());
                                    }
                                });
                            }else{
                                bajar.setBackgroundResource(R.color.colorTrasparentGray);
                                bajar.setAlpha(0.2F);
                                button_bajar.setOnClickListener(null);
                            }

                            // The state lives on the buttons, so the value text is cleared and the
                            // chart arrow hidden.
                            clickToExpand.setVisibility(View.GONE);
                            value.setText("");
                        }
                        break;

                        // State dot: green tint for a non-zero first value, red for zero.
                        case 48: {
                            ImageView imageStatus = rowView.findViewById(R.id.iv_state);
                            if (Float.valueOf(valuesElement.get(0)) != 0) {
                                imageStatus.setColorFilter(ContextCompat.getColor(rowView.getContext(), R.color.colorGreenLight));
                            } else {
                                imageStatus.setColorFilter(ContextCompat.getColor(rowView.getContext(), R.color.colorRedLight));
                            }

                        } break;
                    }

                }

                // The arrow toggles the expandable area: opening rotates it to -180 degrees, loads
                // a chart picked by type and expands; closing rotates it back and collapses
                // without touching the WebView. Each opening fetches the data again.
                clickToExpand.setOnClickListener(v -> {
                    if (expandableLayout.getVisibility() != View.VISIBLE) {
                        clickToExpand.animate().rotation(-180).start();
                        if (webwiew != null) {

                            // Consuming long clicks stops the WebView's own long-press handling,
                            // while the touch listener returns false so taps and scrolling still
                            // reach the page.
                            webwiew.setOnLongClickListener(w -> true);

                            webwiew.setOnTouchListener((w, event) -> false);

                            // Chart by type: type 9 gets a continuous chart in kW; 46 and 9002 to
                            // 9004 a continuous chart with no unit; 1, 8, 23, 24, 23002 and 23003
                            // a continuous chart in degrees; 9005 bars; the listed on/off, open
                            // and state types binary spans; any other type the empty page.
                            switch (gadget.getType().getId()) {
                                case 9:
                                    plot_continuous2(webwiew, gadget, rowView.getContext().getString(R.string.unit_Kw));
                                    break;
                                case 46:
                                case 9002:
                                case 9003:
                                case 9004:
                                    plot_continuous2(webwiew, gadget, "");
                                    break;
                                case 1:
                                case 8:
                                case 23:
                                case 24:
                                case 23002:
                                case 23003:
                                    plot_continuous2(webwiew, gadget, rowView.getContext().getString(R.string.unit_º));
                                    break;
                                case 9005: {
                                    plot_bar2(webwiew, gadget, "");
                                    break;
                                }
                                case 3:
                                case 4:
                                case 6:
                                case 7:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 16:
                                case 21:
                                case 22:
                                case 25:
                                case 36:
                                case 45:
                                case 48:
                                case 23004:
                                case 24003:
                                    plot_binary2(webwiew, gadget);
                                    break;
                                default:
                                    plot_empty(webwiew);
                                    break;
                            }
                        }
                        Util.expand(expandableLayout);
                    } else {
                        clickToExpand.animate().rotation(0).start();
                        Util.collapse(expandableLayout);
                    }
                });
            }


        }
    }


    /**
     * Asks before running a rule. Yes runs it, and a failure shows a toast. No only closes the
     * dialog.
     */
    public static void confirmDialog(final Context context, final String commands) {
        // Builds the confirmation dialog with title, message and button texts from resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.action));
        builder.setMessage(context.getResources().getString(R.string.check_action));
        builder.setPositiveButton(context.getResources().getString(R.string.check_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Api.executeRule(Api.fasttestServerUrl(), commands, new Api.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException {
                    }

                    @Override
                    public void onFail(ApiException e) {
                        Util.toast(context, R.string.error6);
                    }
                }, context);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.check_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The message and title are looked up after show, once the dialog's views exist, and
        // aligned to the start.
        AlertDialog dialog = builder.show();

        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.START);

        // The title view is found by the platform id name alertTitle, which may not resolve, hence
        // the null check.
        TextView title = dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));

        if (title != null) {
            title.setGravity(Gravity.START);
        }
    }

}
