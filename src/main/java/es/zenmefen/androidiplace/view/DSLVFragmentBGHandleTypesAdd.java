/*
 * Shows the gadget types loaded from DAOIplace.getTypeGadgetsNoVisible in a drag list whose remove
 * action moves a type over to the list of DSLVFragmentBGHandleTypesRemove. The two fragments
 * publish their adapter and ListView in static fields so that each can append to and resize the
 * other. Both must therefore have passed onActivityCreated before a remove happens. After each
 * move both lists are saved to DAOIplace and resized to show every row. Sorting is turned off in
 * this list's controller.
 */
package es.zenmefen.androidiplace.view;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.model.beans.TypeGadgets;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import java.util.List;

public class DSLVFragmentBGHandleTypesAdd extends ListFragment {

    public int dragStartMode = DragSortController.ON_DOWN;
    public boolean removeEnabled = true;
    public int removeMode = DragSortController.CLICK_REMOVE;
    public boolean sortEnabled = false;
    public boolean dragEnabled = true;

    /**
     * Static so the other fragment can insert into it; it is replaced each time setListAdapter
     * runs.
     */
    public static ListTypes adapter;

    public static ListView lv;

    private DragSortListView.DropListener onDrop =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Reorders only the adapter; unlike a remove, it writes nothing back to DAOIplace.
                if (from != to) {
                    TypeGadgets item = adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                }
            }
        };

    private DragSortListView.RemoveListener onRemove =
        new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // The steps run in order: the type leaves this list and this list is saved as
                // No_Visibles. It is then appended at the other list's current row count, which is
                // its end, and that list is resized and saved as Visibles.
                TypeGadgets ip = adapter.getItem(which);
                adapter.remove(ip);
                setListViewHeightBasedOnItems(getListView());
                DAOIplace.setTypeGadgets(getActivity(),"No_Visibles", adapter);


                DSLVFragmentBGHandleTypesRemove.adapter.insert(ip, DSLVFragmentBGHandleTypesRemove.lv.getCount());
                DSLVFragmentBGHandleTypesRemove.setListViewHeightBasedOnItems(DSLVFragmentBGHandleTypesRemove.lv);
                DAOIplace.setTypeGadgets(getActivity(),"Visibles", DSLVFragmentBGHandleTypesRemove.adapter);
            }
        };

    /**
     * Pins the list's height to the full height of its rows so that none has to scroll into view.
     * Each row is built and measured without limits, and dividers are counted only between rows:
     * three 120 px rows with a 2 px divider give 360 + 2 × 2 = 364 px. Returns false and leaves
     * the height as it is when no adapter is set yet.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }


    @SuppressWarnings("unchecked")
    public void setListAdapter() {
        List<TypeGadgets> ips = DAOIplace.getTypeGadgetsNoVisible();
        // Mode 2 makes ListTypes use the add row layout with a 40 dp side margin.
        adapter  =new ListTypes(getActivity(), ips,  2);
        setListAdapter(adapter);
    }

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

    /**
     * Subclasses can override this to inflate a different list layout.
     */
    protected int getLayout() {
        return R.layout.dslv_fragment_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DragSortListView dslv = (DragSortListView) inflater.inflate(getLayout(), container, false);
        DragSortController controller = buildController(dslv);
        dslv.setFloatViewManager(controller);

        dslv.setOnTouchListener(controller);

        dslv.setDragEnabled(dragEnabled);
        return dslv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DragSortListView lv = (DragSortListView) getListView();

        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);

        setListAdapter();

        // Published only after the adapter is set, for use by the other fragment's remove
        // listener.
        this.lv =lv;

        TextView tvEmpty = new TextView(getContext());
        tvEmpty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        tvEmpty.setTextColor(getResources().getColor(R.color.colorAccent));
        tvEmpty.setText(getString(R.string.no_types));
        tvEmpty.setTextSize(15);
        tvEmpty.setVisibility(View.GONE);
        tvEmpty.setGravity(Gravity.CENTER);
        ((ViewGroup)lv.getParent()).addView(tvEmpty);
        lv.setEmptyView(tvEmpty);

        // Called after the adapter is set, because without one the height stays as inflated.
        setListViewHeightBasedOnItems(lv);
    }
}
