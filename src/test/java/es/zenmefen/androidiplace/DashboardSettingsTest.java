/*
 * Drives the dashboard cards and their dialogs and the settings screen, starting from a logged-in
 * main screen. Card states are flattened into strings: fractions joins every card's second text
 * view, and card joins one card's five text views. This lets a whole dashboard be compared in one
 * assertion. open taps a card and lays out its dialog list so rows can be read. Changes made on
 * the PlaceServer reach the cards when runPushServices is called inside waitFor conditions.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.DashboardActivity;
import es.zenmefen.androidiplace.controller.LoginActivity;
import es.zenmefen.androidiplace.controller.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;


import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard (with the weather card) and the settings, through the app's screens against the stand-in server. */
public class DashboardSettingsTest extends AppTest {

    @Test
    public void dashboardShowsCardsAndActsFromTheirDialogs() throws Exception {
        MainActivity main = loginToMain();
        Host.click(main, R.id.headerDashboard);
        Activity dashboard = Host.nextActivity();
        assertTrue(dashboard instanceof DashboardActivity);
        RecyclerView cards = dashboard.findViewById(R.id.recyclerView);
        // The weather card fills in later from the weather URL set in the base class, so the test
        // waits for its temperature before reading the others.
        Host.waitFor("the weather", () -> card(cards, 0).contains("18ºC"));
        // One entry per card with a trailing space: the weather temperature first, then values
        // such as 1/2 and 1/3.
        assertEquals("18ºC 1 1/2 1/3 1/1 1/1 1/2 1/1 1/1 ", fractions(cards));
        assertEquals("Tiempo\n18ºC\nVigo\nHumedad: 72%\nViento: 4 m/s\n", card(cards, 0));

        // climate: the set-point gadget's temperature, with one decimal
        assertEquals("21.5º", text(open(cards, 6), 0, R.id.tvValue));

        // lights: "off" runs the light's rule, the row goes, and the pushed change updates the card
        ListView list = open(cards, 2);
        // The lights dialog's first row is the living-room light.
        assertEquals("Luz salón", text(list, 0, R.id.tvGadgetDialog));
        Host.click(list.getChildAt(0).findViewById(R.id.tvClose));
        // After the close tap the row has to leave the dialog's list.
        Host.waitFor("the row to go", () -> list.getAdapter().getCount() == 0);
        // Switching the light off runs rule 1 on the server and leaves element 101 at 0.
        assertTrue(called("execRule", "rule", "1"));
        assertEquals("0", server.elementValue("101"));
        // The card shows 0/2 only after the push services are run, so they are run on each poll.
        Host.waitFor("the lights card", () -> runPushServices() && card(cards, 2).startsWith("Luces\n0/2\n"));

        // two lights switched off one after the other, the first answer in before the second tap:
        // each row goes, none fails
        server.setValue("101", "1");
        // With both lights back at 1, the card has to reach 2/2 before the dialog is reopened.
        server.setValue("201", "1");
        Host.waitFor("the lights card", () -> runPushServices() && card(cards, 2).startsWith("Luces\n2/2\n"));
        ListView both = open(cards, 2);
        // Host.idle runs the pending main-thread work before the first tap.
        Host.idle();
        // The first tap uses performClick directly rather than Host.click.
        both.getChildAt(0).findViewById(R.id.tvClose).performClick();
        long end = System.currentTimeMillis() + 15000;
        // The loop polls real time for up to 15 seconds. It stops once element 101 reads 0 and the
        // main looper has queued work, which is the first answer waiting to be handled.
        while ((!"0".equals(server.elementValue("101")) || Shadows.shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Another 300 ms of real time passes before the second row is tapped.
        Thread.sleep(300);
        both.getChildAt(1).findViewById(R.id.tvClose).performClick();
        // Both rows must leave the list, and the second light must still reach 0 on the server.
        Host.waitFor("both rows to go", () -> both.getAdapter().getCount() == 0);
        Host.waitFor("the second light off", () -> "0".equals(server.elementValue("201")));

        // blinds: "down" that fails (the session expired) gives the label back, and it can be tapped again
        ListView blinds = open(cards, 4);
        // The blind row shows its position as 40%.
        assertEquals("40%", text(blinds, 0, R.id.tvValue));
        // The current token is kept so a later wait can see a new session replace it after the
        // server expires every session.
        String token = Api.token();
        server.expireSessions();
        TextView down = blinds.getChildAt(0).findViewById(R.id.tvClose);
        Host.click(down);
        // The failed request has to restore the label to "Bajar"; contentEquals compares it with
        // the TextView's CharSequence as it is.
        Host.waitFor("the label back", () -> "Bajar".contentEquals(down.getText()));
        assertTrue(down.isEnabled());
        // The app has to open a new session by itself after the failure.
        Host.waitFor("a new session", () -> !token.equals(Api.token()));

        // blinds: "down" sends 100 to the blind's second element
        Host.click(down);
        // called matches element=502 and value=100 separately, possibly in different requests.
        // Element 501 then has to read 100.
        Host.waitFor("setValue", () -> called("setValue", "element", "502") && called("setValue", "value", "100"));
        Host.waitFor("the blind down", () -> "100".equals(server.elementValue("501")));
    }

    @Test
    public void settingsHideRowsReloadAndLogOut() throws Exception {
        MainActivity main = loginToMain();
        // The token is read now, while logged in, so the logout request can be checked against it.
        String token = PreferenceManager.getDefaultSharedPreferences(main).getString("loggedServerToken", null);
        Host.click(main, R.id.button_config);
        Activity settings = Host.nextActivity();
        // The settings text must show the place name, version 1.11.0 and the server address.
        String shown = Host.describe(settings);
        assertTrue(shown, shown.contains("Casa") && shown.contains("1.11.0") && shown.contains(address));

        // dashboard dialog: a card unchecked is left out of the dashboard
        Host.click(settings, R.id.item_dashboard);
        // The latest dialog shown is the dashboard dialog that was just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.click(dialog.findViewById(R.id.checkBoxLights));
        Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Host.click(settings, R.id.right_label);
        Host.resume(main);
        Host.click(main, R.id.headerDashboard);
        RecyclerView cards = Host.nextActivity().findViewById(R.id.recyclerView);
        Host.waitFor("the weather", () -> fractions(cards).startsWith("18ºC"));
        // Compared with the full dashboard, the lights entry 1/2 at position 2 is gone and the
        // later cards have moved up by one.
        assertEquals("18ºC 1 1/3 1/1 1/1 1/2 1/1 1/1 ", fractions(cards));

        // the switch off, then OK; favourites off
        Host.click(main, R.id.button_config);
        settings = Host.nextActivity();
        Host.click(settings, R.id.item_dashboard);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Turning the dashboard switch off disables the per-card boxes.
        Host.click(dialog.findViewById(R.id.switchDashboard));
        // With the dashboard switch and favourites off, both headers on the main screen are GONE
        // after it resumes.
        assertFalse(dialog.findViewById(R.id.checkBoxLights).isEnabled());
        Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Host.click(settings, R.id.favorites_switch);
        Host.click(settings, R.id.right_label);
        Host.resume(main);
        assertEquals(View.GONE, main.findViewById(R.id.headerDashboard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.headerFavorites).getVisibility());

        Host.click(main, R.id.button_config);
        settings = Host.nextActivity();
        Host.click(settings, R.id.item_refresh_all_name);
        // Refresh all asks the server for getAllData with mode f.
        Host.waitFor("getAllData f", () -> called("getAllData", "mode", "f"));

        // log out: asks, then the server hears status 1 and the login screen comes back without the session
        Host.click(settings, R.id.item_exit_name);
        // Logging out first asks for confirmation; OK brings the login screen back.
        Host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Host.nextActivity() instanceof LoginActivity);
        // The server must receive status 1 with the token saved earlier.
        Host.waitFor("updateBackgroundStatus 1", () -> called("updateBackgroundStatus", "status", "1"));
        assertTrue(called("updateBackgroundStatus", "token", token));
        // Both the session token and the server UUID are removed from the preferences.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("loggedServerToken", null));
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("loggedServerUUID", null));
    }

