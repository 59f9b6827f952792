/*
 * Walks the place-management and login screens through Host, then checks the results in DAOIplace,
 * in Api's logged-in state and in the fake PlaceServer's call log. secondServer starts another
 * PlaceServer from a copy of stubs/server/home.json with the uuid swapped, so two places with
 * different uuids can be saved. Tests that start it stop it in a finally block. placesList finds
 * the drag-sort list through its fragment tag each time it is needed. actions lists the status of
 * each matching server call in call order.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.controller.FormIplaceActivity;
import es.zenmefen.androidiplace.controller.LoginActivity;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import placeserver.PlaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Places, login, remember and switching place, through the app's screens. */
public class PlacesTest extends AppTest {

    private static DragSortListView placesList(Activity manager) {
        // Casts the activity to FragmentActivity and the tagged fragment to ListFragment; if no
        // fragment carries the tag, getListView is called on null and throws.
        return (DragSortListView) ((android.support.v4.app.ListFragment) ((FragmentActivity) manager).getSupportFragmentManager()
                .findFragmentByTag("DSLVFragmentBGHandleIplacesRemove")).getListView();
    }

    /**
     * For each recorded call whose action matches, adds its status entry, or null if it has none,
     * in call order; one updateDeviceStatus call with status 1 gives "[1]".
     */
    private List<String> actions(String action) {
        List<String> found = new ArrayList<>();
        for (Map<String, String> call : server.calls()) {
            if (action.equals(call.get("action"))) {
                found.add(call.get("status"));
            }
        }
        return found;
    }

