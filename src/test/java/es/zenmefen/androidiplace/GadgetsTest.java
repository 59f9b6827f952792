package es.zenmefen.androidiplace;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import org.junit.Test;

import host.Host;

/** J8-J13: sections, gadgets, control, favourites, type groups and charts. */
public class GadgetsTest extends AppTest {

    @Test
    public void explore() throws Exception {
        MainActivity main = loginToMain();
        System.out.println("XX unread " + DAOIplace.getNotReadnotifications(Api.loggedServerUUID()) + " " + Api.loggedServerUUID());
        RecyclerView sections = main.findViewById(R.id.list_sections);
        ImageView icon = row(sections, 0).itemView.findViewById(R.id.item_icon);
        System.out.println("XX icon " + icon.getDrawable() + " " + DAOIplace.getSections(1, Api.loggedServerUUID()).get(0).getIcon());
        Host.click(row(sections, 2).itemView);
        System.out.println(Host.describe(main));
        Host.click(main, R.id.headerSections_left);
        System.out.println(Host.describe(main));
        Host.click(row(sections, 3).itemView);
        Activity gadgets = Host.nextActivity();
        RecyclerView list = gadgets.findViewById(R.id.listGadgets);
        row(list, 0);
        System.out.println(Host.describe(gadgets));
    }
}
