/*
 * Form used both to add a place and to edit one: name, two server addresses, user, password and a
 * background-notification switch. On save it validates the fields, lets
 * Api.calculateFastestPingUrl pick between the two addresses, logs in there and stores a row keyed
 * by the uuid the server returns. Edit mode comes from a "place" extra and survives recreation
 * through onSaveInstanceState. The caller receives RESULT_OK after a database write and
 * RESULT_CANCELED from the back button.
 */
package es.zenmefen.androidiplace.controller;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is launched when creating a new iplace or editing a previous one.
 */

public class FormIplaceActivity extends AppCompatActivity {

    private LinearLayout backLayout;
    private TextView rightLabel;
    private EditText nameET;
    private TextInputLayout titleNameET;
    private EditText ipOneET;
    private TextInputLayout titleIpOneET;
    private EditText ipTwoET;
    private TextInputLayout titleIpTwoET;
    private EditText userET;
    private TextInputLayout titleUserET;
    private EditText passET;

    /**
     * Saved as keepBackground. In edit mode, a change against the stored row also sends the new
     * push status to the server.
     */
    private Switch switchNotifAlways;
    /**
     * A new dialog is created on every save. stopProgressDialog is called in each exit branch of
     * the save flow.
     */
    private ProgressDialog progressDialog;

    /**
     * null means a new place. When set, it holds the place being edited: its fields prefill the
     * form, its uuid decides update versus replace, and its stored address and credentials are
     * used to detach the old server.
     */
    private Place editPlace;

