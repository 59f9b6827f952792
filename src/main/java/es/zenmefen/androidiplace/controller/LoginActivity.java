/*
 * Login screen that lists the saved servers (Place records) from DAOIplace and fills the user and
 * password fields from the selected one. A login click chains asynchronous steps:
 * Api.calculateFastestPingUrl, then Api.login, which saves session values in the default
 * SharedPreferences and may request the user's zone through Retrofit, then Api.loadNotifications,
 * then Api.loadAllData, and finally MainActivity opens. The field selected, set by the list click
 * handler or restored from storage, decides which server the chain uses. A non-cancelable
 * ProgressDialog covers the chain and is dismissed on its success and failure branches. onResume
 * jumps straight to MainActivity when a remembered session is stored.
 */
package es.zenmefen.androidiplace.controller;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.stetho.Stetho;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.interfaces.RestIplace;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.beans.Zone;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.TimerWebsocket;
import es.zenmefen.androidiplace.util.Util;
import es.zenmefen.androidiplace.view.AdapterPlaces;
import es.zenmefen.androidiplace.view.custom.RecyclerItemClickListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

	public static String TAG = "LoginActivity";


	private RecyclerView listPlaces;
	private EditText name_t;
	private EditText pass_t;
	private Button managePlaces;
	private CheckBox checkBox;
	private Button loginButton;
	/**
	 * Server used by the login button; null until setupListPlacesView restores a stored selection
	 * or the user taps an item, and while null a login click only shows the error3 toast.
	 */
	private Place selected;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	/**
	 * The server list is rebuilt from DAOIplace on every resume, so changes made in other screens
	 * show up when the user comes back here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		showMainActivityIfLogged();
		setupListPlacesView();

	}

	/**
	 * Runtime permission requests exist only from API 23 (M); on older versions the manifest grant
	 * already applies.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestWritePermission();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Stetho.initializeWithDefaults(this);
		// Called on every onCreate; if LocalService is already running, Android does not run its
		// onCreate again, so its timer is not rescheduled.
		startService(new Intent(this, LocalService.class));
		setContentView(R.layout.activity_login);
		listPlaces = (RecyclerView) findViewById(R.id.list_iplaces);
		name_t = (EditText) findViewById(R.id.user);
		pass_t = (EditText) findViewById(R.id.pass);
		managePlaces = (Button) findViewById(R.id.manage_places);
		checkBox = (CheckBox) findViewById(R.id.remember);
		loginButton = (Button) findViewById(R.id.login);

		showAppVersion();

		setupRememberLogged();

		managePlaces.setOnClickListener(v -> startActivity(new Intent(this, ListPlacesAddRemoveActivity.class)));


		final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		listPlaces.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow the touch request for parent scroll on touch of child view
				scroll.requestDisallowInterceptTouchEvent(true);
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					scroll.requestDisallowInterceptTouchEvent(false);
				// Returning false leaves the event to the RecyclerView, which still scrolls and
				// handles clicks itself.
				return false;
			}
		});
		/*
		 * Realiza el login
		 */
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected != null) {
					final String user =name_t.getText().toString();
					final String pass = pass_t.getText().toString();

					String server = selected.getServer();
					String ip_externa = selected.getIp_externa();
					final String loggedServerName = selected.getName();
					if (user.isEmpty()) {
						Util.toast(LoginActivity.this, R.string.data_name);
					} else {
						if (pass.isEmpty()) {
							Util.toast(LoginActivity.this, R.string.data_pass);
						} else {
							// A server containing a space is rejected here; because user and pass
							// are already non-empty, the check below only filters an empty server,
							// and in that case the click does nothing, with no toast and no
							// progress dialog.
							if (server.contains(" ")) {
								Util.toast(LoginActivity.this, R.string.data_server);
							} else {
								if (!user.isEmpty() && !pass.isEmpty() && !server.trim().isEmpty()) {
									final ProgressDialog progress = startProgress();
									// The callback gets no argument; it reads the URL from the
									// preference "loggedFastServerURL", and when that key is
									// absent it shows the error3 toast instead of logging in.
									Api.calculateFastestPingUrl(server, ip_externa, new Runnable() {
										@Override
										public void run() {
											final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
											final String fastUrl = sharedPreferences.getString("loggedFastServerURL", null);
											if (fastUrl != null) {

												Api.login(fastUrl, user, pass, new Api.ApiCallback() {
													@Override
													public void onSuccess(JSONObject response) {
														try {
															// The remember flag is saved before the response is
															// parsed, so it stays stored even if parsing below
															// fails.
															PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putBoolean("rememberLoggedIn", checkBox.isChecked()).apply();
															Log.i(TAG, "loginSuccess - server: " + fastUrl);
															final int idUser = Integer.parseInt(response.getString("id"));
															final String uuid = response.getString("uuid");
															// The language is taken from "lang" or else from
															// "l"; if neither key exists, getString throws a
															// JSONException, which the catch below turns into a
															// SC_INTERNAL_SERVER_ERROR failure.
															final String lang = response.has("lang") ? response.getString("lang") : response.getString("l");
															// This editor is shared with the zone callbacks
															// below: apply on this path commits the session keys
															// first, and each zone callback calls apply again
															// later to commit the latitude and longitude it
															// adds.
															final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
															editor.putString("loggedServerName", loggedServerName);
															editor.putString("loggedServerUUID", uuid);
															editor.putInt("loggedServerUserID", idUser);
															editor.putString("loggedFastServerURL", fastUrl);
															//guardamos el token

															if(response.has("token")) {
																final String token = response.getString("token");
																editor.putString("loggedServerToken", token);
																editor.putLong("dateLoggedServerToken", System.currentTimeMillis());
																//pedimos los datos de la zona a la que pertenece el usuario
																Retrofit.Builder builder =
																		new Retrofit.Builder()
																				.baseUrl("http://"+fastUrl+"/")
																				.addConverterFactory(GsonConverterFactory.create());
																Retrofit retrofit = builder.build();
																RestIplace client = retrofit.create(RestIplace.class);
																Call<Zone> call =client.getZone(token);
																call.enqueue(new retrofit2.Callback<Zone>(){
																	@Override
																	public void onResponse(@NonNull Call<Zone> call, @NonNull Response<Zone> response) {
																		// Only a successful HTTP status writes the zone
																		// keys; for any other status none of the zone keys
																		// are written.
																		if(response.isSuccessful()){
																			try {
																				Zone zone = response.body();
																				// A null body, a parse exception and a network
																				// failure (onFailure) all store empty strings, so a
																				// missing zone always reads as "" for both
																				// coordinates.
																				if (zone != null) {
																					editor.putString("latitudeZone", zone.getLatitude());
																					editor.putString("longitudeZone",  zone.getLongitude());
																					editor.apply();
																				} else {
																					editor.putString("latitudeZone", "");
																					editor.putString("longitudeZone",  "");
																					editor.apply();
																				}
																			} catch (Exception e) {
																				editor.putString("latitudeZone", "");
																				editor.putString("longitudeZone",  "");
																				editor.apply();
																				Log.e(TAG, e.toString());
																			}
																		}
																	}
																	@Override
																	public void onFailure(@NonNull Call<Zone> call, @NonNull Throwable t) {
																		editor.putString("latitudeZone", "");
																		editor.putString("longitudeZone",  "");
																		editor.apply();
																		Log.e(TAG, t.toString());
																	}
																});
															} else {
																// Without a token in the response, any token kept
																// from an earlier login is removed so it is not
																// stored alongside the new session.
																editor.remove("loggedServerToken");
															}
															editor.putString("usernameLoggedIn", user);
															editor.putString("passwordLoggedIn", pass);
															editor.apply();

															Log.i(Api.class.getName(), " login Ok idUser= " + idUser + " uuid= " + uuid + " language= " + lang);
															ContentValues idlang = new ContentValues();
															idlang.put("idUser", idUser);
															idlang.put("lang", lang);
															DAOIplace.bugArregla();
															// Stores the returned idUser and lang on the place
															// whose uuid came back in the response.
															DAOIplace.updatePlace(uuid, idlang);
															final String mode;
															// A place whose load is 1 is sent mode "p"; any
															// other value, such as 0 before its first full load,
															// is sent "f".
															if (selected.getLoad() == 1)
																mode = "p";
															else
																mode = "f";
															Log.i(TAG,"Modo: "+mode);
															// Highest notification id stored for the logged
															// server, passed to loadNotifications as
															// lastNotification.
															Integer lastNotification = DAOIplace.getMaxNotificationLog(Api.loggedServerUUID());
															//En este apartado se cargan las notificaciones
															Api.loadNotifications(fastUrl, lastNotification, new Api.ApiCallback() {
																@Override
																public void onSuccess(JSONObject response) {
																	Log.i(TAG, "Response: " + response.toString());
																	//En este apartado se cargan los datos de place
																	Api.loadAllData(fastUrl, mode,getApplicationContext(), new Api.ApiCallback() {
																		@Override
																		public void onSuccess(JSONObject response) {
																			//marcamos las notificaciones como leidas
																			if (selected.getLoad() == 0) {
																				DAOIplace.updateReadNotification(uuid);
																				ContentValues idload = new ContentValues();
																				idload.put("load", 1);
																				DAOIplace.updatePlace(selected.getUuid(), idload);
																			}

																			//se inicia el Timer
																			TimerWebsocket.startTimer();

																			// stopProgress posts the dismissal to the UI thread
																			// itself, so it can be called here without
																			// runOnUiThread.
																			stopProgress(progress);
																			Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
																			startActivity(mainIntent);

																		}

																		@Override
																		public void onFail(final ApiException ex) {
																			Log.i(TAG, "Fail: " + ex.toString());
																			stopProgress(progress);
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					// A failure while loading data logs the user out
																					// even though login succeeded, and then shows the
																					// exception's message.
																					IplaceApplication.doLogout(getApplicationContext());
																					ex.showToastMessage(LoginActivity.this);
																				}
																			});

																		}
																	});
																}

																@Override
																public void onFail(final ApiException ex) {
																	stopProgress(progress);
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			IplaceApplication.doLogout(getApplicationContext());
																			ex.showToastMessage(LoginActivity.this);
																		}
																	});

																}
															});
														} catch (JSONException ex) {
															// Parse errors go to the same onFail as a failed
															// request: the dialog is dismissed and the message
															// is shown.
															onFail(new ApiException(ApiException.SC_INTERNAL_SERVER_ERROR, ex));
														}
													}

													@Override
													public void onFail(final ApiException e) {
														// Unlike the failures in the later steps, this one
														// does not call doLogout.
														stopProgress(progress);
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																e.showToastMessage(LoginActivity.this);
															}
														});

													}
												});
											} else {
												stopProgress(progress);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Util.toast(LoginActivity.this,R.string.error3);
													}
												});

											}
										}
									});
								}
							}
						}
					}
				} else {
					Util.toast(getApplicationContext(), R.string.error3);
				}
			}
		});
	}

	private void requestWritePermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Asks for the permission with request code 1 only when it is not already granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	/**
	 * Reloads the servers; the first one marked selected fills both fields and becomes selected.
	 * An empty list clears the fields, while a non-empty list with nothing marked leaves the
	 * fields and selected as they were. A new adapter is made on each call.
	 */
	private void setupListPlacesView() {
		//SE cargan los servidores en el RecyclerView
		List<Place> places = DAOIplace.getServers();
		if (places.isEmpty()) {
			name_t.setText("");
			pass_t.setText("");
		}else {
			for (Place place : places) {
				if (place.getSelected()) {
					name_t.setText(place.getLogin());
					pass_t.setText(place.getPass());
					selected = place;
					break;

				}
			}
		}
		AdapterPlaces adapter = new AdapterPlaces(places);
		listPlaces.setAdapter(adapter);
		listPlaces.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		adapter.setOnItemClickListener(new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The choice is saved through updateSelectedPlace, and the list is then reloaded
				// from DAOIplace so the adapter shows the new selection.
				Place placeSelected = adapter.getItem(position);
				selected = placeSelected;
				DAOIplace.updateSelectedPlace(placeSelected.getUuid());
				adapter.updateData(DAOIplace.getServers());
				name_t.setText(placeSelected.getLogin());
				pass_t.setText(placeSelected.getPass());

			}
		});

	}

	/**
	 * The dialog cannot be dismissed by the user; the message view is looked up only after show(),
	 * because the dialog builds its views when it is first shown.
	 */
	public ProgressDialog startProgress() {
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.load));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(true);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_custom));
		progress.show();
		progress.setCancelable(false);

		TextView message = (TextView) progress.findViewById(android.R.id.message);
		message.setGravity(Gravity.START);

		return progress;
	}

	/**
	 * A null dialog is ignored; the isShowing check and the catch keep a dismiss of a dialog whose
	 * window is no longer attached, for example while the activity is finishing, from crashing the
	 * app.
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

	/**
	 * Needs both a stored server UUID and the remember flag. loadNotifications is started with
	 * callbacks that only log, and MainActivity is opened at once without waiting for it; fastUrl
	 * is null if the key was never saved.
	 */
	private void showMainActivityIfLogged() {
		// Arranca Main
		if (Api.loggedServerUUID() != null && Api.remember()) {
			Log.i(TAG, "logged = true");
			// para notificaciones no leidas
			Intent mainIntent = new Intent(this, MainActivity.class);
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
			final String fastUrl = sharedPreferences.getString("loggedFastServerURL", null);
			Integer lastNotification = DAOIplace.getMaxNotificationLog(Api.loggedServerUUID());

			Api.loadNotifications(fastUrl, lastNotification, new Api.ApiCallback() {
				@Override
				public void onSuccess(JSONObject response) throws ApiException, JSONException {
					Log.i(TAG, "Response: " + response.toString());
				}

				@Override
				public void onFail(ApiException e) {
					Log.e(TAG, "Fail: " + e.toString());
				}
			});
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
		}
	}



	/**
	 * Any failure here is only logged, and the version label keeps its layout text.
	 */
	private void showAppVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			TextView appVersionView = (TextView) findViewById(R.id.app_version);
			appVersionView.setText(getString(R.string.app_version).concat(" ").concat(version));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Error", e.toString());
		}
	}

	private void setupRememberLogged() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When the key was never stored, the checkbox starts unchecked.
		checkBox.setChecked(sharedPreferences.getBoolean("rememberLoggedIn", false));
	}

}
