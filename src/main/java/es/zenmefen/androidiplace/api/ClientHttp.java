/*
 * Sends the app's requests to a server's AppSrv endpoint: login, downloading the whole
 * configuration into the local database, running rules, setting element values and gadget
 * literals, changing task and push status, and clearing the device. Every request posts an action
 * parameter and sends its fields twice, once as form parameters and once as a JSON string under
 * "d". All calls after login authenticate with the token stored in preferences, or with the
 * Firebase instance token when none is stored. All methods except token and executeRule relax
 * StrictMode, post through a blocking SyncHttpClient, and let the response handler write a result
 * code into the static toret, which they read right after the post. executeRule posts
 * asynchronously instead and reports problems only through toasts.
 */
package es.zenmefen.androidiplace.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.model.beans.Camera;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Util;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class ClientHttp {

	/**
	 * Log tag used by login_check, executeRule, setValue and setLiteral; some log calls in those
	 * methods use their own literal tags instead.
	 */
	public static String TAG = "ClientHttp";


	/**
	 * Result code shared by the blocking methods: each sets it to 4 before posting, its handler
	 * overwrites it, and the method reads it right after the post returns. -1 means success, 0
	 * that the server answered with "st" other than "ok", 1 that the answer could not be read or
	 * stored, 2 that the request failed, and 3 that the request JSON could not be built.
	 */
	public static Integer toret;

	/**
	 * Every request after login calls this once and uses the result for both the JSON field and
	 * the form parameter, so both carry the same token.
	 */
	public static String token() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
		// Returns null when no token has been saved, and callers then fall back to the Firebase
		// instance token. The re-login paths in setValue and setLiteral write this key.
		return preferences.getString("loggedServerToken", null);
	}

	/* Checks the login against the server.
	 * If the login is correct it returns the Place with the user data, otherwise null
	 */
	public static Place login_check(String userName, String password, String server) {

        // Declared final so the anonymous handler can fill it in. The caller only receives it when
        // toret ends at -1, so a Place that was only partly filled before an error is dropped.
        final Place place = new Place();

        // Permits every operation on the current thread, so the blocking network call below raises
        // no StrictMode violation even on the main thread. The policy stays in force on this
        // thread after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // 4 marks a result that no handler wrote; in this method it simply leads to a null return.
        toret = 4;

		try {

			// JSONObject to send
			JSONObject data = new JSONObject();
			// The credentials go out twice, as short-keyed JSON fields here and as named form
			// parameters below. The password passes through Util.md5 in both places.
			data.put("nm", userName);
			data.put("pw", Util.md5(password));
			data.put("dt", FirebaseInstanceId.getInstance().getToken());
			data.put("t", "2");

			// The device's Firebase token is sent as "dt" in the JSON and as "token" in the form,
			// together with the device type.
			RequestParams params = new RequestParams();
			// Parameters
			params.put("action", "login");
			params.put("user", userName);
			params.put("password", Util.md5(password));
			params.put("token", FirebaseInstanceId.getInstance().getToken());
			params.put("deviceType", "2");
			// We send our JSONObject
			params.put("d", data.toString());
			// HttpClient
			SyncHttpClient client = new SyncHttpClient();
			// Allows 15 seconds for the answer. The next line turns retries off, so a single
			// failed attempt goes straight to onFailure.
			client.setTimeout(15000);
			// Control niveles de reintento conexion
			client.setMaxRetriesAndTimeout(0, 1000);
			String url = "http://" + server + "/AppSrv";
			Log.i("server", " " + server);
			// SyncHttpClient blocks until this handler has run, which is why toret can be read
			// right after the call.
			client.post(url, params,new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

						try {
                            // Server response:
                            //"st": the status, "ok" on success
                            //"id": id of user
                            //"uuid": uuid of the place
                            //"lang": language of the user

								if (response.getString("st").contentEquals("ok")) {
									// If login is correct, we fill the place

                                    place.setIdUser(Integer.parseInt(response.getString("id")));
									// The uuid identifies the logged server. The other blocking
									// calls work with that server through Api.loggedServerUUID().
									place.setUuid(response.getString("uuid"));
									// Both id and lang are read as strings and converted with
									// Integer.parseInt.
									place.setLang(Integer.parseInt(response.getString("lang")));
                                    // -1 is the only value that makes login_check return the
                                    // Place.
                                    toret = -1;
									Log.i(TAG,"check_login Place= "+ place.toString());
								} else {
                                    // The server rejected the credentials, so the method returns
                                    // null.
                                    toret = 0;
								}
						} catch (JSONException e) {
							e.printStackTrace();
                            // Reached when an "ok" answer lacks one of the keys. The Place may
                            // already hold some fields, but it is dropped because toret is not -1.
                            toret = 1;
						}


				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					// Response failed :(
                    e.printStackTrace();
                    // Covers HTTP errors and bodies that are not a JSON object, because
                    // JsonHttpResponseHandler routes both to onFailure.
                    toret = 2;
				}


			});
		} catch (JSONException e) {
			// Error occured in constructing JSONObject
            e.printStackTrace();
            // Reached only if the request JSON could not be built, before anything is sent.
            toret = 3;
		}

        // toret is an Integer compared with an int literal, so it is unboxed and compared by
        // value. Every code other than -1 maps to null, so the caller cannot tell a wrong password
        // from a network error.
        if(toret == -1)
            return place;
        else
            return null;
	}

    /*
     * Method to download all data from the server and store it
     * in the local database
     * */
