/*
 * Base class for Robolectric tests that drive the app's real screens against a PlaceServer on a
 * local port. Before each test it drops the cached DAO singleton, gives CustomSharedPreferences
 * the test application as its context, and points the weather and store settings at that server.
 * After each test it stops the websocket timer and then the server. Subclasses usually begin with
 * loginToMain, which runs addPlace. They read list rows through row and check the server's
 * received requests through called.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import es.zenmefen.androidiplace.api.CustomSharedPreferences;
import es.zenmefen.androidiplace.controller.FormIplaceActivity;
import es.zenmefen.androidiplace.controller.ListPlacesAddRemoveActivity;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.controller.push.PushReceiverIntentService;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.TimerWebsocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;

import host.Host;
import placeserver.PlaceServer;

/**
 * Base of the job tests: the stand-in place server on a free port of this machine (the weather
 * and store settings point at it too), and the app's process-wide state made new for each test,
 * as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo1234";

    protected PlaceServer server;
    protected String address;

    @Before
    public void startServer() throws Exception {
        // The port actually used is read back, so address is what the place form gets and what the
        // tests compare URLs against.
        server = PlaceServer.start(0, "stubs/server/home.json");
        address = "127.0.0.1:" + server.getPort();
        // Static fields can outlive a single test in the same JVM, so the DAO instance and the
        // preferences context are reset by reflection.
        setStatic(DAOIplace.class, "instance", null);
        setStatic(CustomSharedPreferences.class, "context", RuntimeEnvironment.getApplication());
        // commit writes synchronously, so both URLs are stored before any screen reads them; the
        // weather URL ends in a slash, as Retrofit needs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("weatherUrl", "http://" + address + "/")
                .putString("storeUrl", "http://" + address + "/store/details?id=es.zenmefen.androidiplace")
                .commit();
    }

    @After
    public void stopServer() {
        // TimerWebsocket keeps its timer in static state, so it is stopped here and does not carry
        // over into the next test.
        TimerWebsocket.stopTimer();
        server.stop();
    }

    /** Whether the stand-in server received that action with that parameter value. */
    protected boolean called(String action, String param, String value) {
        // A request matches only if its "action" entry and the given parameter both equal the
        // expected strings. A request without that parameter yields null, and value.equals(null)
        // is false, so it never matches.
        for (Map<String, String> call : server.calls()) {
            if (action.equals(call.get("action")) && value.equals(call.get(param))) {
                return true;
            }
        }
        return false;
    }

    /** Runs a service the app started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static void runService(Intent intent) throws Exception {
        // The service class is taken by name from the intent's component and created. It gets one
        // start command with flags 0 and start id 1, then Host.idle runs what it posted.
        Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, 1);
        Host.idle();
    }

    /** Runs the push services the app started (for what the websocket received); true. */
    protected static boolean runPushServices() throws Exception {
        Intent intent;
        // Drains every service start the application recorded; starts of other services are taken
        // off the queue as well but are not run.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PushReceiverIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                runService(intent);
            }
        }
        // Returning true lets the call lead a waitFor condition joined with &&, so pushes are
        // processed on every poll before the screen is checked.
        return true;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class; the null target in set
        // works because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Login screen → manage places → add: fills the form and saves; returns the places manager. */
    protected Activity addPlace(Activity login, String name, String ip, String externalIp, String user,
                                String password, boolean keepBackground) throws Exception {
        Host.click(login, R.id.manage_places);
        Activity manager = Host.nextActivity();
        Host.click(manager, R.id.item_add_place);
        Activity form = Host.nextActivity();
        fill(form, name, ip, externalIp, user, password, keepBackground);
        // right_label is the form's save control. The method waits until the form is finishing
        // before going back, so the manager is read after the save.
        Host.click(form, R.id.right_label);
        Host.waitFor("the form to close", form::isFinishing);
        Host.returnTo(form, manager);
        return manager;
    }

    protected static void fill(Activity form, String name, String ip, String externalIp, String user,
                               String password, boolean keepBackground) {
        ((EditText) form.findViewById(R.id.name_iplace)).setText(name);
        ((EditText) form.findViewById(R.id.ip_iplace)).setText(ip);
        ((EditText) form.findViewById(R.id.ip_externa)).setText(externalIp);
        ((EditText) form.findViewById(R.id.user_iplace)).setText(user);
        ((EditText) form.findViewById(R.id.pass_iplace)).setText(password);
        ((Switch) form.findViewById(R.id.switchNotifAlways)).setChecked(keepBackground);
    }

    /** From the app's start: adds the stand-in place, logs in with remember, and opens the main screen. */
    protected MainActivity loginToMain() throws Exception {
        Activity login = Host.launch();
        // The place gets the server's address as its IP, no external IP, the demo credentials and
        // the background switch off.
        Activity manager = addPlace(login, "Casa", address, "", USER, PASSWORD, false);
        // The manager is finished and the login screen is brought back to the front before its
        // fields are used.
        manager.finish();
        Host.resume(login);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        // Remember is ticked before login; a settings test later expects the session token under
        // "loggedServerToken" in the default preferences.
        Host.click(login, R.id.login);
        return (MainActivity) Host.nextActivity();
    }

    protected static RecyclerView.ViewHolder row(RecyclerView list, int position) throws Exception {
        // A RecyclerView creates holders only when laid out, so it is measured and placed in a 480
        // by 2000 box first. A position that falls outside that box returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position);
    }
}
