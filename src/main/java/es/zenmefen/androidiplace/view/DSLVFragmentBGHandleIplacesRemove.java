/*
 * Lists the saved places in a drag-sort list whose order, deletions and edits are written back to
 * DAOIplace. onCreateView builds the list and its DragSortController from the public flag fields,
 * then onActivityCreated loads the places and wires the drop, remove and click listeners. A drop
 * rewrites the stored positions from the adapter order. A remove only takes effect once the user
 * confirms it in a dialog. Tapping a row opens FormIplaceActivity, and an OK result reloads the
 * whole list through updateList.
 */
package es.zenmefen.androidiplace.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ApiException;
import es.zenmefen.androidiplace.controller.FormIplaceActivity;
import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DSLVFragmentBGHandleIplacesRemove extends ListFragment {

    /**
     * Request code sent with the edit form and matched in onActivityResult; results for any other
     * code leave the list untouched.
     */
    public static final int REQUEST_ADD_EDIT_IPLACE = 10001;

    /**
     * These flags are read only when buildController runs in onCreateView, so changing them later
     * does not affect a list already built.
     */
    public int dragStartMode = DragSortController.ON_DOWN;
    public boolean removeEnabled = true;
    public int removeMode = DragSortController.CLICK_REMOVE;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    /**
     * Built in setListAdapter during onActivityCreated and null before that, which is why
     * updateList checks it.
     */
    ArrayAdapterPlaces adapter;

    public DSLVFragmentBGHandleIplacesRemove() {
    }

    public static DSLVFragmentBGHandleIplacesRemove newInstance() {
        return new DSLVFragmentBGHandleIplacesRemove();
    }

    @SuppressWarnings("unchecked")
    public void setListAdapter() {
        List<Place> places = DAOIplace.getServers();
        adapter = new ArrayAdapterPlaces(getActivity(), places, 3);
        setListAdapter(adapter);
    }

    /**
     * Rows must contain views with the ids drag_handle and click_remove: with the default flags a
     * touch on the handle starts a drag at once, and a tap on the remove view fires the list's
     * remove listener.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);

        return controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DragSortListView dslv = (DragSortListView) inflater.inflate(R.layout.dslv_fragment_main, container, false);
        DragSortController controller = buildController(dslv);
        // The controller is both the float view provider and the touch listener, because it must
        // see the touches in order to start the drags it draws.
        dslv.setFloatViewManager(controller);
        dslv.setOnTouchListener(controller);
        dslv.setDragEnabled(dragEnabled);
        return dslv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DragSortListView lv = (DragSortListView) getListView();

        setListAdapter();


        lv.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A move is a remove followed by an insert: in [A, B, C, D, E], from 1 to 3 takes
                // out B to give [A, C, D, E], then inserts it at 3 to give [A, C, D, B, E]. The
                // whole adapter order is then stored, and a drop onto the same row changes
                // nothing.
                if (from != to) {
                    Place item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    DAOIplace.updatePosPlace(adapter);
                }
            }
        });

        lv.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(final int which) {

                // The place is captured now because the dialog answers later; until the user
                // confirms, it stays both in the adapter and in storage.
                final Place ip = adapter.getItem(which);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string.delete));
                builder.setMessage(getActivity().getString(R.string.check_delete));

                builder.setPositiveButton(getActivity().getResources().getString(R.string.check_yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The row leaves the adapter only after the stored delete succeeds, and if
                        // the deleted place was the selected one another place becomes the default
                        // selection first.
                        if (ip != null) {
                            if (DAOIplace.deletePlace(ip.getUuid())) {
                                if (ip.getSelected()) {
                                    DAOIplace.assignDefaultSelected();
                                }

                                adapter.remove(ip);

                                // si borro un iPlace habrá q calcular de nuevo cual es la más cercana y hacer LOGOUT de ella

                                Api.calculateFastestPingUrl(ip.getServer(), ip.getIp_externa(), new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs once calculateFastestPingUrl, started with the
                                        // deleted place's server and external ip, has finished; a
                                        // null URL ends the flow here.
                                        final String fastURL = Api.fasttestServerUrl();
                                        if (fastURL != null) {
                                            // Logs in to the fastest server with the deleted
                                            // place's credentials; a failed login is ignored, and
                                            // a reply without a token changes nothing.
                                            Api.login(Api.fasttestServerUrl(), ip.getLogin(), ip.getPass(), new Api.ApiCallback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) throws ApiException, JSONException{
                                                    if (jsonObject.has("token")) {

                                                        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance());
                                                        SharedPreferences.Editor editor = sh.edit();
                                                        editor.putString("loggedServerToken", jsonObject.getString("token"));
                                                        editor.apply();

                                                        // Runs only after the new token has been stored,
                                                        // against the URL found by the ping check, and with
                                                        // no callback, so its outcome is not observed.
                                                        Api.clearDeviceFromServer(fastURL, null);
                                                    }
                                                }

                                                @Override
                                                public void onFail(ApiException apiException) {
                                                }
                                            });
                                        }
                                    }
                                });


                            }
                        }
                    }
                });

                builder.setNegativeButton(getActivity().getResources().getString(R.string.check_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling keeps the place, and the refresh brings back the row the list
                        // hid when the remove was triggered.
                        adapter.notifyDataSetChanged();
                    }
                });

                // Back, a tap outside and a failed delete also close the dialog with the row still
                // in the adapter, so each close redraws it.
                builder.setOnDismissListener(dialog -> adapter.notifyDataSetChanged());

                builder.show();
            }
        });

        // Opens the edit form with the tapped place under the extra "place"; the answer arrives in
        // onActivityResult under REQUEST_ADD_EDIT_IPLACE.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(),FormIplaceActivity.class);
                intent.putExtra("place",adapter.getItem(position));
                startActivityForResult(intent,REQUEST_ADD_EDIT_IPLACE);
            }
        });

        // Text shown in place of the list when there are no places. It starts hidden and is added
        // to the list's parent, so that setEmptyView can switch visibility between the list and
        // this text as the adapter empties or fills.
        TextView tvEmpty = new TextView(getContext());
        tvEmpty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        tvEmpty.setTextColor(getResources().getColor(R.color.colorAccent));
        tvEmpty.setText(getString(R.string.no_iplaces));
        tvEmpty.setTextSize(15);
        tvEmpty.setVisibility(View.GONE);
        tvEmpty.setGravity(Gravity.CENTER);
        ((ViewGroup)lv.getParent()).addView(tvEmpty);
        lv.setEmptyView(tvEmpty);
    }

    /**
     * Reloads every place from DAOIplace into the existing adapter, and does nothing before
     * onActivityCreated has built the adapter.
     */
    public void updateList(){
        if(adapter!=null){
            adapter.clear();
            adapter.addAll(DAOIplace.getServers());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADD_EDIT_IPLACE:
                // On OK the list is reloaded through the fragment held in the
                // list_places_main_frame container; any other result changes nothing.
                if(resultCode== Activity.RESULT_OK){
                    (((DSLVFragmentBGHandleIplacesRemove)this.getFragmentManager().findFragmentById(R.id.list_places_main_frame))).updateList();
                }
                break;
        }
    }


}
