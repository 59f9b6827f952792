package es.zenmefen.androidiplace;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.zenmefen.androidiplace.controller.DashboardActivity;
import es.zenmefen.androidiplace.controller.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J14 dashboard (with the weather card) and J15 settings, through the app's screens against the stand-in server. */
public class DashboardSettingsTest extends AppTest {

    @Test
    public void dashboardShowsCardsAndActsFromTheirDialogs() throws Exception {
        MainActivity main = loginToMain();
        Host.click(main, R.id.headerDashboard);
        Activity dashboard = Host.nextActivity();
        assertTrue(dashboard instanceof DashboardActivity);
        RecyclerView cards = dashboard.findViewById(R.id.recyclerView);
        Host.waitFor("the weather", () -> card(cards, 0).contains("18ºC"));
        assertEquals("Luces\n1/2\n1 luz encendida\n\n\n", card(cards, 2));

        // climate: the set-point gadget's temperature, with one decimal
        assertEquals("21.5º", text(open(cards, 6), 0, R.id.tvValue));

        // lights: "off" runs the light's rule, the row goes, and the pushed change updates the card
        ListView list = open(cards, 2);
        assertEquals("Luz salón", text(list, 0, R.id.tvGadgetDialog));
        Host.click(list.getChildAt(0).findViewById(R.id.tvClose));
        Host.waitFor("the row to go", () -> list.getAdapter().getCount() == 0);
        assertTrue(called("execRule", "rule", "1"));
        assertEquals("0", server.elementValue("101"));
        Host.waitFor("the lights card", () -> card(cards, 2).startsWith("Luces\n0/2\n"));

        // blinds: "down" sends 100 to the blind's second element
        ListView blinds = open(cards, 4);
        assertEquals("40%", text(blinds, 0, R.id.tvValue));
        Host.click(blinds.getChildAt(0).findViewById(R.id.tvClose));
        Host.waitFor("setValue", () -> called("setValue", "element", "502") && called("setValue", "value", "100"));
    }

    private boolean called(String action, String param, String value) {
        for (Map<String, String> call : server.calls()) {
            if (action.equals(call.get("action")) && value.equals(call.get(param))) {
                return true;
            }
        }
        return false;
    }

    /** Taps a card and returns the list of its dialog, laid out. */
    private static ListView open(RecyclerView cards, int position) throws Exception {
        Host.click(row(cards, position).itemView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvDashboardDialog);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** The texts of the card at a position, one a line. */
    private static String card(RecyclerView cards, int position) throws Exception {
        View item = row(cards, position).itemView;
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.textView, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5}) {
            out.append(((TextView) item.findViewById(id)).getText()).append('\n');
        }
        return out.toString();
    }
}
