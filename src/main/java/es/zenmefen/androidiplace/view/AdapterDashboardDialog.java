/*
 * Fills the gadget summary dialog list: each row shows a gadget's name, section and type icon, and
 * the rest depends on the dashboard id given at construction. For dashboard "0" the row shows a
 * timestamp in amber italics; for other dashboards the gadget type selects a formatted reading, an
 * action label or both. Actions run through Api.executeRule or ClientHttp.setValue, and several
 * outcomes remove the gadget from valuesList and call notifyDataSetChanged. Because valuesList is
 * the same list handed to the ArrayAdapter superclass, that removal drops the row from the dialog.
 */
package es.zenmefen.androidiplace.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.api.ClientHttp;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.beans.TypeGadgets;
import es.zenmefen.androidiplace.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterDashboardDialog extends ArrayAdapter<Gadget> {

    /**
     * Formats with at most one fraction digit and no forced integer digit, so 21.46 becomes "21.5"
     * and 0.5 becomes ".5".
     */
    private static DecimalFormat df1 = new DecimalFormat(".#");
    private static DecimalFormat df0 = new DecimalFormat("");
    private final Context context;
    private ArrayList<Gadget> valuesList;
    /**
     * Compared against "0" in getView by calling equals on it, so it must not be null.
     */
    private String idDashboard;

    public AdapterDashboardDialog(Context context, ArrayList<Gadget> values, String idDashboard) {
        super(context, R.layout.item_gadget_summary, values);
        this.context = context;
        this.valuesList = values;
        this.idDashboard = idDashboard;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        Gadget value = getItem(position);

        View view;
        if (convertView == null) {
            //no reciclo vista
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_gadget_summary, parent, false);
        } else {
            //reciclo vista
            view = convertView;
        }

        TextView tvGadget = view.findViewById(R.id.tvGadgetDialog);
        TextView tvSection = view.findViewById(R.id.tvSectionDialog);
        ImageView ivIcon = view.findViewById(R.id.ivIconDialog);
        TextView tvValue = view.findViewById(R.id.tvValue);
        TextView tvClose = view.findViewById(R.id.tvClose);

        if (value != null) {
            tvGadget.setText(value.getName());

            String seccion = value.getSeccion_name();
            tvSection.setText(seccion);
            // The icon comes from a TypeGadgets built from the gadget type id, not from the Gadget
            // itself.
            TypeGadgets tipo = new TypeGadgets(value.getType().getId());
            ivIcon.setImageResource(tipo.getImage());

            // Dashboard "0" rows show only the time of the first erroneous element, with
            // milliseconds stripped by Util.removeMillisFromDate; no action label or listener is
            // set in this branch.
            if (idDashboard.equals("0")) {
                tvValue.setText(Util.removeMillisFromDate(value.getLastStatusChangeFirstErroneousElement()));
                tvValue.setTextColor(context.getResources().getColor(R.color.colorAmber));
                tvValue.setTypeface(tvValue.getTypeface(), Typeface.ITALIC);
            } else {
                // A recycled row keeps the value, action and listener of its last gadget.
                tvValue.setText("");
                tvClose.setText("");
                tvClose.setOnClickListener(null);
                tvClose.setEnabled(true);
                // Types without a case below keep the blank value and label set just above.
                switch (value.getType().getId()) {
                    case 8:
                    case 24:
                        // Reading from the first element, converted to a double and shown with one
                        // decimal and a degree sign, so a value of 21.46 shows as "21.5º".
                        tvValue.setText(df1.format(Double.valueOf(value.getElements().get(0).getVal())).concat("º"));
                        break;
                    case 4:
                    case 10:
                        // These types always show the action label, but it only becomes clickable
                        // when the gadget has at least one rule; without rules it is greyed and
                        // keeps the null listener set above.
                        tvClose.setText(R.string.off3_action);
                        if (!value.getRules().isEmpty()) {
                            tvClose.setTextColor(context.getResources().getColor(R.color.colorOff));
                            tvClose.setOnClickListener(v -> {
                                // Confirmar el cambio, es opcional solo si el gadget lo tiene activado
                                if (value.getConfirm()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.action));
                                    builder.setCancelable(true);

                                    builder.setMessage(context.getResources().getString(R.string.check_action));
                                    // On confirmation only the first rule, converted with
                                    // toString, is sent to Api.executeRule; the negative button or
                                    // cancelling sends nothing.
                                    builder.setPositiveButton(context.getResources().getString(R.string.check_yes),
                                            (dialog, which) -> Api.executeRule(Api.fasttestServerUrl(), value.getRules().get(0).toString(), new Api.ApiCallback() {
                                                @Override
                                                public void onSuccess(JSONObject object) throws ApiException, JSONException {
                                                    // ensure UI-feedback is run on UI thread
                                                    new Handler(Looper.getMainLooper()).post(() -> {
                                                        // The list change and the refresh run together on
                                                        // the main thread, so the adapter never sees its
                                                        // list change outside the UI thread.
                                                        valuesList.remove(value);
                                                        notifyDataSetChanged();
                                                    });
                                                }

                                                @Override
                                                public void onFail(ApiException exception) {
                                                    // A failed rule leaves the row as it is and only
                                                    // shows a toast.
                                                    Util.toast(context, R.string.error6);
                                                }
                                            }, context));

                                    // Botón negativo
                                    builder.setNegativeButton(context.getResources().getString(R.string.check_no), (dialog, i) -> dialog.cancel());

                                    builder.show();
                                } else {
                                    // Without confirmation the same request and callbacks run
                                    // straight from the tap.
                                    Api.executeRule(Api.fasttestServerUrl(), value.getRules().get(0).toString(), new Api.ApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject object) throws ApiException, JSONException {
                                            // ensure UI-feedback is run on UI thread
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                valuesList.remove(value);
                                                notifyDataSetChanged();
                                            });
                                        }

                                        @Override
                                        public void onFail(ApiException exception) {
                                            Util.toast(context, R.string.error6);
                                        }
                                    }, context);
                                }
                            });
                        } else
                            tvClose.setTextColor(Color.GRAY);

                        break;
                    case 47:
                        // The first element's value is shown as a percentage, while the second
                        // element's id is the target of the request below.
                        tvValue.setText(df0.format(Double.valueOf(value.getElements().get(0).getVal())).concat("%"));

                        tvClose.setText(R.string.down_buttom);
                        // Created on the UI thread during getView so the worker thread can post
                        // view updates back to it.
                        Handler handler = new Handler(Looper.getMainLooper());
                        tvClose.setOnClickListener(v -> {
                            // The label is disabled before the request starts, so further taps are
                            // ignored until the request ends.
                            if (v instanceof TextView) {
                                ((TextView) v).setText(R.string.down_buttom_status);
                                v.setEnabled(false);
                            }

                            Thread t = new Thread() {
                                public void run() {
                                    // Sends the value 100 for the second element through
                                    // ClientHttp.setValue on its own thread, keeping the call off
                                    // the UI thread; the returned code decides what happens next.
                                    Integer code = ClientHttp.setValue(Api.fasttestServerUrl(), String.valueOf(value.getElements().get(1).getId()), String.valueOf(100));
                                    Log.i("toret bajar: ", String.valueOf(code));

                                    // Any code other than -1 restores the label text and
                                    // re-enables it; a -1 removes the gadget from the list and
                                    // refreshes the dialog.
                                    if (code != -1) {
                                        // views may only be touched on the UI thread
                                        handler.post(() -> {
                                            tvClose.setText(R.string.down_buttom);
                                            tvClose.setEnabled(true);
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                valuesList.remove(value);
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            };
                            t.start();
                        });

                        break;
                }
            }
        }
        return view;
    }
}
