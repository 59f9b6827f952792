/*
 * Tests gadgets through the real screens for sections, gadget lists, favourites and settings, and
 * checks AdapterGadgets' value formatting directly. A scenario logs in and opens a section, by
 * name through openSection or by row index. It finds gadget rows by name and type id through the
 * adapter's gadget list, taps their controls, and waits for the expected request or element value
 * on the PlaceServer. pull fires the screen's refresh listener so rows can be re-read after a
 * reload. The main field keeps the main screen so later steps can go back to it.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.view.AdapterGadgets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Through the real screens: sections, gadgets, control, favourites, type groups, chart. */
public class GadgetsTest extends AppTest {

    /**
     * Set by openSection or by a test itself; steps that return to the main screen after opening a
     * section rely on it.
     */
    private MainActivity main;

    /** Logs in and opens a root section's gadgets by tapping its row. */
    private Activity openSection(String name) throws Exception {
        // openSection logs in itself, so a test calls it once, as its first step.
        main = loginToMain();
        RecyclerView sections = main.findViewById(R.id.list_sections);
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            View item = row(sections, i).itemView;
            // Sections are matched by the text in type_name, not by position.
            if (name.equals(((TextView) item.findViewById(R.id.type_name)).getText().toString())) {
                Host.click(item);
                return Host.nextActivity();
            }
        }
        throw new AssertionError("no section " + name);
    }

    private static RecyclerView list(Activity gadgets) {
        return gadgets.findViewById(R.id.listGadgets);
    }

    /** The row of the gadget with that name and type (type rows split from one gadget share its name). */
    private static View gadgetRow(Activity gadgets, String name, int type) throws Exception {
        // The index comes from the adapter's gadget list, and row then lays out that position. A
        // gadget split into several type rows is told apart by its type id.
        List<Gadget> shown = ((AdapterGadgets) list(gadgets).getAdapter()).getGadgets();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getName().equals(name) && shown.get(i).getType().getId() == type) {
                return row(list(gadgets), i).itemView;
            }
        }
        throw new AssertionError("no row " + name + " " + type);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForCall(String action, String key, String value) throws Exception {
        // The description names the action and parameter, so a timeout shows which request never
        // came.
        Host.waitFor(action + " " + key + "=" + value, () -> called(action, key, value));
    }

    @Test
    public void browseSections() throws Exception {
        main = loginToMain();
        RecyclerView sections = main.findViewById(R.id.list_sections);
        // The root level has 4 sections, and the header shows the place's name in capitals.
        assertEquals(4, sections.getAdapter().getItemCount());
        assertEquals("CASA", ((TextView) main.findViewById(R.id.headerSections_leftLabel)).getText().toString());
        View exterior = row(sections, 2).itemView;
        assertEquals("Exterior", text(exterior, R.id.type_name));
        // The section icon must be a decoded bitmap.
        assertTrue(((ImageView) exterior.findViewById(R.id.item_icon)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.list_videocameras)).getAdapter().getItemCount());

        // Tapping a section that has subsections opens them in the same list. The header becomes
        // EXTERIOR, back shows, and the left header returns to CASA with all 4 roots.
        Host.click(exterior);
        assertEquals("EXTERIOR", ((TextView) main.findViewById(R.id.headerSections_leftLabel)).getText().toString());
        assertEquals("Jardín", text(row(sections, 0).itemView, R.id.type_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.section_back).getVisibility());
        Host.click(main, R.id.headerSections_left);
        assertEquals("CASA", ((TextView) main.findViewById(R.id.headerSections_leftLabel)).getText().toString());
        assertEquals(4, sections.getAdapter().getItemCount());

        // Inside Exterior again, the right header opens its gadgets, titled with the section's
        // name and holding 3 rows.
        Host.click(row(sections, 2).itemView);
        Host.click(main, R.id.headerSections_right);
        Activity gadgets = Host.nextActivity();
        assertEquals("Exterior", ((TextView) gadgets.findViewById(R.id.center_title)).getText().toString());
        assertEquals(3, list(gadgets).getAdapter().getItemCount());
    }

    /** The user's pull: the listener the fragment set on its SwipeRefreshLayout. */
    private void pull(Activity gadgets) throws Exception {
        SwipeRefreshLayout swipe = gadgets.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout offers no getter for its listener, so the non-public field is read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first, as during a real pull; the wait ends when the screen
        // turns it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.waitFor("the refresh to end", () -> !swipe.isRefreshing());
    }

    @Test
    public void seeGadgetsAndPullToRefresh() throws Exception {
        Activity gadgets = openSection("Cocina");
        // The window row shows Abierta, and the meter row shows 1523.4 with unit kWh.
        assertEquals("Abierta", text(gadgetRow(gadgets, "Ventana cocina", 3), R.id.value));
        View meter = gadgetRow(gadgets, "Contador eléctrico", 9005);
        assertEquals("1523.4", text(meter, R.id.value));
        assertEquals("kWh", text(meter, R.id.unidad));
        // Sorted by name, not grouped: no type header, the name on each row.
        assertEquals("Luz cocina", text(gadgetRow(gadgets, "Luz cocina", 4), R.id.name));
        // Element 1301 is set to 0 on the server. The pull must request getAllData with mode p,
        // and the window then reads Cerrada.
        server.setValue("1301", "0");
        pull(gadgets);
        assertTrue(called("getAllData", "mode", "p"));
        assertEquals("Cerrada", text(gadgetRow(gadgets, "Ventana cocina", 3), R.id.value));
    }

    @Test
    public void controlGadgets() throws Exception {
        Activity gadgets = openSection("Salón");
        // The light's off button runs rule 1.
        Host.click(gadgetRow(gadgets, "Luz salón", 4).findViewById(R.id.button_off));
        waitForCall("execRule", "rule", "1");
        Host.click(gadgetRow(gadgets, "Enchufe TV", 10).findViewById(R.id.button_off));
        // The TV plug asks for confirmation first; rule 3 is expected only after OK.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCall("execRule", "rule", "3");
        Host.click(gadgetRow(gadgets, "Persiana salón", 5).findViewById(R.id.button_bajar));
        waitForCall("execRule", "rule", "4");
        // The climate row's up button has to leave 22.1 in element 602.
        Host.click(gadgetRow(gadgets, "Clima salón", 24002).findViewById(R.id.button_subir));
        Host.waitFor("the set-point", () -> "22.1".equals(server.elementValue("602")));
        EditText label = gadgetRow(gadgets, "Mensaje pantalla", 49).findViewById(R.id.etvalue);
        label.setText("Hola");
        // onEditorAction with IME_ACTION_DONE acts as the keyboard's done key, which must store
        // the text in element 1101.
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor("the label", () -> "Hola".equals(server.elementValue("1101")));

        // After a reload, every row shows the state the server now holds.
        pull(gadgets);
        assertEquals("0", server.elementValue("101"));
        assertEquals("0", server.elementValue("301"));
        assertEquals("22.1", text(gadgetRow(gadgets, "Clima salón", 24002), R.id.val_consigna));
        assertEquals("Hola", text(gadgetRow(gadgets, "Mensaje pantalla", 49), R.id.etvalue));
        View light = gadgetRow(gadgets, "Luz salón", 4);
        // The pressed state is shown by a background: the off button has one and the on button has
        // none.
        assertTrue(light.findViewById(R.id.button_off).getBackground() != null);
        assertTrue(light.findViewById(R.id.button_on).getBackground() == null);
        assertEquals("Bajando", text(gadgetRow(gadgets, "Persiana salón", 5), R.id.button_bajar));
    }

    @Test
    public void openTheDoorAfterConfirming() throws Exception {
        main = loginToMain();
        Host.click(row(main.findViewById(R.id.list_sections), 2).itemView);
        Host.click(main, R.id.headerSections_right);
        Activity gadgets = Host.nextActivity();
        // The door's open button is labelled Abrir, and it runs rule 8 only after the
        // confirmation's OK.
        View open = gadgetRow(gadgets, "Puerta entrada", 14).findViewById(R.id.button_on);
        assertEquals("Abrir", ((TextView) open).getText().toString());
        Host.click(open);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCall("execRule", "rule", "8");
        pull(gadgets);
        View door = gadgetRow(gadgets, "Puerta entrada", 14);
        assertEquals("Abierta", text(door, R.id.value));
        // Once the door reads Abierta, its open button is INVISIBLE.
        assertEquals(View.INVISIBLE, door.findViewById(R.id.button_on).getVisibility());
    }

    @Test
    public void adjustableBlindAndDimmer() throws Exception {
        Activity gadgets = openSection("Dormitorio");
        View blind = gadgetRow(gadgets, "Persiana dormitorio", 47);
        Host.click(blind.findViewById(R.id.button_subir));
        Host.waitFor("the blind up", () -> "0".equals(server.elementValue("502")));
        Host.click(blind.findViewById(R.id.tv_percentage_blind));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(3);
        // The seek bar at progress 3 must end as 75 in element 502.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the blind at 75", () -> "75".equals(server.elementValue("502")));
        Host.click(gadgetRow(gadgets, "Regulador dormitorio", 46).findViewById(R.id.button_subir));
        // One up step on the dimmer is expected to write 70.0 to element 1001; after a pull its
        // row shows 70.
        Host.waitFor("the dimmer step", () -> "70.0".equals(server.elementValue("1001")));
        pull(gadgets);
        assertEquals("70", text(gadgetRow(gadgets, "Regulador dormitorio", 46), R.id.etvalue));
    }

    @Test
    public void favouritesAndTheirLimit() throws Exception {
        Activity gadgets = openSection("Salón");
        // Tapping the star makes the living-room light the only favourite.
        Host.click(gadgetRow(gadgets, "Luz salón", 4).findViewById(R.id.favorite_layout));
        gadgets.finish();
        Host.click(main, R.id.headerFavorites);
        Activity favourites = Host.nextActivity();
        // The favourites screen opens grouped by type: the type name is in name and the gadget's
        // name is in type_name.
        assertEquals(1, list(favourites).getAdapter().getItemCount());
        assertEquals("Luz salón", text(gadgetRow(favourites, "Luz salón", 4), R.id.type_name));
        // Favourites open grouped by type while the Settings switch was never touched, and stay so after a pull.
        assertEquals("Luz", text(gadgetRow(favourites, "Luz salón", 4), R.id.name));
        // The grouping survives a pull.
        pull(favourites);
        assertEquals("Luz", text(gadgetRow(favourites, "Luz salón", 4), R.id.name));
        // Un-starring in the favourites list empties it.
        Host.click(gadgetRow(favourites, "Luz salón", 4).findViewById(R.id.favorite_layout));
        // Un-starring inside the favourites list removes the row at once; reopened, the screen
        // shows its empty view.
        assertEquals(0, list(favourites).getAdapter().getItemCount());
        favourites.finish();
        Host.click(main, R.id.headerFavorites);
        Activity none = Host.nextActivity();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_gadget_list).getVisibility());
        none.finish();

        // The favourites switch in settings hides the main screen's favourites header.
        Host.click(main, R.id.button_config);
        Activity settings = Host.nextActivity();
        Host.click(settings, R.id.favorites_switch);
        settings.finish();
        Host.resume(main);
        assertEquals(View.GONE, main.findViewById(R.id.headerFavorites).getVisibility());
    }

    @Test
    public void anEleventhFavouriteIsRefused() throws Exception {
        Activity gadgets = openSection("Salón");
        ContentValues fav = new ContentValues();
        fav.put("fav", true);
        // Ids 9 through 18 are ten gadgets, marked favourite directly in storage to reach the
        // limit. The next star is refused with a toast, and the count stays 10.
        for (int id = 9; id <= 18; id++) {
            DAOIplace.updateFavorite(Api.loggedServerUUID(), String.valueOf(id), fav);
        }
        Host.click(gadgetRow(gadgets, "Luz salón", 4).findViewById(R.id.favorite_layout));
        assertEquals("Como mucho 10 favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals(10, DAOIplace.getCountFavGadgets(Api.loggedServerUUID()));
        // One fewer stored, the same star is taken.
        fav.put("fav", false);
        // With id 18 cleared the count is 9, so the same star succeeds and brings it back to 10.
        DAOIplace.updateFavorite(Api.loggedServerUUID(), "18", fav);
        Host.click(gadgetRow(gadgets, "Luz salón", 4).findViewById(R.id.favorite_layout));
        assertEquals(10, DAOIplace.getCountFavGadgets(Api.loggedServerUUID()));
    }

    @Test
    public void valuesAreFormattedByType() {
        // An adapter with an empty list is enough to call the formatter directly.
        AdapterGadgets adapter = new AdapterGadgets(RuntimeEnvironment.getApplication(), 1, new ArrayList<>(), false);
        // Each case is type, raw value and expected text. For example, type 1 with 21.37 gives
        // 21.4, type 47 with 33.6 gives 34, and type 9 with 2500 gives 2.500.
        String[][] cases = {
                {"1", "21.37", "21.4"}, {"3", "1", "Abierta"}, {"3", "0", "Cerrada"}, {"3", "2", "Entreabierta"},
                {"14", "7", "---"}, {"10", "1", "Encendido"}, {"10", "0", "Apagado"}, {"4", "1.0", "Encendida"},
                {"47", "33.6", "34"}, {"46", "60", "60.00"}, {"9", "2500", "2.500"}, {"24002", "22", "22.0"},
                {"5", "2", "Parada"}, {"5", "0", "Sin estado"}, {"49", "Hola", "Hola"}};
        for (String[] c : cases) {
            // The message shows the type and raw value of a failing case.
            assertEquals(c[0] + " " + c[1], c[2], adapter.getStringValue(Integer.parseInt(c[0]), c[1], true));
        }
        // With the last argument false, type 4 with 0 gives the action text Apagar instead of a
        // state.
        assertEquals("Apagar", adapter.getStringValue(4, "0", false));
    }

    @Test
    public void chartOfAnExpandedRow() throws Exception {
        Activity gadgets = openSection("Salón");
        View light = gadgetRow(gadgets, "Luz salón", 4);
        WebView web = light.findViewById(R.id.webView);
        // Tapping clickme expands the row and asks the server for chart data for element 101.
        Host.click(light.findViewById(R.id.clickme));
        assertEquals(View.VISIBLE, light.findViewById(R.id.expandable).getVisibility());
        waitForCall("getChartData", "id", "101");
        // String.valueOf copes with a null URL before anything loads; the chart page is a bundled
        // asset with the data in its query.
        Host.waitFor("the chart page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .startsWith("file:///android_asset/plot_binary.html?"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("data=[{"));
    }

    @Test
    public void typeGroupsCollapseAndStayCollapsed() throws Exception {
        Activity gadgets = openSection("Salón");
        assertEquals("Luz salón", text(gadgetRow(gadgets, "Luz salón", 4), R.id.name));
        // The Settings switch regroups the open list.
        Host.click(main, R.id.button_config);
        // Switching grouping on in settings regroups the gadget list that is still open, so the
        // light's name view shows its type, Luz.
        Host.click(Host.nextActivity(), R.id.types_grouped_switch);
        View light = gadgetRow(gadgets, "Luz salón", 4);
        assertEquals("Luz", text(light, R.id.name));
        // Collapsing one type's header hides only that group's container; the plug's group stays
        // visible.
        Host.click(light.findViewById(R.id.header));
        assertEquals(View.GONE, gadgetRow(gadgets, "Luz salón", 4).findViewById(R.id.container_layout).getVisibility());
        assertEquals(View.VISIBLE, gadgetRow(gadgets, "Enchufe TV", 10).findViewById(R.id.container_layout).getVisibility());
        gadgets.finish();
        // The root section at position 3 is opened again, and the collapsed group must still be
        // collapsed until its header is tapped.
        Host.click(row((RecyclerView) main.findViewById(R.id.list_sections), 3).itemView);
        Activity again = Host.nextActivity();
        View collapsed = gadgetRow(again, "Luz salón", 4);
        assertEquals(View.GONE, collapsed.findViewById(R.id.container_layout).getVisibility());
        Host.click(collapsed.findViewById(R.id.header));
        assertEquals(View.VISIBLE, gadgetRow(again, "Luz salón", 4).findViewById(R.id.container_layout).getVisibility());
    }
}
