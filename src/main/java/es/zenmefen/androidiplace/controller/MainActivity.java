/*
 * Runs the main screen for the logged-in server. It shows a section list you can drill into,
 * camera previews, and rows that open notifications, dashboard, favorites and settings. onCreate
 * looks up the views and calls setupView, which loads the root section and its children from
 * DAOIplace and attaches the click handlers. Section navigation then changes the shared parent
 * field and refills the same AdapterSections in place. When the layout has an
 * item_detail_container, detail content is placed there as a fragment instead of starting another
 * activity. onResume refreshes the unread counters, the badge, dashboard/favorites visibility and
 * the status bar tint, and runs a store version check when one is due.
 */
package es.zenmefen.androidiplace.controller;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.CustomSharedPreferences;
import es.zenmefen.androidiplace.model.beans.Section;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.ComparableVersion;
import es.zenmefen.androidiplace.util.Util;
import es.zenmefen.androidiplace.util.VersionChecker;
import es.zenmefen.androidiplace.view.AdapterCameraPreviewsMini;
import es.zenmefen.androidiplace.view.AdapterSections;
import es.zenmefen.androidiplace.view.AdapterServerKeepbackground;
import es.zenmefen.androidiplace.view.custom.RecyclerItemClickListener;
import es.zenmefen.androidiplace.view.custom.SlideLeftToRightAnimator;
import es.zenmefen.androidiplace.view.custom.SlideRightToLeftAnimator;

import java.util.List;

/**
 * Implements the three fragment listener interfaces so GadgetsFragment, NotificationsFragment and
 * TasksFragment can attach to this activity; every callback body below is empty.
 */
