/*
 * Shows the gadgets of one section, or the favourite gadgets of the logged server, in a
 * RecyclerView built from the local database by DAOIplace. The rows are ordered by type and then
 * by name, or by name only, depending on the shared preference "typesAreGrouped". Pull-to-refresh
 * reloads data from the fastest server and rebuilds the list. The two receivers register
 * themselves in onAttach and are unregistered in onDetach. One applies pushed element values and
 * statuses to matching rows, and the other rebuilds the list when grouping changes; both forward
 * each intent to the host, which must implement OnFragmentInteractionListener.
 */
package es.zenmefen.androidiplace.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.model.beans.Element;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.view.AdapterGadgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.json.JSONException;
import org.json.JSONObject;

public class GadgetsFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate, so both sides must use the
     * same constants.
     */
    private static final String ARG_SEC_PARENT = "sec_parent";
    private static final String ARG_ID_SECTION = "id_section";
    private static final String ARG_TYPE = "type";
    private static final String ARG_FAV = "fav";

    private RecyclerView listGadgetsView;
    private TextView emptyGadgetListTextView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private String sec_parent;
    private int id_section;
    private int type;
    private boolean fav;
    private GadgetsFragment.OnFragmentInteractionListener mListener;
    private DomoticBroadCastReceiver domoticBroadCastReceiver;
    private GadgetsFragment.GroupedTypesBroadCastReceiver groupedTypesBroadCastReceiver;

    /**
     * Grouping mode used to build the current adapter, compared with the preference and with
     * broadcasts to decide whether a rebuild is needed.
     */
    private boolean typesAreGrouped = false;

    /**
     * Arguments go into a Bundle rather than fields so the values survive when the framework
     * recreates the fragment and onCreate reads them again.
     */
    public static GadgetsFragment newInstance(String sec_parent, int id_section, int type, boolean fav) {
        GadgetsFragment fragment = new GadgetsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEC_PARENT, sec_parent);
        args.putInt(ARG_ID_SECTION, id_section);
        args.putInt(ARG_TYPE, type);
        args.putBoolean(ARG_FAV, fav);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their Java defaults: null parent, section 0, type 0
        // and fav false.
        if (getArguments() != null) {
            sec_parent = getArguments().getString(ARG_SEC_PARENT);
            id_section = getArguments().getInt(ARG_ID_SECTION);
            type = getArguments().getInt(ARG_TYPE);
            fav = getArguments().getBoolean(ARG_FAV);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gadgets, container, false);

        listGadgetsView = (RecyclerView) v.findViewById(R.id.listGadgets);
        emptyGadgetListTextView= (TextView)  v.findViewById(R.id.empty_gadget_list);
        swipeRefreshLayout= (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

        // With no stored preference, grouping follows fav, so a favourites screen defaults to
        // grouped adapter rows.
        boolean typesGrouped = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("typesAreGrouped", fav); //Get typesAreGroupedValue, defaults to fav value

        // The list is built when the view has no adapter yet or when the stored grouping differs
        // from the one last used; the refresh listener is attached in the same branch.
        if (listGadgetsView.getAdapter() == null || typesGrouped != this.typesAreGrouped){ //Search if adapter has been already added or if preferences value is different
            setupListGadgetsView(typesGrouped, fav);
            swipeRefreshLayout.setOnRefreshListener(() -> refreshAction());
        }

        return v;
    }

    /**
     * Loads all data with mode "p" from the current fastest server URL. The callbacks may run off
     * the UI thread, so view work is posted with runOnUiThread. isAdded is checked first because
     * getActivity returns null once the fragment is detached.
     */
    private void refreshAction() {

        Api.loadAllData(Api.fasttestServerUrl(), "p", getActivity(), new Api.ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) throws ApiException, JSONException {

                if(isAdded()) {

                    getActivity().runOnUiThread( () -> {
                        swipeRefreshLayout.setRefreshing(false);

                        // The preference is read again so a grouping change made during the
                        // download is applied to the rebuilt list.
                        boolean typesGrouped = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("typesAreGrouped", fav);
                        // Recreamos la info en listGadgetsView
                        setupListGadgetsView(typesGrouped, fav);
                        listGadgetsView.getAdapter().notifyDataSetChanged();
                    });
                }
            }

            @Override
            public void onFail(ApiException e) {
                if(isAdded()) {

                    // On failure only the spinner stops, and the rows already shown stay as they
                    // were.
                    getActivity().runOnUiThread( () -> swipeRefreshLayout.setRefreshing(false));
                }
            }
        });
    }

    /**
     * Picks one of three sources: favourites of the logged server, or the section's gadgets of
     * this type ordered by the DAO by name or by type. It stores the grouping flag, installs a new
     * adapter and toggles the empty-list text.
     */
    private void setupListGadgetsView(boolean typesAreGrouped, boolean fav) {
        ArrayList<Gadget> gadgetList = null;

        this.typesAreGrouped = typesAreGrouped;

        if (!fav) {

            if (typesAreGrouped) {

                ArrayList<Gadget> listGadgets = DAOIplace.getGadgets(id_section, Api.loggedServerUUID(), type, DAOIplace.GadgetOrderBy.TYPE);
                // The DAO order by type is re-sorted here by the localized text of each type's
                // name resource, ignoring case, with ties broken by gadget name. Example: types
                // shown as "blinds" and "Lights" give the blinds first, whatever their case.
                Collections.sort(listGadgets, (gadget1, gadget2) -> {
                    int groupedOrderCompareTo = getString(gadget1.getType().getName()).compareToIgnoreCase(getString(gadget2.getType().getName()));
                    if (groupedOrderCompareTo != 0)
                        return groupedOrderCompareTo;
                    else
                        return gadget1.getName().compareToIgnoreCase(gadget2.getName());
                });
                gadgetList = Gadget.trasformacion(listGadgets);

            } else {
                ArrayList<Gadget> listGadgets = DAOIplace.getGadgets(id_section, Api.loggedServerUUID(), type, DAOIplace.GadgetOrderBy.NAME);
                gadgetList = Gadget.trasformacion(listGadgets);
            }

        } else {
            gadgetList = Gadget.trasformacion(DAOIplace.getFavoriteGadgets(Api.loggedServerUUID()));
        }

        // The application context is passed so the adapter holds no reference to the activity.
        AdapterGadgets adapterGadgets = new AdapterGadgets(getActivity().getApplicationContext(), id_section, gadgetList, typesAreGrouped);

        listGadgetsView.setAdapter(adapterGadgets);
        listGadgetsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        listGadgetsView.setItemAnimator(new FadeInAnimator());
        listGadgetsView.setFocusable(false);
        listGadgetsView.setFocusableInTouchMode(false);
        listGadgetsView.setClickable(false);

        // An empty result hides the list and shows the empty-gadgets text instead; a non-empty one
        // does the reverse.
        if (gadgetList.isEmpty()) {
            listGadgetsView.setVisibility(View.GONE);
            emptyGadgetListTextView.setVisibility(View.VISIBLE);
        } else {
            listGadgetsView.setVisibility(View.VISIBLE);
            emptyGadgetListTextView.setVisibility(View.GONE);
        }
        // The animator is cleared after setup, so later notifyItemChanged calls from push updates
        // redraw rows without the fade.
        listGadgetsView.setItemAnimator(null);
    }

    /**
     * Each receiver registers itself with this context in its constructor. The host must implement
     * the listener, else a RuntimeException stops the attach. mListener.onAttach hands the host a
     * reference to this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        domoticBroadCastReceiver = new GadgetsFragment.DomoticBroadCastReceiver(context);
        groupedTypesBroadCastReceiver = new GadgetsFragment.GroupedTypesBroadCastReceiver(context);
        if (context instanceof GadgetsFragment.OnFragmentInteractionListener) {
            mListener = (GadgetsFragment.OnFragmentInteractionListener) context;
            mListener.onAttach(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Unregisters the two receivers registered in onAttach and clears the references, so no
     * broadcast reaches a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(domoticBroadCastReceiver);
        getContext().unregisterReceiver(groupedTypesBroadCastReceiver);
        domoticBroadCastReceiver = null;
        groupedTypesBroadCastReceiver = null;
        mListener = null;
    }

    /**
     * Asks the DAO which gadget ids contain element id on the logged server, then walks the
     * adapter's own list. In those gadgets, every element with that id gets the new value, and
     * only changed rows are redrawn. Example: element "e1" in gadgets at positions 0 and 4 redraws
     * just rows 0 and 4.
     */
    public void updateGadgetsValue (String id, String value) {
        List<Gadget> gadgetList = ((AdapterGadgets)listGadgetsView.getAdapter()).getGadgets();
        List gadgetsEnBDAfectados = DAOIplace.getGadgetByElement(id, Api.loggedServerUUID());
        Log.i("PUSH", "Gadget en BD afectados "+gadgetsEnBDAfectados);
        // A null or empty DAO result means no gadget uses the element, so nothing is touched.
        if (gadgetsEnBDAfectados != null && gadgetsEnBDAfectados.size() > 0) {
            for (int i=0;i<gadgetList.size();i++) {
                boolean updated = false;
                Gadget gadget = gadgetList.get(i);
                List<Element> elements = gadget.getElements();
                if (gadgetsEnBDAfectados.contains(gadget.getIdGadget())) {
                    for(int j=0;j<elements.size();j++) {
                        Element element =  elements.get(j);
                        if (element.getId().equals(id)) {element.setVal(value);elements.set(j, element);updated=true;}
                    }
                }
                if (updated) {
                    gadgetList.get(i).setElements(elements);
                    updateItemAtPosition(i);
                }
            }
        }
    }

    /**
     * Same walk as updateGadgetsValue, but it sets the status and its change time. The status text
     * is parsed with Integer.valueOf, so a non-numeric status throws NumberFormatException.
     */
    public void updateGadgetsStatus (String id, String status, String lastStatusChange) {
        List<Gadget> gadgetList = ((AdapterGadgets)listGadgetsView.getAdapter()).getGadgets();
        List gadgetsEnBDAfectados = DAOIplace.getGadgetByElement(id, Api.loggedServerUUID());
        Log.i("PUSH", "Gadget en BD afectados "+gadgetsEnBDAfectados);

        if (gadgetsEnBDAfectados != null && gadgetsEnBDAfectados.size() > 0) {
            for (int i=0;i<gadgetList.size();i++) {
                boolean updated = false;
                Gadget gadget = gadgetList.get(i);
                List<Element> elements = gadget.getElements();
                if (gadgetsEnBDAfectados.contains(gadget.getIdGadget())) {
                    for(int j=0;j<elements.size();j++) {
                        Element element =  elements.get(j);
                        if (element.getId().equals(id)) {
                            element.setStatus(Integer.valueOf(status));
                            element.setLastStatusChange(lastStatusChange);
                            elements.set(j, element);
                            updated=true;
                        }
                    }
                }
                if (updated) {
                    gadgetList.get(i).setElements(elements);
                    updateItemAtPosition(i);
                }
            }
        }

    }

    /**
     * Positions come from the adapter's own gadget list, so they match the rows it draws.
     */
    private void updateItemAtPosition (int position) {
        listGadgetsView.getAdapter().notifyItemChanged(position);
    }

    /**
     * Callbacks the host activity must provide: it gets this fragment on attach and every domotic
     * or grouping intent these receivers handle.
     */
    public interface OnFragmentInteractionListener {
        void onBroadcastReceived(Intent intent);
        void onAttach(GadgetsFragment fragment);
        void onGroupedTypesChanged(Intent intent);
    }

    /**
     * Receives DOMOTIC_UPDATE broadcasts with extras id, v, uuid, status and lastStatusChange. The
     * Handler is created in the constructor, on the thread running onAttach, and row updates are
     * posted to it.
     */
    public class DomoticBroadCastReceiver extends BroadcastReceiver {
        private Handler handler;
        public DomoticBroadCastReceiver(Context context){
            handler= new Handler();
            context.registerReceiver(this,
                    new IntentFilter("es.zenmefen.androidiplace.DOMOTIC_UPDATE"));
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Push", "Despertando domoticupdater ");

            final String id = intent.getStringExtra("id");
            final String valor = intent.getStringExtra("v");
            final String uuid = intent.getStringExtra("uuid");
            final String status = intent.getStringExtra("status");
            final String lastStatusChange = intent.getStringExtra("lastStatusChange");

            //UI Context
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Updates for other servers are ignored here, though the intent is still
                    // forwarded to the host.
                    if (uuid.equals(Api.loggedServerUUID())) {
                        // Status and value are checked independently, so one intent carrying both
                        // updates both.
                        if (status != null){
                            updateGadgetsStatus(id,status, lastStatusChange);
                            Log.i("Push", "Actualizando cambio con id= " + id + " status= " + status);
                        } if (valor != null) {
                            updateGadgetsValue(id,valor);
                            Log.i("Push", "Actualizando cambio con id= " + id + " valor= " + valor);
                        }
                    }
                }
            });

            // The host is notified at once, before the posted row update has run.
            mListener.onBroadcastReceived(intent);
        }
    }

    /**
     * Receives TYPES_ARE_GROUPED_CHANGED broadcasts. A missing extra defaults to the current mode,
     * so no rebuild happens.
     */
    public class GroupedTypesBroadCastReceiver extends BroadcastReceiver {

        public GroupedTypesBroadCastReceiver(Context context){
            context.registerReceiver(this, new IntentFilter("es.zenmefen.androidiplace.TYPES_ARE_GROUPED_CHANGED"));
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean typesAreGrouped = intent.getBooleanExtra("typesAreGrouped", GadgetsFragment.this.typesAreGrouped);

            if (typesAreGrouped != GadgetsFragment.this.typesAreGrouped)
                setupListGadgetsView(typesAreGrouped, GadgetsFragment.this.fav);

            // The host is notified even when the mode did not change and nothing was rebuilt.
            mListener.onGroupedTypesChanged(intent);
        }
    }
}
