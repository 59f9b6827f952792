/*
 * Settings screen for the logged-in server: it wires each row of activity_settings to an action
 * and reads or writes preferences. Per-server choices (the favorites switch and the dashboard
 * sections) live in a private preferences file named by Api.loggedServerUUID(). The grouping
 * switch and the stored ping live in the default shared preferences, so a new key must go into the
 * right store. The dashboard dialog keeps its edits in memory until OK is pressed. The reload row
 * wraps an Api.loadAllData call between startProgress and stopProgress, and the footer shows the
 * server name, the server address and the app version.
 */
package es.zenmefen.androidiplace.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity{

	/**
	 * Log tag used by stopProgress when dismissing the spinner throws.
	 */
	private static String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
		
		// The shared header's left arrow and label are hidden, so the screen is left through the
		// Done label or the system back key, and both end in onBackPressed.
		findViewById(R.id.leftArrow).setVisibility(View.GONE);
        findViewById(R.id.leftLabel).setVisibility(View.GONE);
        //- Titulo
        ((TextView) findViewById(R.id.center_title)).setText(getString(R.string.title_config));
		
		//- Boton Done
        TextView doneBtn = ((TextView) findViewById(R.id.right_label));
        doneBtn.setText(getString(R.string.button_done));
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing goes through onBackPressed so the slide-up exit animation applies; the
                // tapped label then fades from 0.2 to full opacity over 200 ms, and setFillAfter
                // keeps the end state.
                onBackPressed();
                AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
			    animation.setDuration(200);
			    animation.setFillAfter(true);
			    view.startAnimation(animation);
            }
        });

	    //- Dashboard (config)
        RelativeLayout dashboardOptions = (RelativeLayout) findViewById(R.id.item_dashboard);
        dashboardOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogDashboard();
            }
        });

	    //- Active favorites
        final Switch switchFavorites = (Switch)findViewById(R.id.favorites_switch);
        // Defaults to true, so on a server with no saved value the favorites switch starts on.
        SharedPreferences prefs = getSharedPreferences(Api.loggedServerUUID(), Context.MODE_PRIVATE);
        switchFavorites.setChecked(prefs.getBoolean("favoritesIsActive", true));
        switchFavorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The per-server file is opened again on every toggle, so the value is stored
                // under whichever server is logged in at that moment; apply() updates memory at
                // once and writes to disk without blocking the UI thread.
                SharedPreferences prefs = getSharedPreferences(Api.loggedServerUUID(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("favoritesIsActive",switchFavorites.isChecked());
                editor.apply();
            }
        });

	    //- Configurar Tareas
        LinearLayout itemTasks = (LinearLayout) findViewById(R.id.item_tasks);
        itemTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent tasks = new Intent(SettingsActivity.this, TasksActivity.class);
                startActivity(tasks);
                // Paired transition: TasksActivity slides in from the right while this screen
                // slides out to the left.
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
		
	    //- Agrupación de accesorios por tipos
	    final Switch swTypesAsGroups = (Switch)findViewById(R.id.types_grouped_switch);
	    // Unlike favorites, this flag is kept in the default preferences for all servers and
	    // defaults to false.
	    swTypesAsGroups.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("typesAreGrouped", false));
	    swTypesAsGroups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
	                .putBoolean("typesAreGrouped", checked)
	                .apply();

                // After saving, the new value is also broadcast under this action with the same
                // value in the extra, so listeners for the action get it without reading
                // preferences.
                Intent intent = new Intent("es.zenmefen.androidiplace.TYPES_ARE_GROUPED_CHANGED");
                intent.putExtra("typesAreGrouped", checked);
			    SettingsActivity.this.sendBroadcast(intent);
            }
        });

	    //- Recargar datos
	    final TextView reloadData = (TextView) findViewById(R.id.item_refresh_all_name);
        reloadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Reload all data
                // The spinner cannot be cancelled, so it stays up until one of the two callbacks
                // passes it to stopProgress; either outcome only logs and closes it.
                final ProgressDialog progress = startProgress();

                Api.loadAllData(Api.fasttestServerUrl(), "f", getApplicationContext(), new Api.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws ApiException, JSONException {
	                    Log.i("LOAD", "success");
                        stopProgress(progress);
                    }

                    @Override
                    public void onFail(ApiException e) {
	                    Log.i("LOAD", "success");
                        stopProgress(progress);
                    }
                });
            }
        });
	
	    //- Cerrar sesión
	    final TextView exit = (TextView) findViewById(R.id.item_exit_name);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout is handed entirely to IplaceApplication.actionLogout, with this activity
                // as the context.
                IplaceApplication.actionLogout(SettingsActivity.this);
            }
        });

        TextView iplace_name = (TextView) findViewById(R.id.label_iplace_detail);
        iplace_name.setText(String.valueOf(Api.loggedServerName()));

        TextView iplace_version = (TextView) findViewById(R.id.label_iplace_version_detail);

        TextView iplace_ip = (TextView) findViewById(R.id.label_iplace_ip_detail);
        iplace_ip.setText(Api.fasttestServerUrl());

        //- Versión de la aplicación
        try {
            // If getPackageInfo throws, the exception is logged and the version label keeps the
            // text from the layout.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            iplace_version.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences psp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reads the last stored ping in milliseconds, 0 when none is saved, and passes it to
        // Util.tintStatusBarDependsOnMs; doing this in onResume re-reads the value every time the
        // screen comes back.
        Util.tintStatusBarDependsOnMs(this, psp.getLong("loggedFastServerPingms", 0));
    }
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
        
		// Set after super.onBackPressed() has started finishing, so the slide-up pair replaces the
		// default exit transition; the Done label relies on this too.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    }
	
	/**
	 * Builds the dashboard dialog from the per-server file: one master switch and nine section
	 * checkboxes, each defaulting to true when its key is unset.
	 */
	public void dialogDashboard() {
        View settingsDashboardView = View.inflate(this, R.layout.dialog_settings_dashboard, null);

        Switch switchDialog = (Switch) settingsDashboardView.findViewById(R.id.switchDashboard);
        CheckBox checkBoxErroneous = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxErroneous);
        CheckBox checkBoxLights = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxLights);
        CheckBox checkBoxPlugs = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxPlugs);
        CheckBox checkBoxNetwork = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxNetwork);
        CheckBox checkBoxWeather = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxWeather);
        CheckBox checkBoxClima = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxClimatization);
        CheckBox checkBoxBlinds = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxBlinds);
        CheckBox checkBoxSecurity = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxSecurity);
        CheckBox checkBoxState = (CheckBox) settingsDashboardView.findViewById(R.id.checkBoxState);

        SharedPreferences prefs = getSharedPreferences(Api.loggedServerUUID(), Context.MODE_PRIVATE);

        switchDialog.setChecked(prefs.getBoolean("dashboardIsActive", true));
        checkBoxLights.setChecked(prefs.getBoolean("lightsDashboardVisible", true));
        checkBoxErroneous.setChecked(prefs.getBoolean("erroneousDashboardVisible", true));
        // Some keys do not follow the widget names: the plugs box maps to switchsDashboardVisible
        // and the state box to statesDashboardVisible, both here and when saving.
        checkBoxPlugs.setChecked(prefs.getBoolean("switchsDashboardVisible", true));
        checkBoxNetwork.setChecked(prefs.getBoolean("networkDashboardVisible", true));
        checkBoxWeather.setChecked(prefs.getBoolean("weatherDashboardVisible", true));
        checkBoxClima.setChecked(prefs.getBoolean("climaDashboardVisible", true));
        checkBoxBlinds.setChecked(prefs.getBoolean("blindsDashboardVisible", true));
	    checkBoxSecurity.setChecked(prefs.getBoolean("securityDashboardVisible", true));
	    checkBoxState.setChecked(prefs.getBoolean("statesDashboardVisible", true));
		
        // The checkboxes start enabled only when the master switch is on, so a disabled dashboard
        // shows its sections greyed out while keeping their checked states.
        checkBoxLights.setEnabled(switchDialog.isChecked());
        checkBoxErroneous.setEnabled(switchDialog.isChecked());
        checkBoxPlugs.setEnabled(switchDialog.isChecked());
        checkBoxNetwork.setEnabled(switchDialog.isChecked());
        checkBoxWeather.setEnabled(switchDialog.isChecked());
        checkBoxClima.setEnabled(switchDialog.isChecked());
        checkBoxBlinds.setEnabled(switchDialog.isChecked());
	    checkBoxSecurity.setEnabled(switchDialog.isChecked());
	    checkBoxState.setEnabled(switchDialog.isChecked());

        // Toggling the master switch only enables or disables the boxes; no checked state is
        // changed, so switching it back on brings back the earlier selection, and nothing is
        // written until OK.
        CompoundButton.OnCheckedChangeListener dashboardListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkBoxLights.setEnabled(b);
                checkBoxErroneous.setEnabled(b);
                checkBoxPlugs.setEnabled(b);
                checkBoxNetwork.setEnabled(b);
                checkBoxWeather.setEnabled(b);
                checkBoxClima.setEnabled(b);
                checkBoxBlinds.setEnabled(b);
	            checkBoxSecurity.setEnabled(b);
	            checkBoxState.setEnabled(b);
            }
        };

        switchDialog.setOnCheckedChangeListener(dashboardListener);

        AlertDialog.Builder dashboardBuilder = new AlertDialog.Builder(this);
        dashboardBuilder.setView(settingsDashboardView);
        dashboardBuilder.setCancelable(true);

        dashboardBuilder.setPositiveButton(getResources().getString(R.string.check_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // On OK, every control is written in one editor and applied together, including
                // disabled boxes, so their last checked state is kept for when the dashboard is
                // switched back on.
                SharedPreferences prefs = getSharedPreferences(Api.loggedServerUUID(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("dashboardIsActive", switchDialog.isChecked());
                editor.putBoolean("switchsDashboardVisible", checkBoxPlugs.isChecked());
                editor.putBoolean("erroneousDashboardVisible", checkBoxErroneous.isChecked());
                editor.putBoolean("lightsDashboardVisible", checkBoxLights.isChecked());
                editor.putBoolean("networkDashboardVisible", checkBoxNetwork.isChecked());
	            editor.putBoolean("securityDashboardVisible", checkBoxSecurity.isChecked());
                editor.putBoolean("weatherDashboardVisible", checkBoxWeather.isChecked());
                editor.putBoolean("blindsDashboardVisible", checkBoxBlinds.isChecked());
                editor.putBoolean("climaDashboardVisible",checkBoxClima.isChecked());
	            editor.putBoolean("statesDashboardVisible", checkBoxState.isChecked());

                editor.apply();
            }
        });

        // Cancel, like the back key allowed by setCancelable(true), drops every change made in the
        // dialog.
        dashboardBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dashboardBuilder.show();
    }

	/**
	 * Shows and returns an indeterminate spinner with the custom drawable and the load message;
	 * the caller keeps the instance and later passes it to stopProgress.
	 */
	public ProgressDialog startProgress() {

		ProgressDialog progress = new ProgressDialog(SettingsActivity.this);
		progress.setMessage(getString(R.string.load));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.progressbar_custom));
		progress.show();
		progress.setCancelable(false);
		// The message view is looked up after show(), once the dialog has built its layout, and is
		// then aligned to the start edge.
		TextView progress_message = (TextView) progress.findViewById(android.R.id.message);
		progress_message.setGravity(Gravity.START);

		return progress;
	}

	/**
	 * With null it does nothing. Otherwise runOnUiThread runs the dismissal on the UI thread, so
	 * it may be called from any thread. isShowing skips a dialog that is already closed, and an
	 * exception from dismiss is logged under TAG instead of propagating.
	 */
	public void stopProgress(final ProgressDialog progress) {

		if (progress != null) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progress.isShowing()) {

						try {
							progress.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
							Log.i(TAG, "Progress Error");
						}
					}
				}
			});

		}
	}
}