public class MainActivity extends AppCompatActivity implements GadgetsFragment.OnFragmentInteractionListener
        , NotificationsFragment.OnFragmentInteractionListener, TasksFragment.OnFragmentInteractionListener{

    /**
     * Static, so the value outlives this activity instance; the notifications row click sets it to
     * 1 and select_position to 0.
     */
    public static Integer select_list;
    public static Integer select_position;
    public static String TAG = "MainActivity";

    private ImageButton config;
    private TextView nameServer;
    private TextView countNotification;
    private TextView sectionNameTV;
    private View dashboardRow;
    private View notificationsRow;
    private View favoritesRow;
    private View headerSectionsLeft;
    private View headerSectionsRight;
    private RecyclerView listSections;
    private RecyclerView listCameras;
    private ImageView backArrowIV;
    private ImageButton badge_ib;

    /**
     * Section whose children are listed in listSections. The header label, the back arrow and both
     * header click handlers all read it, and the two navigate methods replace it.
     */
    private Section parent;





    /**
     * Created in onCreate, where its constructor registers it on the application context;
     * onDestroy unregisters it from that same context.
     */
    private NotificationBroadCastReceiver notificationBroadCastReceiver;



    @Override
    protected void onResume() {
        super.onResume();
        checkVersionUpdates();
        // Unread counter inside the notifications row, separate from the badge_notification view
        // in the header.
        TextView counter_notification = (TextView)notificationsRow.findViewById(R.id.item_counter);
        TextView badge_notification=(TextView) findViewById(R.id.badge_notification);
        if (counter_notification!=null && badge_notification!=null) {
            // When the count is zero the counter gets empty text instead of "0", so no number is
            // shown.
            if ( DAOIplace.getNotReadnotifications(Api.loggedServerUUID())>0) {
                counter_notification.setText(String.valueOf(DAOIplace.getNotReadnotifications(Api.loggedServerUUID())));
            }
            else {
                counter_notification.setText("");
            }
              // Logica para mostrar o ocultar la notificacion de badge
            if (DAOIplace.getAllNotReadnotifications() > 0 && !DAOIplace.getServersWithKeepBackground(Api.loggedServerUUID()).isEmpty()) {
                badge_notification.setVisibility(View.VISIBLE);
                badge_notification.setText(String.valueOf(DAOIplace.getAllNotReadnotifications()));
            }else badge_notification.setVisibility(View.GONE);



        }
        // Applied on every resume, not only in setupView, so preference changes made while another
        // screen was in front take effect on return.
        setDashboardAndFavVisibility();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to 0 when no ping has been stored yet; Util.tintStatusBarDependsOnMs picks the
        // status bar colour from this millisecond value.
        long fastestPing = sharedPreferences.getLong("loggedFastServerPingms", 0);
        Util.tintStatusBarDependsOnMs(MainActivity.this, fastestPing);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        badge_ib = (ImageButton) findViewById(R.id.badge_ib);
        // The badge button is usable only when other keep-background servers exist. Otherwise it
        // is disabled and drawn at half opacity, and its click handler checks the same condition
        // again.
        if (!DAOIplace.getServersWithKeepBackground(Api.loggedServerUUID()).isEmpty()) {
            badge_ib.setEnabled(true);
            badge_ib.setAlpha(1f);
        }else{
            badge_ib.setEnabled(false);
            badge_ib.setAlpha(0.5f);
        }
        countNotification= (TextView)findViewById( R.id.badge_notification);
        config = (ImageButton) findViewById(R.id.button_config);
        nameServer = (TextView) findViewById(R.id.nameServer);
        notificationsRow =  findViewById(R.id.notificationsRow);
        dashboardRow = findViewById(R.id.headerDashboard);
        favoritesRow = findViewById(R.id.headerFavorites);
        sectionNameTV = (TextView) findViewById(R.id.headerSections_leftLabel);
        backArrowIV = (ImageView) findViewById(R.id.section_back);
        headerSectionsLeft = findViewById(R.id.headerSections_left);
        headerSectionsRight = findViewById(R.id.headerSections_right);
        listSections = (RecyclerView) findViewById(R.id.list_sections);
        listSections.setFocusable(false);
        listCameras = (RecyclerView) findViewById(R.id.list_videocameras);
        listCameras.setFocusable(false);
        // The receiver's constructor registers it, so building it here is what starts listening
        // for notification updates.
        notificationBroadCastReceiver = new NotificationBroadCastReceiver(getApplicationContext());
        setupView();
    }


    private void setupView(){
        nameServer.setText(Api.loggedServerName());
        config.setOnClickListener(v -> {

            // Starts a ping measurement with an empty second argument and no callback. The lines
            // after it only read and log the ping value currently stored in preferences before
            // settings opens.
            Api.calculateFastestPingUrl(Api.fasttestServerUrl(), "", null);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long fastestPing = sharedPreferences.getLong("loggedFastServerPingms", 0);
            Log.d(TAG, String.valueOf(fastestPing));

            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
        });
        badge_ib.setOnClickListener(view -> {
            // Checked again at click time because the set of background servers can change after
            // onCreate enabled the button.
            if (!DAOIplace.getServersWithKeepBackground(Api.loggedServerUUID()).isEmpty()) {
                View dialogView = View.inflate(MainActivity.this, R.layout.dialog_dashboard, null);
                ListView listView = (ListView) dialogView.findViewById(R.id.lvDashboardDialog);
                listView.setAdapter(new AdapterServerKeepbackground(MainActivity.this, DAOIplace.getServersWithKeepBackground(Api.loggedServerUUID())));
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getResources().getString(R.string.other_servers));
                builder.setView(dialogView);
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.check_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });
        // getRootSection can return null for this server, which the next check handles.
        parent = DAOIplace.getRootSection(Api.loggedServerUUID());
        // if still null create new sections root node
        if (parent == null) {
            // Placeholder root with id 999999 and name "---", so the header text and the
            // getSections query below still have a non-null section to work with.
            parent = new Section(999999, "---", null, null);
        }

        sectionNameTV.setText(parent.getName().toUpperCase());
        // Starts at the root, so there is nothing to go back to.
        backArrowIV.setVisibility(View.INVISIBLE);
        List<Section> sections = DAOIplace.getSections(parent.getIdSection(), Api.loggedServerUUID());

        listSections.setAdapter(new AdapterSections(sections));
        listSections.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        headerSectionsLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A section whose parent id is null is the top level, so a click on the left
                // header does nothing there.
                if (parent.getParent() != null) {
                    navigateToParentSection(DAOIplace.getSection(parent.getParent(), Api.loggedServerUUID()));
                }
            }
        });

        headerSectionsRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false for hasChildSections, so this always opens the gadgets of the
                // current section instead of drilling further.
                navigateToChildSection(parent, false);
            }
        });


        // Fetched once. Both navigate methods clear and refill this same adapter instance, so the
        // listener set here stays attached across navigation.
        final AdapterSections adapter = (AdapterSections) listSections.getAdapter();
        adapter.setOnItemClickListener(new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignore positions outside the adapter's current range
                if (position >= 0 && position < adapter.getItemCount()) {
                    Section section = adapter.getItem(position);
                    // hasChilds decides the action: sections with children become the new list
                    // parent, and sections without children open their gadgets.
                    navigateToChildSection(section,DAOIplace.hasChilds(section.getIdSection(),Api.loggedServerUUID()));
                }
            }
        });

        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.select_list=1;
                MainActivity.select_position=0;
                // With no detail container the notifications open as a separate activity; with
                // one, NotificationsFragment replaces the container content and the row is
                // highlighted.
                if (!hasDetail()) {// No es versión landscape
                    Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);

                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }else{
                    notificationsRow.setBackgroundColor(Color.TRANSPARENT);
                    notificationsRow.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
                    getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container,NotificationsFragment.newInstance()).commit();

                }


            }
        });

        List camaras = DAOIplace.getCamaras(Api.loggedServerUUID());
        View headervideocameras = findViewById(R.id.headerVideoCameras);
        // The camera header is hidden when this server has no cameras; the preview list below is
        // filled with the same list.
        headervideocameras.setVisibility(camaras.isEmpty() ? View.GONE : View.VISIBLE);
        headervideocameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(MainActivity.this,CamerasActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        listCameras.setAdapter(new AdapterCameraPreviewsMini(camaras));
        listCameras.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        setDashboardAndFavVisibility();

        dashboardRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        favoritesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, GadgetsActivity.class);
                // Opens GadgetsActivity with the favorites label under "sec", -10 under "i", 10000
                // under "t" and fav set to true. showDetailGadgets uses the same keys for ordinary
                // sections.
                intent.putExtra("sec", getString(R.string.favorites));
                intent.putExtra("i", -10);
                intent.putExtra("t", 10000);
                intent.putExtra("fav", true);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });


    }

    /**
     * Empty implementations: the activity takes no action when a fragment attaches or forwards a
     * broadcast or a grouped-types change.
     */
    @Override
    public void onAttach(GadgetsFragment fragment) {

    }

    @Override
    public void onAttach(NotificationsFragment fragment) {

    }



    @Override
    public void onAttach(TasksFragment fragment) {

    }

    @Override
    public void onBroadcastReceived(Intent intent) {

    }

    @Override
    public void onGroupedTypesChanged(Intent intent) {

    }


    /**
     * Inner, non-static receiver, so onReceive can update this activity's views directly.
     */
    public class NotificationBroadCastReceiver extends BroadcastReceiver {

        public NotificationBroadCastReceiver(Context context) {
            // Registers on whichever context it is given. MainActivity passes the application
            // context, which is the one onDestroy unregisters from.
            context.registerReceiver(this, new IntentFilter("es.zenmefen.androidiplace.NOTIFICATION_UPDATE"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {  // Si algún broadcastreceiver recibe el mensaje de actualizar notificaciones lo actualizo
            ((TextView) notificationsRow.findViewById(R.id.item_counter)).setText(String.valueOf(DAOIplace.getNotReadnotifications(Api.loggedServerUUID())));
            MainActivity.this.countNotification.setText(String.valueOf(DAOIplace.getAllNotReadnotifications()));
            MainActivity.this.countNotification.setVisibility(View.VISIBLE);

        }



    }

    @Override
    protected void onDestroy() {
        // Must use the same context the constructor registered on; unregisterReceiver throws
        // IllegalArgumentException for a receiver that context does not hold.
        getApplicationContext().unregisterReceiver(notificationBroadCastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
       // Back does not simply close the screen: it calls IplaceApplication.actionLogout with this
       // activity.
       IplaceApplication.actionLogout(this);
    }

    // MARK - Control de vista
    /**
     * {@code} Identificar si estamos en modo landscape y hay detalles para mostrar
     * @return Verdadero si el contenedor de detalles está visible
     */
    public boolean hasDetail() {
        // findViewById returns null when the inflated layout has no such container, so its
        // presence alone selects the two-pane behaviour used by the click handlers.
        return findViewById(R.id.item_detail_container) != null;
    }

    private void navigateToParentSection(Section section) {
        parent = section;
        // The animator is set before the adapter changes so the cleared and re-added rows animate
        // left to right, the opposite of drilling down.
        listSections.setItemAnimator(new SlideLeftToRightAnimator());
        // Update sections list
        AdapterSections adapter = (AdapterSections) listSections.getAdapter();
        sectionNameTV.setText(section.getName().toUpperCase());
        // Only a section with id 1 hides the back arrow; every other id shows it.
        backArrowIV.setVisibility(section.getIdSection() == 1 ? View.INVISIBLE : View.VISIBLE);
        adapter.clear();
        adapter.addAll(DAOIplace.getSections(section.getIdSection(), Api.loggedServerUUID()));
    }

    private void navigateToChildSection(Section section, boolean hasChildSections) {
        // Example: tapping a leaf section opens its gadgets directly. Tapping a section with
        // children makes it the new parent and refills the list, and in two-pane mode its gadgets
        // are also loaded into the detail container.
        if(!hasChildSections) {
            showDetailGadgets(section);
        } else {
            parent = section;
            listSections.setItemAnimator(new SlideRightToLeftAnimator());
            // Update sections list
            AdapterSections adapter = (AdapterSections) listSections.getAdapter();
            sectionNameTV.setText(section.getName().toUpperCase());
            backArrowIV.setVisibility(section.getIdSection() == 1 ? View.INVISIBLE : View.VISIBLE);
            adapter.clear();
            adapter.addAll(DAOIplace.getSections(section.getIdSection(), Api.loggedServerUUID()));
            if(hasDetail())
                showDetailGadgets(section);
        }
    }

    private void showDetailGadgets(Section section) {
        // Without a detail container GadgetsActivity starts with extras "sec", "i" and "t".
        // Otherwise a GadgetsFragment built from the same three values plus false replaces the
        // container content.
        if (!hasDetail()) {// No es versión landscape
            Intent intent = new Intent(MainActivity.this, GadgetsActivity.class);
            intent.putExtra("sec", section.getName());
            intent.putExtra("i", section.getIdSection());
            intent.putExtra("t", 10000);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }else { // It is landscape
            GadgetsFragment fragment = GadgetsFragment.newInstance(section.getName(), section.getIdSection(), 10000, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
        }
    }

    private void setDashboardAndFavVisibility() {
        // The preferences file is named after the logged server's UUID, so these visibility flags
        // are kept per server.
        SharedPreferences sharedPreferences = getSharedPreferences(Api.loggedServerUUID(), MODE_PRIVATE);
        // Every key defaults to true, so missing settings show both rows. The dashboard row is
        // shown only if the dashboard is active and at least one of the seven category flags is
        // true. Example: with only weatherDashboardVisible set to false, the row stays visible.
        if(sharedPreferences.getBoolean("dashboardIsActive",true)){
            if(!sharedPreferences.getBoolean("lightsDashboardVisible", true) && !sharedPreferences.getBoolean("weatherDashboardVisible", true) && !sharedPreferences.getBoolean("networkDashboardVisible", true) &&
                    !sharedPreferences.getBoolean("switchsDashboardVisible", true) && !sharedPreferences.getBoolean("climaDashboardVisible", true) && !sharedPreferences.getBoolean("securityDashboardVisible", true) &&
                    !sharedPreferences.getBoolean("blindsDashboardVisible", true)){
                dashboardRow.setVisibility(View.GONE);
            }else{
                dashboardRow.setVisibility(View.VISIBLE);
            }
        }else{
            dashboardRow.setVisibility(View.GONE);
        }
        // The favorites row depends on favoritesIsActive alone.
        if(sharedPreferences.getBoolean("favoritesIsActive",true)){
            favoritesRow.setVisibility(View.VISIBLE);
        }else{
            favoritesRow.setVisibility(View.GONE);
        }
    }

    private void checkVersionUpdates(){
        //Check version Dialogs
        if(CustomSharedPreferences.needUpdateLastVersionChecker()){
            // The check time is saved before the lookup starts, so a failed or null lookup still
            // counts as a check until needUpdateLastVersionChecker allows the next one.
            CustomSharedPreferences.saveLastUpdateVersionChecker();
            // The store is read in the background; the result is handled when the task ends,
            // so the screen never waits for it.
            final VersionChecker versionChecker = new VersionChecker() {
                @Override
                protected void onPostExecute(String version) {
                    // Nothing is shown when no version came back or the activity is already
                    // finishing, because a dialog needs a live window.
                    if (version != null && !isFinishing()) {
                        ComparableVersion newVersion = new ComparableVersion(version);
                        // The running version is fixed here as "1.11.0". Example: a store value of
                        // "1.12.0" compares as newer and the dialog is shown.
                        ComparableVersion curversion = new ComparableVersion("1.11.0");
                        // The dialog appears only when compareTo returns exactly 1.
                        if (newVersion.compareTo(curversion) == 1) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                            dialog.setMessage(R.string.new_update_description).setTitle(R.string.new_update_title);
                            dialog.setPositiveButton(R.string.update, (dialogInterface, id) -> {
                                final String appPackageName = getPackageName();
                                try {
                                    // Tries the store app's market: link first and falls back to
                                    // the web page when no installed app handles it, which raises
                                    // ActivityNotFoundException.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }

                                dialogInterface.dismiss();
                            });
                            dialog.setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
                            dialog.create().show();
                        }
                    }
                }
            };
            versionChecker.execute();

        }
    }





}