public static Integer loadAllData(final String server, String mode){

        // Blocks while the server answers getAllData, then writes the configuration into local
        // tables, tagging each row with Api.loggedServerUUID(). mode is forwarded unchanged. The
        // method returns -1 once "st" is "ok", even when the answer carries no "msg", and 1 if
        // anything in the storage step throws.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        toret = 4;
        try {
            // The token is read once, so the JSON and the form parameter carry the same value.
            String tok = token();
            // JSONObject to send
            JSONObject data = new JSONObject();
            data.put("mode", mode);
            data.put("v", "2");
            data.put("t", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );
            RequestParams params = new RequestParams();
            // Parameters
            params.put("action", "getAllData");
            params.put("mode", mode);
            params.put("version", "2");
            params.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
            // We send our JSONObject
            params.put("d", data.toString());
            // HttpClient
            SyncHttpClient client = new SyncHttpClient();
            // Allows 30 seconds, twice login's limit, and leaves the library's retry settings
            // unchanged.
            client.setTimeout(30000);

            String url = "http://" + server + "/AppSrv";
            // The post blocks until the handler below has finished storing everything, so the
            // returned code covers the whole load.
            client.post(url, params,new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // The server may send nested objects as escaped JSON strings. Removing
                        // every backslash and the quotes around braces unwraps them. For example,
                        // {"msg":"{\"force\":[\"yes\"]}"} becomes {"msg":"{"force":["yes"]}"} and
                        // then {"msg":{"force":["yes"]}}, so msg can be read with getJSONObject.
                        String respuesta = response.toString();
                        respuesta = respuesta.replace("\\","");
                        respuesta = respuesta.replace("\"{","{");
                        respuesta = respuesta.replace("}\"","}");
                        JSONObject respuestaDef = new JSONObject(respuesta);
                        if (respuestaDef.getString("st").contentEquals("ok")) {
                            // Set before storage starts, so an answer without msg still counts as
                            // success. Any exception during storage later overwrites it with 1.
                            toret = -1;
                            if(!respuestaDef.isNull("msg")){
                                try{
                                    JSONObject msg = respuestaDef.getJSONObject("msg");
                                    // force flag is at index 0
                                    JSONArray array = msg.getJSONArray("force");
                                    // The first entry of force decides two things. "yes" wipes
                                    // this server's rows before loading, and "no" later makes
                                    // gadgets update only their values instead of being inserted.
                                    // Any other string skips the wipe but still inserts the
                                    // gadgets.
                                    if("yes".equals(array.getString(0))){
                                        // Each call passes the logged server's UUID. Link tables
                                        // are cleared before the Gadget, Task, Rule and Section
                                        // tables they refer to, so a forced load starts from empty
                                        // tables for this server.
                                        DAOIplace.deleteTable("Camera", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("SectionGadget", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("SectionTask", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("RuleGadget", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("TaskRules", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("ElementGadget", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("SectionGadget", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("RuleGadget", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("Gadget", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("TaskTrigger", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("TaskRules", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("SectionTask", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("Task", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("Rule", Api.loggedServerUUID() );
                                        DAOIplace.deleteTable("Section", Api.loggedServerUUID() );

                                    }

                                    // We first load cameras
                                    if(!msg.isNull("cameras")){
                                        JSONArray arrayCameras;
	                                    // A list with a single entry may arrive as a bare object
	                                    // instead of an array, so it is wrapped and one loop
	                                    // handles both forms. The same normalization is applied to
	                                    // every list read below.
	                                    if(msg.get("cameras") instanceof  JSONArray)
	                                        arrayCameras = msg.getJSONArray("cameras");
	                                    else{
		                                    // If there is only one item, we wrap it in an array
		                                    JSONObject jsonObject = msg.getJSONObject("cameras");
		                                    arrayCameras = new JSONArray();
		                                    arrayCameras.put(jsonObject);
	                                    }

                                        for(int i = 0; i< arrayCameras.length(); i++){
                                            JSONObject jsonObject = arrayCameras.getJSONObject(i);
                                            // Each camera gets a fresh random UUID for its stream
                                            // link. The stored url is relative, with no host, for
                                            // example "StreamSvr?id=7&uuid=<random>".
                                            UUID uuid = UUID.randomUUID();
                                            ContentValues cv = new ContentValues();
                                            cv.put("idCamera", jsonObject.getString("id") );
                                            cv.put("name", jsonObject.getString("name") );
                                            cv.put("type", jsonObject.getString("type") );
                                            cv.put("url", "StreamSvr?id="+ jsonObject.getString("id") + "&uuid="+ uuid);
                                            // This foreign key ties the camera to the logged
                                            // server, and it is what getCamaras filters by below.
                                            cv.put("uuid_fk", Api.loggedServerUUID() );
                                            DAOIplace.insertTable("Camera", cv);
                                        }


                                        // Ahora recorremos la tabla de cameras y creamos
                                        // previsualizaciones
                                        ArrayList<Camera> listaCamaras = DAOIplace.getCamaras(Api.loggedServerUUID());
                                        // Cameras are read back from the database rather than from
                                        // the JSON, so previews are fetched for whatever
                                        // getCamaras returns for this server.
                                        for( int i=0; i < listaCamaras.size(); i++){
                                            Camera cam = listaCamaras.get(i);
                                            UUID uuid = UUID.randomUUID();

                                            // Unlike the stored url, this one is absolute, asks
                                            // for preview=yes and uses another fresh UUID. The
                                            // image is saved as "<serverUUID>_<cameraId>".
                                            String url = "http://" + server + "/StreamSvr?id=" + cam.getId()+ "&uuid="+ uuid + "&preview=yes";
                                            // Each download has its own try, so one failed preview
                                            // neither stops the remaining previews nor changes the
                                            // result code.
                                            try {
                                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                                StrictMode.setThreadPolicy(policy);

                                                Util.downloadImageToFile(IplaceApplication.getInstance(), url, Api.loggedServerUUID() + "_"+cam.getId() );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // There are sections
                                    if(!msg.isNull("sections")){
                                        JSONArray arraySections;
	                                    if(msg.get("sections") instanceof  JSONArray)
	                                        arraySections = msg.getJSONArray("sections");
	                                    else{
		                                    // If there is only one item, we wrap it in an array
		                                    JSONObject jsonObject = msg.getJSONObject("sections");
		                                    arraySections = new JSONArray();
		                                    arraySections.put(jsonObject);
	                                    }

                                        // We create the nomedia file
                                        Util.crearNoMedia(IplaceApplication.getInstance());

                                        for(int i = 0; i< arraySections.length(); i++){
                                            JSONObject jsonObject = arraySections.getJSONObject(i);
                                            // Section icons come from the images folder at the
                                            // host root, not under the server path. For
                                            // "host:8080/ctx", indexOf returns 9 and host becomes
                                            // "host:8080". With no "/", the whole server string is
                                            // used.
                                            int ix = server.indexOf("/");
                                            String host = server;
                                            if (ix != -1) {
                                                host = host.substring(0, ix);
                                            }
                                            String urlImage = "http://" + host + "/images/";
                                            // The icon is downloaded before its row is inserted
                                            // and saved under its own icon name, so sections with
                                            // the same icon write the same file.
                                            Util.downloadImageToFile(IplaceApplication.getInstance(), urlImage + jsonObject.getString("icon"), jsonObject.getString("icon") );
                                            ContentValues cv = new ContentValues();
                                            cv.put("idSection", jsonObject.getString("id") );
                                            cv.put("name", jsonObject.getString("name") );
                                            cv.put("icon", jsonObject.getString("icon") );
                                            // The server's "parent" value is stored unchanged as
                                            // parentSection.
                                            cv.put("parentSection", jsonObject.getString("parent") );
                                            cv.put("uuid_fk", Api.loggedServerUUID() );
                                            DAOIplace.insertTable("Section", cv);
                                        }
                                    }
                                    // There are Rules
                                    if(!msg.isNull("rules")){
                                        JSONArray arrayRules;
	                                    if(msg.get("rules") instanceof  JSONArray)
	                                        arrayRules = msg.getJSONArray("rules");
	                                    else{
		                                    // If there is only one item, we wrap it in an array
		                                    JSONObject jsonObject = msg.getJSONObject("rules");
		                                    arrayRules = new JSONArray();
		                                    arrayRules.put(jsonObject);
	                                    }

                                        // Rules carry only an id and a name here. Their links to
                                        // gadgets and tasks are stored below in RuleGadget and
                                        // TaskRules.
                                        for(int i = 0; i< arrayRules.length(); i++){
                                            JSONObject jsonObject = arrayRules.getJSONObject(i);
                                            ContentValues cv = new ContentValues();
                                            cv.put("idRule", jsonObject.getString("id") );
                                            cv.put("name", jsonObject.getString("name") );
                                            cv.put("uuid_fk", Api.loggedServerUUID() );
                                            DAOIplace.insertTable("Rule", cv);
                                        }
                                    }
                                    // There are Gadgets
                                    if(!msg.isNull("gadgets")){
                                        JSONArray arrayGadgets;
	                                    if(msg.get("gadgets") instanceof  JSONArray)
	                                        arrayGadgets = msg.getJSONArray("gadgets");
	                                    else{
		                                    // If there is only one gadget, we wrap it in an array
		                                    JSONObject jsonObject = msg.getJSONObject("gadgets");
		                                    arrayGadgets = new JSONArray();
		                                    arrayGadgets.put(jsonObject);
	                                    }

                                        // With force "no", only each gadget's "val" and "da" are
                                        // written through DAOIplace.setValue. The nested elements,
                                        // rules and sections of each gadget are ignored on this
                                        // path.
                                        if("no".equals(array.getString(0))){
                                            for(int i = 0; i< arrayGadgets.length(); i++){
                                                JSONObject jsonObject = arrayGadgets.getJSONObject(i);
                                                DAOIplace.setValue( jsonObject.getString("id"), jsonObject.getString("val"), Api.loggedServerUUID(), jsonObject.getString("da"));

                                            }
                                        }else{
                                            // Any force value other than "no" inserts complete
                                            // gadget rows together with their elements, rule links
                                            // and section links.
                                            for(int i = 0; i< arrayGadgets.length(); i++){
                                                JSONObject jsonObject = arrayGadgets.getJSONObject(i);
                                                ContentValues cv = new ContentValues();
                                                cv.put("idGadget", jsonObject.getString("id") );
                                                cv.put("type", jsonObject.getString("type") );
                                                cv.put("name", jsonObject.getString("name") );
                                                cv.put("nameSection", jsonObject.getString("nameSection") );
                                                // confirm becomes "1" only when "confirmar" is
                                                // present and Boolean parses it as true, which
                                                // happens only for "true" in any letter case. A
                                                // value such as "yes" or "1", or a missing key,
                                                // gives "0".
                                                String con = "0";
                                                if(!jsonObject.isNull("confirmar")){
                                                    if(new Boolean(jsonObject.getString("confirmar")))
                                                        con = "1";
                                                }
                                                cv.put("confirm", con);
                                                cv.put("wait", "0");
                                                cv.put("uuid_fk", Api.loggedServerUUID() );
                                                // getString throws if a gadget has no "literal", and
                                                // that ends the whole load with code 1 through the
                                                // outer catch.
                                                cv.put("literal", jsonObject.getString("literal"));
                                                DAOIplace.insertTable("Gadget", cv);
                                                // there are elements
                                                if(!jsonObject.isNull("elementos")){
                                                    JSONArray arrayElementos;
	                                                // Elements are stored in ElementGadget linked to
	                                                // their gadget's id.
	                                                if(jsonObject.get("elementos") instanceof  JSONArray)
	                                                    arrayElementos = jsonObject.getJSONArray("elementos");
	                                                else{
		                                                // If there is only one item, we wrap it in an array
		                                                JSONObject jsonObjectElement = jsonObject.getJSONObject("elementos");
		                                                arrayElementos = new JSONArray();
		                                                arrayElementos.put(jsonObjectElement);
	                                                }

                                                    for(int ii=0; ii < arrayElementos.length(); ii++){
                                                        JSONObject jsonObjectElement = arrayElementos.getJSONObject(ii);
                                                        ContentValues cvgE = new ContentValues();
                                                        cvgE.put("idElement", jsonObjectElement.getString("id"));
                                                        cvgE.put("idGadget_fk", jsonObject.getString("id"));
                                                        cvgE.put("order", jsonObjectElement.getString("order"));
                                                        // updated is optional, so the column is left unset
                                                        // rather than filled with a placeholder when the key
                                                        // is missing.
                                                        if(!jsonObjectElement.isNull("updated"))
                                                            cvgE.put("updated", jsonObjectElement.getString("updated"));
                                                        cvgE.put("value", jsonObjectElement.getString("val"));
                                                        cvgE.put("uuid_fk", Api.loggedServerUUID() );
                                                        DAOIplace.insertTable("ElementGadget", cvgE);
                                                    }
                                                }
                                                if(!jsonObject.isNull("rules")){
                                                    JSONArray arrayE;
	                                                // A single rule here is a bare value rather than an
	                                                // object, so it is read with get and wrapped as is.
	                                                if(jsonObject.get("rules") instanceof  JSONArray)
	                                                    arrayE = jsonObject.getJSONArray("rules");
	                                                else{
		                                                // If there is only one item, we wrap it in an array
		                                                Object jsonObjectElement = jsonObject.get("rules");
		                                                arrayE = new JSONArray();
		                                                arrayE.put(jsonObjectElement);
	                                                }

                                                    for(int ii=0; ii < arrayE.length(); ii++){
                                                        // Each entry must be a JSON integer. Anything else
                                                        // makes the cast throw ClassCastException, which the
                                                        // outer catch turns into code 1, stopping the rest
                                                        // of the load.
                                                        Integer idRule = (Integer)arrayE.get(ii);
                                                        ContentValues cvgR = new ContentValues();
                                                        cvgR.put("idRule_fk", idRule);
                                                        cvgR.put("idGadget_fk", jsonObject.getString("id"));
                                                        // order is quoted because it is an SQL keyword. The
                                                        // value is the position in the array plus one, so
                                                        // rules [12, 5] get orders 1 and 2.
                                                        cvgR.put("\"order\"",ii+1);
                                                        cvgR.put("uuid_fk", Api.loggedServerUUID() );
                                                        DAOIplace.insertTable("RuleGadget", cvgR);
                                                    }
                                                }
                                                if(!jsonObject.isNull("sections")){
                                                    JSONArray arrayS;
	                                                if(jsonObject.get("sections") instanceof  JSONArray)
	                                                    arrayS = jsonObject.getJSONArray("sections");
	                                                else{
		                                                // If there is only one item, we wrap it in an array
		                                                Object jsonObjectElement = jsonObject.get("sections");
		                                                arrayS = new JSONArray();
		                                                arrayS.put(jsonObjectElement);
	                                                }

                                                    for(int ii=0; ii < arrayS.length(); ii++){
                                                        // Section ids follow the same rule as the rule ids
                                                        // above and must be JSON integers.
                                                        Integer idSec = (Integer)arrayS.get(ii);
                                                        ContentValues cvgS = new ContentValues();
                                                        cvgS.put("idSection_fk", idSec);
                                                        cvgS.put("idGadget_fk", jsonObject.getString("id"));
                                                        cvgS.put("uuid_fk", Api.loggedServerUUID() );
                                                        DAOIplace.insertTable("SectionGadget", cvgS);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // There are tasks
                                    if(!msg.isNull("tasks")){
                                        JSONArray arrayTasks;
	                                    if(msg.get("tasks") instanceof  JSONArray)
	                                        arrayTasks = msg.getJSONArray("tasks");
	                                    else{
		                                    // If there is only one item, we wrap it in an array
		                                    JSONObject jsonObject = msg.getJSONObject("tasks");
		                                    arrayTasks = new JSONArray();
		                                    arrayTasks.put(jsonObject);
	                                    }

                                        for(int i = 0; i< arrayTasks.length(); i++){
                                            JSONObject jsonObject = arrayTasks.getJSONObject(i);
                                            ContentValues cv = new ContentValues();
                                            cv.put("idTask", jsonObject.getString("id"));
                                            cv.put("name", jsonObject.getString("name"));
                                            // activated follows the same rule as confirm: "1" only
                                            // when "stat" parses as true, and "0" otherwise,
                                            // including when the key is missing.
                                            String st = "0";
                                            if(!jsonObject.isNull("stat")){
                                                if(new Boolean(jsonObject.getString("stat")))
                                                    st = "1";
                                            }
                                            cv.put("activated", st);
                                            cv.put("uuid_fk", Api.loggedServerUUID() );
                                            DAOIplace.insertTable("Task", cv);
                                            // A task's triggers go into TaskTrigger, linked by the
                                            // task's id.
                                            if(!jsonObject.isNull("trigger")){
                                                JSONArray arrayTAsk;
	                                            if(jsonObject.get("trigger") instanceof  JSONArray)
	                                                arrayTAsk = jsonObject.getJSONArray("trigger");
	                                            else{
		                                            // If there is only one item, we wrap it in an array
		                                            JSONObject jsonObjectElement = jsonObject.getJSONObject("trigger");
		                                            arrayTAsk = new JSONArray();
		                                            arrayTAsk.put(jsonObjectElement);
	                                            }
                                                for(int ii = 0; ii< arrayTAsk.length(); ii++){
                                                    JSONObject jsonObjectT = arrayTAsk.getJSONObject(ii);
                                                    ContentValues cvgT = new ContentValues();
                                                    cvgT.put("idTask_fk", jsonObject.getString("id"));
                                                    cvgT.put("idTaskTrigger", jsonObjectT.getString("id"));
                                                    // Stores the server's cron expression together with
                                                    // its translated text from "trad".
                                                    cvgT.put("cronExpression", jsonObjectT.getString("exp"));
                                                    cvgT.put("translated", jsonObjectT.getString("trad"));
                                                    cvgT.put("uuid_fk", Api.loggedServerUUID() );
                                                    DAOIplace.insertTable("TaskTrigger", cvgT);
                                                }
                                            }
                                            // Unlike gadget rules, task rules are objects holding
                                            // the rule id, an explicit order and a concurrency
                                            // flag.
                                            if(!jsonObject.isNull("rules")){
                                                JSONArray arrayE;
	                                            if(jsonObject.get("rules") instanceof  JSONArray)
	                                                arrayE = jsonObject.getJSONArray("rules");
	                                            else{
		                                            // If there is only one item, we wrap it in an array
		                                            JSONObject jsonObjectElement = jsonObject.getJSONObject("rules");
		                                            arrayE = new JSONArray();
		                                            arrayE.put(jsonObjectElement);
	                                            }

                                                for(int ii=0; ii < arrayE.length(); ii++){
                                                    JSONObject jsonObjectT = arrayE.getJSONObject(ii);
                                                    ContentValues cvgT = new ContentValues();
                                                    cvgT.put("idTask_fk", jsonObject.getString("id"));
                                                    cvgT.put("idRule_fk", jsonObjectT.getString("rule"));
                                                    // The order comes from the server rather than from
                                                    // the array position as it does for gadget rules.
                                                    // The column name is quoted for the same keyword
                                                    // reason.
                                                    cvgT.put("\"order\"", jsonObjectT.getString("order"));
                                                    // concurrent is "1" only when "conc" parses as true.
                                                    String conc = "0";
                                                    if(!jsonObjectT.isNull("conc")){
                                                        if(new Boolean(jsonObjectT.getString("conc")))
                                                            conc = "1";
                                                    }
                                                    cvgT.put("concurrent", conc);
                                                    cvgT.put("uuid_fk", Api.loggedServerUUID() );
                                                    DAOIplace.insertTable("TaskRules", cvgT);
                                                }
                                            }
                                            // The key here is "section" in the singular. Each
                                            // entry links the task to a section and sets whether
                                            // it is shown in the task manager.
                                            if(!jsonObject.isNull("section")){
                                                JSONArray arrayE;
	                                            if(jsonObject.get("section") instanceof  JSONArray)
	                                                arrayE = jsonObject.getJSONArray("section");
	                                            else{
		                                            // If there is only one item, we wrap it in an array
		                                            JSONObject jsonObjectElement = jsonObject.getJSONObject("section");
		                                            arrayE = new JSONArray();
		                                            arrayE.put(jsonObjectElement);
	                                            }

                                                for(int ii=0; ii < arrayE.length(); ii++){
                                                    JSONObject jsonObjectT = arrayE.getJSONObject(ii);
                                                    ContentValues cvgT = new ContentValues();
                                                    cvgT.put("idTask_fk", jsonObject.getString("id"));
                                                    cvgT.put("idSection_fk", jsonObjectT.getString("id"));
                                                    // showTaskManager is "1" only when "show" parses as
                                                    // true.
                                                    String sec = "0";
                                                    if(!jsonObjectT.isNull("show")){
                                                        if(new Boolean(jsonObjectT.getString("show")))
                                                            sec = "1";
                                                    }
                                                    cvgT.put("showTaskManager", sec);
                                                    cvgT.put("uuid_fk", Api.loggedServerUUID() );
                                                    DAOIplace.insertTable("SectionTask", cvgT);
                                                }
                                            }
                                        }
                                    }
                                }catch(Exception e){
                                    // Any exception while storing, including the integer casts and
                                    // missing keys, turns the result into 1. Rows inserted before
                                    // the exception are not removed here.
                                    e.printStackTrace();
                                    toret = 1;
                                }
                            }
					} else {
                        // The server refused the request, so nothing is stored.
                        toret = 0;
                    }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reached when the unescaped text is no longer valid JSON or has no "st".
                        toret = 1;
                    }
                }

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    // No answer, or a body that was not a JSON object. Nothing is logged here,
                    // unlike the other failure branches.
                    toret = 2;
				}
			});
		} catch (JSONException e) {
			// Error occured in constructing JSONObject
            e.printStackTrace();
			toret = 3;
		}


    // Returns the code written by the handler during the blocking post.
    return toret;

}

	/**
	 * Asks the server to run ruleId without blocking. AsyncHttpClient returns at once and the
	 * handler runs later, so nothing is returned, toret is untouched and StrictMode is left alone.
	 * Success is silent, and each kind of problem is shown as a toast with its own string
	 * resource.
	 */
	public static void executeRule(final Context context, String server,  String ruleId, Integer timeOutXt){

		
		try {
			// When no network is available, no request is built and the user only sees the
			// no_internet toast.
			if(Util.isNetworkAvailable(context)){
				
				// JSONObject to send
				JSONObject data = new JSONObject();
                data.put("rule", ruleId);
				String tok= token();
			    data.put("t", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );

				// Parameters
				RequestParams params = new RequestParams();
				params.put("action", "execRule");
				params.put("rule", ruleId);
				params.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
				// We send our JSONObject
				params.put("d", data.toString());
				// HttpClient
				AsyncHttpClient client = new AsyncHttpClient();
				// timeOutXt is unboxed here, so it must not be null. The library takes it in
				// milliseconds.
				client.setTimeout(timeOutXt);
				String url = "http://" + server + "/AppSrv";
				Log.i(TAG,"vamos: ejecutar  " + url);
				// The post returns immediately. The handler runs once the answer arrives, which is
				// why context is final.
				client.post(url, params,new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

						try {
							String st = response.getString("st");
							Log.i(TAG,"vamos: " + st);
							// Any "st" other than "ok" shows error6. The rule's own result is not
							// examined further.
							if (!st.contentEquals("ok")) {
								// st false
								Util.toast(context,  R.string.error6);
							}

						} catch (JSONException e) {
							//json malformed
							e.printStackTrace();
							// An answer without "st" shows error2.
							Util.toast(context,  R.string.error2);
						}
					}


					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
						// No answer from server
						Util.toast(context,  R.string.error3 );
					}

				});
			}else
				Util.toast(context,  R.string.no_internet);
			
		} catch (JSONException e) {
			// Building the request JSON failed, so nothing was sent and error4 is shown.
			Util.toast(context,  R.string.error4);
		}
	}

	
	/*
	 * Method to set values through http.
	 * If the server answers with code 440 we login again and resend the request
	 * */


public static Integer setValue(final String server, final String e, final String v) {

		// Sends value v for element e and waits for the answer. If the server refuses with a code
		// equal to ApiException.SC_LOGIN_TIMEOUT and Api.remember() is true, it logs in again with
		// the stored credentials, saves the new token and resends the same request, whose answer
		// then sets the result.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
        // 4 comes back unchanged when the server refuses with a code other than SC_LOGIN_TIMEOUT,
        // or when remember is off, because that branch writes nothing.
        toret = 4;

	try {


        // JSONObject to send
		JSONObject data = new JSONObject();
        // Decimal commas become dots, so "21,5" is sent as "21.5". Every comma is replaced, so
        // "1,000,5" becomes "1.000.5".
        data.put("v", v.replace(",","."));
        data.put("e", e);
        // The token is read once for both copies of the request.
        String tok= token();
        data.put("t", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );
		// Parameters
        final RequestParams rp = new RequestParams();
		// The form uses long names, while the JSON in "d" uses the short keys v, e and t.
		rp.put("action", "setValue");
		rp.put("element", e);
		rp.put("value", v.replace(",","." ));
		rp.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
		// We send our JSONObject
		rp.put("d", data.toString());
		// HttpClient
		SyncHttpClient client = new SyncHttpClient();
		// Allows 50 seconds, the longest limit in this class.
		client.setTimeout(50000);
        // Declared final because the re-login callback reuses the URL, the parameters and the
        // client to resend.
        final String t = "http://" + server + "/AppSrv";


		// The post blocks until the handler returns. Any resend issued inside it uses the same
		// client.
		client.post(t, rp,new JsonHttpResponseHandler(){


			@Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("responseSet", response.toString());

                try {
								// An "ok" answer is checked first. Otherwise "code" is looked at
								// only when present, and an answer with neither leads to 0.
								if (response.getString("st").contentEquals("ok")) {
									// All is OK we allow the user to continue work
                                    Log.i(TAG, "onSuccessSetvalue-1");
                                    toret = -1;
                                } else if (response.has("code")) {
                                    // we check the error code
									 if(response.getInt("code") == ApiException.SC_LOGIN_TIMEOUT && Api.remember()){
                                        // Login again
                                        String server = Api.fasttestServerUrl();
                                        // The credentials come from Api, and the login goes to
                                        // Api.fasttestServerUrl() rather than to this method's
                                        // server.
                                        String username = Api.username();
                                        String password = Api.password();
                                        Api.login(server,username,password, new Api.ApiCallback() {
                                            @Override
                                            public void onSuccess(JSONObject response) throws ApiException, JSONException {
                                                SharedPreferences.Editor editor =
                                                        PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
                                                // Only an answer with a token continues. Without
                                                // one, nothing is stored, nothing is resent and
                                                // toret keeps its current value.
                                                if(response.has("token")){
                                                    // Saved so that later calls pick up the new token
                                                    // through token().
                                                    editor.putString("loggedServerToken", response.getString("token"));
                                                    editor.apply();
                                                    // resent with the new token; its answer gives the result
                                                    rp.put("token", response.getString("token"));
                                                    // Resends to the same URL with the same parameters,
                                                    // the "token" entry now replaced, and lets this
                                                    // answer decide the result.
                                                    client.post(t,rp, new JsonHttpResponseHandler(){
                                                        @Override
                                                        public void onSuccess(int statusCode, Header[] headers, JSONObject resent) {
                                                            // optString returns "" when "st" is missing, which
                                                            // maps to 0. Only "ok" gives -1. No onFailure is
                                                            // overridden here, so a failed resend writes no
                                                            // code.
                                                            toret = resent.optString("st").contentEquals("ok") ? -1 : 0;
                                                        }
                                                    });
                                                    Log.i("setvalue 440", " login");
                                                }
                                            }
                                            @Override
											public void onFail(ApiException e) {
												Log.i("remember true","fail login again");
                                                // The repeated login failed, so the value counts as
                                                // not set.
                                                toret = 0;
											}
										});
									}
								} else {
                                    Log.i(TAG, "onSuccesSetvalue0");
                                    // The server refused without an error code, so there is no
                                    // re-login.
                                    toret = 0;
								}

							} catch (JSONException ea) {
								//json malformed
                                Log.i(TAG, "catchSetvalue1");
                                ea.printStackTrace();
                                // Reached when the answer has no "st", or when "code" is not an
                                // integer.
                                toret = 1;
							}
						}

					
					@Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        // No answer from server
                        Log.i(TAG, "onFailSetvalue2");
                        // No answer, or a body that was not a JSON object.
                        toret = 2;
					}

				});
         } catch (JSONException ex) {
			// Error occured in constructing JSONObject
            ex.printStackTrace();
            toret = 3;
		}

// The value reflects the re-login path only if its callbacks ran before this line, which depends
// on how Api.login delivers them.
return toret;


	}
	
	/*
	 * Method to change the status of a task
	 * */
public static Integer setStatus(String sv, String task, String status){

        // Asks the server to change the task's status and waits for the answer. It returns the
        // same codes as the other blocking calls, and an error code triggers no re-login.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

                // 4 is returned only if no handler runs at all.
                toret = 4;

                try {

        // JSONObject to send
        JSONObject data = new JSONObject();
        data.put("task", task);
        String tok = token();
        // This JSON names the token "tok" and the status "s", while the form calls them "token"
        // and "status".
        data.put("tok", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );
        data.put("s", status);

        // Parameters
        RequestParams params = new RequestParams();
        params.put("action", "changeTaskStatus");
        params.put("task", task);
        params.put("status",status);
        params.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
        // We send our JSONObject
        params.put("d", data.toString());

        // HttpClient
        SyncHttpClient client = new SyncHttpClient();
        // Allows 30 seconds for the answer.
        client.setTimeout(30000);
        String url = "http://" + sv + "/AppSrv";

                client.post(url, params, new JsonHttpResponseHandler(){

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        try {
        // Only "ok" counts as success, and any other "st" gives 0.
        if (response.getString("st").contentEquals("ok")) {
            toret = -1;
        } else {
            toret = 0;
        }

        } catch (JSONException e) {
        e.printStackTrace();
        // The answer had no "st".
        toret = 1;
        }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
        // Response failed :(
        toret = 2;
        }
        });

        } catch (JSONException e) {
        // Error occured in constructing JSONObject
        e.printStackTrace();
        toret = 3;
        }

        // Returns the code written by the handler during the blocking post.
        return toret;
        }

	
	/**
	 * Turns push notifications for this device on or off on the server and, when the answer is
	 * "ok", saves the choice in the "pushStatus" preference. status is sent as an int, and only 1
	 * is saved as true, so 0 or any other value saves false. The handler reads status, so the
	 * parameter must stay effectively final.
	 */
	public static Integer setPushStatus(String sv, int status){

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

                toret = 4;

                try {

        // JSONObject to send
        JSONObject data = new JSONObject();
        data.put("status", status);
                    String tok = token();
        // The token goes as "dt" in the JSON and as "token" in the form.
        data.put("dt", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );

        // Parameters
        RequestParams params = new RequestParams();
        params.put("action", "updateDeviceStatus");
        params.put("status",status);
                    params.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
        // We send our JSONObject
        params.put("d", data.toString());

        // HttpClient
        SyncHttpClient client = new SyncHttpClient();

                    client.setTimeout(30000);
        String url = "http://" + sv + "/AppSrv";

                client.post(url, params, new JsonHttpResponseHandler(){

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        try {
        // The preference changes only after the server confirms, so a refused or failed request
        // keeps the previous setting.
        if (response.getString("st").contentEquals("ok")) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
            boolean newSt =  false;
            if(status == 1)
                newSt = true ;
            editor.putBoolean("pushStatus", newSt);
            // commit writes synchronously, so the preference is stored before toret is set and the
            // method returns.
            editor.commit();
            // Success is reported only after the preference has been written.
            toret = -1;
        } else {
            // status 0 did not do what it should
            toret = 0;
        }

        } catch (JSONException e) {
        e.printStackTrace();
        toret = 1;
        }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
        // Response failed :(
        toret = 2;
        }
        });

        } catch (JSONException e) {
        // Error occured in constructing JSONObject
        e.printStackTrace();
        toret = 3;
        }

        // Returns -1, 0, 1, 2 or 3 as written by the handler, or 4 if none ran.
        return toret;
        }

    /**
     * Sends the new literal text for gadget g and waits for the answer, with the same re-login
     * handling as setValue. The literal is sent as given, without the comma replacement that
     * setValue applies.
     */
    public static Integer setLiteral(String server, String g, String literal) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // As in setValue, 4 is returned when the server refuses with a code other than
        // SC_LOGIN_TIMEOUT or when remember is off.
        toret = 4;

        try {


            // JSONObject to send
            JSONObject data = new JSONObject();
            // The JSON keys are l, g and t, and the form below names them literal, gadget and
            // token.
            data.put("l", literal);
            data.put("g", g);
            String tok= token();
            data.put("t", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );
            // Parameters
            final RequestParams rp = new RequestParams();
            // Form parameters for the server's setLiteral action.
            rp.put("action", "setLiteral");
            rp.put("gadget", g);
            rp.put("literal", literal);
            rp.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
            // We send our JSONObject
            rp.put("d", data.toString());
            // HttpClient
            SyncHttpClient client = new SyncHttpClient();
            // Allows 50 seconds, like setValue.
            client.setTimeout(50000);
            // Declared final so that the re-login callback can resend to the same URL.
            final String t = "http://" + server + "/AppSrv";


            client.post(t, rp, new JsonHttpResponseHandler() {


                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("responseSet", response.toString());

                    try {
                        // "ok" is checked first. An answer with neither "ok" nor "code" gives 0.
                        if (response.getString("st").contentEquals("ok")) {
                            // All is OK we allow the user to continue work
                            Log.i(TAG, "onSuccessSetvalue-1");
                            toret = -1;
                        } else if (response.has("code")) {
                            // we check the error code
                            if (response.getInt("code") == ApiException.SC_LOGIN_TIMEOUT && Api.remember()) {
                                // Login again
                                String server = Api.fasttestServerUrl();
                                // The credentials come from Api, and the login goes to
                                // Api.fasttestServerUrl().
                                String username = Api.username();
                                String password = Api.password();
                                Api.login(server, username, password, new Api.ApiCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) throws ApiException, JSONException {
                                        SharedPreferences.Editor editor =
                                                PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).edit();
                                        // Only an answer with a token stores it and resends.
                                        // Without one, toret keeps its current value.
                                        if (response.has("token")) {
                                            editor.putString("loggedServerToken", response.getString("token"));
                                            editor.apply();
                                            // Resends the same parameters with a plain handler
                                            // whose answer is not examined. Unlike setValue,
                                            // "token" in rp is not replaced before the resend.
                                            client.post(t, rp, new JsonHttpResponseHandler());
                                            Log.i("setvalue 440", " login");
                                            // Set to -1 as soon as the token is saved and the
                                            // resend has been issued, without checking what the
                                            // server answered to it.
                                            toret = -1;
                                        }
                                    }

                                    @Override
                                    public void onFail(ApiException e) {
                                        Log.i("remember true", "fail login again");
                                        // The repeated login failed.
                                        toret = 0;
                                    }
                                });
                            }
                        } else {
                            Log.i(TAG, "onSuccesSetvalue0");
                            toret = 0;

                        }

                    } catch (JSONException ea) {
                        //json malformed
                        Log.i(TAG, "catchSetvalue1");
                        ea.printStackTrace();
                        // The answer had no "st", or "code" was not an integer.
                        toret = 1;
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    // No answer from server
                    Log.i(TAG, "onFailSetvalue2");
                    toret = 2;

                }

            });
        } catch (JSONException ex) {
            // Error occured in constructing JSONObject
            ex.printStackTrace();
            toret = 3;
        }

        // Returns the code written during the blocking post, or by the re-login callbacks if they
        // ran before this line.
        return toret;


    }

    /**
     * Method that asks the server to clear this device
     *
     * @param sv Server url for server where we send the request
     *
     * @return -1 on success, otherwise the error code
     */
    public static Integer clearDeviceFromServer(String sv){

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Besides -1, the result is 0 when the server refuses, 1 for an answer without "st", 2 for
        // no answer and 3 if the JSON could not be built.
        toret = 4;

        try {

            // JSONObject to send
            JSONObject data = new JSONObject();
            String tok = token();
            // The device is identified by the same token, sent as "dt" in the JSON and as "token"
            // in the form.
            data.put("dt", tok != null ? tok : FirebaseInstanceId.getInstance().getToken() );

            // Parameters
            RequestParams params = new RequestParams();
            params.put("action", "clearDevice");
            params.put("token", tok != null ? tok : FirebaseInstanceId.getInstance().getToken());
            // We send our JSONObject
            params.put("d", data.toString());

            // HttpClient
            SyncHttpClient client = new SyncHttpClient();
            // Allows 30 seconds for the answer.
            client.setTimeout(30000);
            String url = "http://" + sv + "/AppSrv";

            client.post(url, params, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        // Only "ok" counts as cleared.
                        if (response.getString("st").contentEquals("ok")) {
                            toret = -1;
                        } else {
                            toret = 0;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        toret = 1;
                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    // Response failed :(
                    toret = 2;
                }
            });

        } catch (JSONException e) {
            // Error occured in constructing JSONObject
            e.printStackTrace();
            // Nothing was sent.
            toret = 3;
        }

        // Read right after the blocking post, so it holds this call's result.
        return toret;
    }

}