    private PlaceServer secondServer() throws Exception {
        // Replaces the first place's uuid everywhere in the stub so the second server reports
        // another place. start gets port 0, and the tests read the real port back through getPort.
        String home = new String(Files.readAllBytes(Paths.get("stubs/server/home.json")), StandardCharsets.UTF_8);
        File file = File.createTempFile("home2", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), home.replace("3f6c1d2e-8a4b-4c7d-9e21-5b0a7c9d4e13", "00000000-aaaa-4bbb-8ccc-000000000002")
                .getBytes(StandardCharsets.UTF_8));
        return PlaceServer.start(0, file.getPath());
    }

    @Test
    public void addEditReorderAndDeletePlaces() throws Exception {
        Activity login = Host.launch();
        Activity manager = addPlace(login, "Casa", address, "", USER, PASSWORD, false);
        ListView list = placesList(manager);
        assertEquals(1, list.getAdapter().getCount());
        String uuid = ((Place) list.getAdapter().getItem(0)).getUuid();
        // The uuid comes from the first server's stub, the same string secondServer replaces.
        assertEquals("3f6c1d2e-8a4b-4c7d-9e21-5b0a7c9d4e13", uuid);

        // Edit: the form comes filled; a keep-background change reaches the server.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity form = Host.nextActivity();
        assertEquals("Casa", ((EditText) form.findViewById(R.id.name_iplace)).getText().toString());
        assertEquals(address, ((EditText) form.findViewById(R.id.ip_iplace)).getText().toString());
        ((EditText) form.findViewById(R.id.name_iplace)).setText("Mi casa");
        ((Switch) form.findViewById(R.id.switchNotifAlways)).setChecked(true);
        // Clicking right_label saves. The test waits until the form is finishing before it goes
        // back to the manager and reads the stored place.
        Host.click(form, R.id.right_label);
        Host.waitFor("the edit to be saved", form::isFinishing);
        Host.returnTo(form, manager);
        assertEquals("Mi casa", DAOIplace.getPlace(uuid).getName());
        assertTrue(DAOIplace.getPlace(uuid).getKeepBackground());
        // Turning switchNotifAlways on must cause exactly one updateDeviceStatus call, with status
        // 1.
        assertEquals("[1]", actions("updateDeviceStatus").toString());

        // Reorder: a second place (another server) dragged above the first keeps its new order.
        PlaceServer other = secondServer();
        try {
            Host.click(manager, R.id.item_add_place);
            form = Host.nextActivity();
            fill(form, "Oficina", "127.0.0.1:" + other.getPort(), "", USER, PASSWORD, false);
            Host.click(form, R.id.right_label);
            Host.waitFor("the second place to be saved", form::isFinishing);
            Host.returnTo(form, manager);
            assertEquals(2, placesList(manager).getAdapter().getCount());
            // moveItem(1, 0) drags Oficina to the top, and getServers() shows that the stored
            // order follows.
            placesList(manager).moveItem(1, 0);
            assertEquals("Oficina", DAOIplace.getServers().get(0).getName());

            // Delete: remove, then the dialog left with back: the row shows again, as tall as the other.
            DragSortListView places = placesList(manager);
            // removeItem asks for confirmation first. Cancelling the dialog must bring the row
            // back, so the list is measured and laid out at its current size before the heights of
            // rows 0 and 1 are compared.
            places.removeItem(0);
            Host.idle();
            ShadowDialog.getLatestDialog().cancel();
            Host.idle();
            places.measure(View.MeasureSpec.makeMeasureSpec(places.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(places.getHeight(), View.MeasureSpec.EXACTLY));
            places.layout(places.getLeft(), places.getTop(), places.getRight(), places.getBottom());
            assertEquals(places.getChildAt(1).getHeight(), places.getChildAt(0).getHeight());

            // Delete: remove + confirm; the place is gone and its server is told to forget the device.
            placesList(manager).removeItem(0);
            Host.idle();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Confirming deletes the place at position 0, which is Oficina after the reorder. Its
            // server gets clearDevice, and Mi casa is the only place left both in the database and
            // in the list.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.waitFor("clearDevice on the removed place's server", () -> other.calls().stream()
                    .anyMatch(call -> "clearDevice".equals(call.get("action"))));
            assertEquals(1, DAOIplace.getServers().size());
            assertEquals("Mi casa", DAOIplace.getServers().get(0).getName());
            assertEquals(1, placesList(manager).getAdapter().getCount());
        } finally {
            other.stop();
        }
    }

    @Test
    public void formRefusesEmptyFieldsAndDuplicates() throws Exception {
        Activity login = Host.launch();
        Activity manager = addPlace(login, "Casa", address, "", USER, PASSWORD, false);
        Host.click(manager, R.id.item_add_place);
        Activity form = Host.nextActivity();
        // Saving an empty form must mark the external-address title with a background that differs
        // from the name title's, and must send no request, so the call count does not change.
        int calls = server.calls().size();
        Host.click(form, R.id.right_label);
        assertNotEquals(form.findViewById(R.id.title_ip_externa).getBackground(),
                form.findViewById(R.id.title_name_iplace).getBackground());
        assertEquals(calls, server.calls().size());

        // Same address as Casa: saving shows data_check_place, the form stays open, and still only
        // one place is stored.
        fill(form, "Otra", address, "", USER, PASSWORD, false);
        Host.click(form, R.id.right_label);
        Host.waitFor("the duplicate message", () -> RuntimeEnvironment.getApplication().getString(R.string.data_check_place)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(1, DAOIplace.getServers().size());
    }

    @Test
    public void loginRefusesEmptyUserAndWrongPassword() throws Exception {
        Activity login = Host.launch();
        addPlace(login, "Casa", address, "", USER, PASSWORD, false).finish();
        Host.resume(login);
        ((EditText) login.findViewById(R.id.user)).setText("");
        Host.click(login, R.id.login);
        assertEquals(login.getString(R.string.data_name), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.user)).setText(USER);
        ((EditText) login.findViewById(R.id.pass)).setText("mala");
        Host.click(login, R.id.login);
        Host.waitFor("the wrong-login message", () -> login.getString(R.string.error0).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, Api.loggedServerUUID());
    }

    @Test
    public void loginLoadsThePlaceAndRememberSkipsTheLoginScreen() throws Exception {
        MainActivity main = loginToMain();
        // With a single address, the fastest address is that address; latitudeZone and the root
        // section named "Casa" show the place data loaded at login.
        assertEquals(address, Api.fasttestServerUrl());
        assertEquals("42.2406", Api.latitudeZone());
        assertTrue(Host.describe(main).contains("Cocina"));
        assertEquals("Casa", DAOIplace.getRootSection(Api.loggedServerUUID()).getName());
        assertTrue(server.calls().stream().anyMatch(call -> "getNotifications".equals(call.get("action"))));

        // Remember: starting the app again goes straight to the main screen.
        Host.launch();
        // With remember on, launching again opens MainActivity without stopping at login.
        assertEquals(MainActivity.class.getName(), Host.nextActivity().getClass().getName());
    }

    @Test
    public void switchToAnotherKeepBackgroundPlace() throws Exception {
        PlaceServer other = secondServer();
        try {
            Activity login = Host.launch();
            Activity manager = addPlace(login, "Casa", address, "", USER, PASSWORD, false);
            Host.click(manager, R.id.item_add_place);
            Activity form = Host.nextActivity();
            fill(form, "Oficina", "127.0.0.1:" + other.getPort(), "", USER, PASSWORD, true);
            Host.click(form, R.id.right_label);
            Host.waitFor("the second place to be saved", form::isFinishing);
            manager.finish();
            Host.resume(login);
            android.support.v7.widget.RecyclerView places = login.findViewById(R.id.list_iplaces);
            // Row 0 of the login list picks the place; the logged-in name "Casa" confirms which
            // one it was.
            row(places, 0).itemView.performClick();
            ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
            Host.click(login, R.id.login);
            MainActivity main = (MainActivity) Host.nextActivity();
            assertEquals("Casa", Api.loggedServerName());

            // badge_ib opens the server dialog. Clicking row 0's linearLayout switches place and
            // starts a new activity, and Api then holds Oficina's name and the second server's
            // uuid.
            Host.click(main, R.id.badge_ib);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ListView servers = dialog.findViewById(R.id.lvDashboardDialog);
            servers.getAdapter().getView(0, null, servers).findViewById(R.id.linearLayout).performClick();
            Host.nextActivity();
            assertEquals("Oficina", Api.loggedServerName());
            assertEquals("00000000-aaaa-4bbb-8ccc-000000000002", Api.loggedServerUUID());
        } finally {
            other.stop();
        }
    }

    @Test
    public void fastestAddressAndSessionExpiry() throws Exception {
        String dead = "127.0.0.1:1";
        Api.calculateFastestPingUrl(dead, address, null);
        Host.waitFor("the reachable address to be chosen", () -> address.equals(Api.fasttestServerUrl()));
        Api.calculateFastestPingUrl(address, "", null);
        Host.waitFor("the only address to be chosen", () -> address.equals(Api.fasttestServerUrl()));

        // 440: with remember, the app logs in again and retries the call.
        loginToMain();
        // expireSessions makes the next call fail with 440. With remember on, onFail hears 440,
        // the app logs in again, and the retry succeeds, so results reads "[440, ok]" and the
        // token changes.
        server.expireSessions();
        String oldToken = Api.token();
        final List<String> results = new ArrayList<>();
        Api.ApiCallback callback = new Api.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                results.add("ok");
            }

            @Override
            public void onFail(ApiException e) {
                results.add(String.valueOf(e.getErrorCode()));
            }
        };
        Api.loadAllData(address, "f", RuntimeEnvironment.getApplication(), callback);
        Host.waitFor("the retried call", () -> results.contains("ok"));
        assertEquals("[440, ok]", results.toString());
        assertNotEquals(oldToken, Api.token());

        // without remember, a rule on an expired session logs out, and its caller hears that it failed
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rememberLoggedIn", false).commit();
        server.expireSessions();
        results.clear();
        Api.executeRule(address, "1", callback, RuntimeEnvironment.getApplication());
        assertTrue(Host.nextActivity() instanceof LoginActivity);
        Host.waitFor("the rule's failure", () -> results.contains("440"));
        assertEquals("1", server.elementValue("101"));
    }
}