    private TextInputLayout titlePassET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_iplace);

        // The view is retrieved
        nameET = (EditText) findViewById(R.id.name_iplace);
        // Each EditText is paired with the TextInputLayout whose background formIsValid recolours.
        titleNameET = (TextInputLayout) findViewById(R.id.title_name_iplace);
        ipOneET = (EditText) findViewById(R.id.ip_iplace);
        titleIpOneET = (TextInputLayout) findViewById(R.id.title_ip_iplace);
        ipTwoET = (EditText) findViewById(R.id.ip_externa);
        titleIpTwoET = (TextInputLayout) findViewById(R.id.title_ip_externa);
        userET = (EditText) findViewById(R.id.user_iplace);
        titleUserET = (TextInputLayout) findViewById(R.id.title_user_iplace);
        passET = (EditText) findViewById(R.id.pass_iplace);
        titlePassET = (TextInputLayout) findViewById(R.id.title_pass_iplace);
        switchNotifAlways = (Switch) findViewById(R.id.switchNotifAlways);

        // In case the activity is created for editing a iplace the place is retrieved
        if (savedInstanceState == null){
            Intent i = getIntent();
            if(i.hasExtra("place")){
                    editPlace = (Place) i.getSerializableExtra("place");
            }
        }else{
            if(savedInstanceState.getSerializable("place") != null) {
                editPlace = (Place) savedInstanceState.getSerializable("place");
            }
        }

        // Depending on the activity operation a different message is shown.
        TextView tittle = (TextView) findViewById(R.id.center_title);
        // Must run after editPlace is restored, because isServerEditing only tests it for null.
        int tittleString = isServerEditing() ? R.string.title_edit_place : R.string.title_add_place;
        tittle.setText(getString(tittleString));
        backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling returns RESULT_CANCELED so the caller can tell that nothing was
                // stored.
                setResult(RESULT_CANCELED);
                finish();
            }
        });


        //This activity requires some login data which depending on the operation is introduce
        // by the user or retrieved from the db.
        rightLabel = (TextView) findViewById(R.id.right_label);
        rightLabel.setText(getString(R.string.button_save));
        rightLabel.setEnabled(true);
        // Prefilling happens only in edit mode and relies on editPlace having been set above.
        if(isServerEditing())completeForm();
        rightLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid form only marks the empty fields; no dialog is shown and no network
                // call is made.
                if(formIsValid()) {

                    Util.hideKeyboard(FormIplaceActivity.this, rightLabel);
                    // The dialog goes up before the asynchronous ping. Each later branch (no
                    // server, login failure, duplicate uuid, success) dismisses it.
                    startProgressDialog();

                    // Depending on the operation executed the requirements are different.
                    Api.calculateFastestPingUrl(ipOneET.getText().toString(), ipTwoET.getText().toString(),
                            () -> {
                                    // The callback reads the address chosen by
                                    // calculateFastestPingUrl from Api.fasttestServerUrl(). A null
                                    // or empty value is treated as no usable server.
                                    if(Api.fasttestServerUrl()!=null && !Api.fasttestServerUrl().equals("")){
                                        // Field values are read when the ping callback runs, not
                                        // when Save was pressed, and are copied into finals for
                                        // the login callback.
                                        final String name = nameET.getText().toString();
                                        final String ip_one = ipOneET.getText().toString();
                                        final String ip_two = ipTwoET.getText().toString();
                                        final String pass = passET.getText().toString();
                                        final String user = userET.getText().toString();
                                        Api.login(Api.fasttestServerUrl(), user, pass, new Api.ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject response) throws ApiException, JSONException {
                                                // The server-issued uuid identifies the place. It is
                                                // the row key and the value the duplicate checks
                                                // compare against.
                                                String uuid = response.getString("uuid");
                                                ContentValues cv = new ContentValues();
                                                cv.put("uuid", uuid);
                                                cv.put("idUser",response.getString("id"));
                                                cv.put("load",0);
                                                cv.put("name", name);
                                                cv.put("server", ip_one);
                                                cv.put("ip_externa", ip_two);
                                                cv.put("login", user);
                                                cv.put("pass", pass);
                                                cv.put("selected", true);
                                                // The row always stores the form's values, including
                                                // selected = true and the current switch state.
                                                cv.put("keepBackground", switchNotifAlways.isChecked());
                                                // In case there is an iplace loaded the logic will change.
                                                if(isServerEditing()){
                                                    // If the already loaded iplace is the same one that is being editing...
                                                    if(uuid.equals(editPlace.getUuid())){
                                                        // We check if the push status has changed
                                                        if(DAOIplace.getPlace(uuid).getKeepBackground() != switchNotifAlways.isChecked() && response.has("token")){
                                                            // The stored row still holds the old keepBackground
                                                            // here, because insertOrUpdatePlace runs after this
                                                            // check. The server token is written to
                                                            // "loggedServerToken" before setPushStatus is called
                                                            // with 1 or 0. Without a "token" in the response, no
                                                            // push status is sent, but the row is still updated.
                                                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
                                                            ed.putString("loggedServerToken", response.getString("token"));
                                                            ed.apply();
                                                            // A null callback means the result of the
                                                            // push-status call is not handled here.
                                                            Api.setPushStatus(Api.fasttestServerUrl(), switchNotifAlways.isChecked() ? 1 : 0, null);
                                                        }
                                                        // Then the iplace is updated
                                                        DAOIplace.insertOrUpdatePlace(cv);
                                                    }else{
                                                        // If looks like the user changed the login data of an iplace an trying to update
                                                        // a pre existing one with a different uuid, we check that the new iplace is not
                                                        // a repeated one. If not we delete the old one and insert the new.

                                                        if (DAOIplace.existPlace(uuid)) {
                                                            // A uuid that already has a row stops the save. The
                                                            // toast is shown, the old row is kept and the form
                                                            // stays open for correction.
                                                            stopProgressDialog();
                                                            Util.toast(FormIplaceActivity.this, R.string.data_check_place);
                                                            return;
                                                        }
                                                        // Before deleting the old iplace, his token is removed from the server
                                                        Api.calculateFastestPingUrl(editPlace.getServer(), editPlace.getIp_externa(), () -> {
                                                                // This second ping and login run asynchronously
                                                                // against the old place's stored address and
                                                                // credentials. The delete and insert below run
                                                                // immediately, without waiting for them.
                                                                if(Api.fasttestServerUrl()!=null && !Api.fasttestServerUrl().equals("")){
                                                                    Api.login(Api.fasttestServerUrl(), editPlace.getLogin(), editPlace.getPass(), new Api.ApiCallback() {
                                                                        @Override
                                                                        public void onSuccess(JSONObject response) throws ApiException, JSONException {

                                                                            if(response.has("token")){
                                                                                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
                                                                                ed.putString("loggedServerToken", response.getString("token"));
                                                                                ed.apply();
                                                                                // The old place's token is stored under
                                                                                // "loggedServerToken", then the device is cleared
                                                                                // from that server with no callback.
                                                                                Api.clearDeviceFromServer(Api.fasttestServerUrl(), null);
                                                                            }
                                                                        }

                                                                        // Failures of the old-server cleanup are ignored and
                                                                        // do not affect the new row.
                                                                        @Override
                                                                        public void onFail(ApiException e) {}
                                                                    });
                                                                }
                                                        });
                                                        // The old row goes by its own uuid, and the new row
                                                        // is then inserted under the server's uuid.
                                                        DAOIplace.deletePlace(editPlace.getUuid());
                                                        DAOIplace.insertOrUpdatePlace(cv);
                                                    }

                                                }else{
                                                    // If no iplace is loaded, the pre existing iplace is checked. If not the
                                                    // new iplace is inserted.
                                                    if (DAOIplace.existPlace(uuid)) {
                                                        // In create mode, an existing row with the returned
                                                        // uuid is reported the same way and nothing is
                                                        // written.
                                                        stopProgressDialog();
                                                        Util.toast(FormIplaceActivity.this, R.string.data_check_place);
                                                        return;
                                                    }
                                                    DAOIplace.insertOrUpdatePlace(cv);
                                                }
                                                // Reached only after a database write, so RESULT_OK
                                                // always means a place was stored or changed.
                                                stopProgressDialog();
                                                setResult(RESULT_OK);
                                                finish();
                                            }

                                            @Override
                                            public void onFail(ApiException e) {
                                                stopProgressDialog();
                                                // 422 (SC_INCORRECT_LOGIN) shows the
                                                // wrong-credentials message, error0. Any other code
                                                // shows error3, the same message as when no server
                                                // was found.
                                                if (e.getErrorCode()!=e.SC_INCORRECT_LOGIN){
                                                    Util.toast(FormIplaceActivity.this, R.string.error3);
                                                }else{
                                                    Util.toast(FormIplaceActivity.this, R.string.error0);
                                                }
                                            }
                                        });
                                    }else{
                                        // The toast is shown before the dialog is dismissed, and
                                        // the form stays open.
                                        Util.toast(FormIplaceActivity.this, R.string.error3);
                                        stopProgressDialog();
                                    }
                            });
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // editPlace is saved even when null. onCreate checks for null before assigning, so create
        // mode stays create mode after rotation.
        outState.putSerializable("place", editPlace);
        super.onSaveInstanceState(outState);
    }


    /**
     * This function check if the fields are empty and change the background.
     * @return The true if all the fields are filled, false otherwise.
     */
    private boolean formIsValid() {
        // Every check runs even after one fails, so all faulty fields are marked at once. For
        // example, an empty name and an empty password both get bordererror in a single pass.
        Boolean isValid = true;
        // The second-address layout is never validated, so its background serves as the normal
        // look. A field fixed since the last failed attempt is reset to it.
        Drawable d = titleIpTwoET.getBackground();

        if (nameET.getText().length() > 0) {
            titleNameET.setBackground(d);
        }
        else {
            titleNameET.setBackground(getResources().getDrawable(R.drawable.bordererror));
            isValid = false;
        }

        if (ipOneET.getText().length() > 0) {
            // A filled first address that contains a space is rejected with its own toast. The
            // second address is not checked at all.
            if(ipOneET.getText().toString().contains(" ")) {
                titleIpOneET.setBackground(getResources().getDrawable(R.drawable.bordererror));
                Util.toast(FormIplaceActivity.this, R.string.data_server);
                isValid = false;
            }
            else {
                titleIpOneET.setBackground(d);
            }
        }
        else {
            titleIpOneET.setBackground(getResources().getDrawable(R.drawable.bordererror));
            isValid = false;
        }

        if (userET.getText().length() > 0) {
            titleUserET.setBackground(d);
        }
        else {
            titleUserET.setBackground(getResources().getDrawable(R.drawable.bordererror));
            isValid = false;
        }

        if (passET.getText().length() > 0) {
            titlePassET.setBackground(d);
        }
        else {
            titlePassET.setBackground(getResources().getDrawable(R.drawable.bordererror));
            isValid = false;
        }
        return isValid;
    }

    /**
     * Creates and shows the progress dialog.
     */
    private void startProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.data_check));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_custom));
        progressDialog.show();

        // The message view is looked up after show(), since the dialog builds its content when
        // shown. The text is then aligned to the start edge.
        TextView message = (TextView)progressDialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.START);
    }

    /**
     * Dismiss the progress dialog.
     */
    private void stopProgressDialog() {
        // The null check lets this run before any dialog has been created.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Check if the activity is editing a iplace or is creating a new one.
     * @return True if a iplace is being edited, false otherwise.
     */
    private boolean isServerEditing() {
        return editPlace != null;
    }

    /**
     * Loads the information of the iplace in the form.
     */
    private void completeForm() {
        // Every field, including the password and the switch, is copied from the stored place, so
        // an unchanged form logs in with the same credentials.
        nameET.setText(editPlace.getName());
        ipOneET.setText(editPlace.getServer());
        ipTwoET.setText(editPlace.getIp_externa());
        userET.setText(editPlace.getLogin());
        passET.setText(editPlace.getPass());
        switchNotifAlways.setChecked(editPlace.getKeepBackground());
    }

}