    /** Off gadgets count as such (blind at 100, router and climate off); an empty card opens nothing. */
    @Test
    public void cardsCountOffGadgets() throws Exception {
        // The values are set before login, so the first load already sees them. Entries 4, 6 and 7
        // change from 1/1, 1/2 and 1/1 to 0/1, 0/2 and 0/1.
        server.setValue("501", "100");
        server.setValue("1501", "0");
        server.setValue("603", "0");
        MainActivity main = loginToMain();
        Host.click(main, R.id.headerDashboard);
        RecyclerView cards = Host.nextActivity().findViewById(R.id.recyclerView);
        Host.waitFor("the weather", () -> card(cards, 0).contains("18ºC"));
        assertEquals("18ºC 1 1/2 1/3 0/1 1/1 0/2 0/1 1/1 ", fractions(cards));
        // The network card counts 0 of 1 and names one disconnected device; its two empty text
        // views add the trailing newlines.
        assertEquals("Red\n0/1\n1 dispositivo desconectado\n\n\n", card(cards, 7));
        assertEquals("Router", text(open(cards, 7), 0, R.id.tvGadgetDialog));
        // The blinds card at position 4 now counts 0/1, and tapping it must not add to the number
        // of dialogs shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Host.click(row(cards, 4).itemView);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // the erroneous element turns correct: the card says so, with the check icon
        server.setStatus("1401", 1);
        Host.waitFor("the erroneous card", () -> runPushServices() && card(cards, 1).equals("Erróneos\n\nTodo correcto\n\n\n"));
        ImageView icon = row(cards, 1).itemView.findViewById(R.id.imageView);
        // getCreatedFromResId gives the resource the icon was loaded from, so the check icon is
        // confirmed by id.
        assertEquals(R.drawable.ic_check_circle_white_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Every position is laid out through row, so a card outside the 2000-pixel box would be
     * missing.
     */
    private static String fractions(RecyclerView cards) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            out.append(((TextView) row(cards, i).itemView.findViewById(R.id.textView2)).getText()).append(' ');
        }
        return out.toString();
    }

    /** Taps a card and returns the list of its dialog, laid out. */
    private static ListView open(RecyclerView cards, int position) throws Exception {
        Host.click(row(cards, position).itemView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvDashboardDialog);
        // The list is measured 480 wide exactly and at most 800 high, then laid out, so it creates
        // child views for getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(ListView list, int position, int id) {
        // getChildAt indexes the views on screen, which matches the adapter position only while
        // the list is not scrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The texts of the card at a position, one a line. */
    private static String card(RecyclerView cards, int position) throws Exception {
        View item = row(cards, position).itemView;
        StringBuilder out = new StringBuilder();
        // Each card has five fixed text views; an empty one adds just a newline, which is why some
        // expected strings end in several.
        for (int id : new int[]{R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5}) {
            out.append(((TextView) item.findViewById(id)).getText()).append('\n');
        }
        return out.toString();
    }
}
