/*
 * Shows the gadget types loaded from DAOIplace.getTypeGadgetsVisible in a sortable drag list, and
 * reordering a row saves the whole list as Visibles. Removing a type moves it to the end of the
 * DSLVFragmentBGHandleTypesAdd list through that class's static adapter and ListView, and then
 * saves both lists. The two fragments mirror each other and share state only through those static
 * fields, so both views must exist before either list's remove is used.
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

public class DSLVFragmentBGHandleTypesRemove extends ListFragment {

    public int dragStartMode = DragSortController.ON_DOWN;
    public boolean removeEnabled = true;
    public int removeMode = DragSortController.CLICK_REMOVE;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;

    /**
     * Static so that DSLVFragmentBGHandleTypesAdd can append to it; getData returns this same
     * object.
     */
    public static ListTypes adapter;

    public static ListView lv;


    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop is a remove followed by an insert: from 0 to 2 in [A, B, C] gives [B,
                    // C, A], and the new order is saved at once.
                    if (from != to) {
                        TypeGadgets item = adapter.getItem(from);
                        adapter.remove(item);
                        adapter.insert(item, to);
                        DAOIplace.setTypeGadgets(getActivity(),"Visibles", adapter);
                    }
                }
            };

    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Each list is saved right after its own adapter changes. The moved type lands
                    // at the other list's current count, which makes it that list's last row.
                    TypeGadgets iplace = adapter.getItem(which);
                    adapter.remove(iplace);
                    setListViewHeightBasedOnItems(getListView());
                    DAOIplace.setTypeGadgets(getActivity(), "Visibles", adapter);

                    DSLVFragmentBGHandleTypesAdd.adapter.insert(iplace, DSLVFragmentBGHandleTypesAdd.lv.getCount());
                    DSLVFragmentBGHandleTypesAdd.setListViewHeightBasedOnItems(DSLVFragmentBGHandleTypesAdd.lv);
                    DAOIplace.setTypeGadgets(getActivity(), "No_Visibles", DSLVFragmentBGHandleTypesAdd.adapter);
                }
            };

    /**
     * Uses the same height rule as DSLVFragmentBGHandleTypesAdd: each row is measured
     * unconstrained and summed with one divider between each pair of rows, so two 100 px rows and
     * a 1 px divider give 201 px. Without an adapter it returns false and sets nothing.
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

    public DSLVFragmentBGHandleTypesRemove() {
    }

    /**
     * Returns the shared static adapter, so it reflects the latest setListAdapter call made by any
     * instance.
     */
    public ListTypes getData(){
        return adapter;
    }

    public void setListAdapter() {
        List<TypeGadgets> ips = DAOIplace.getTypeGadgetsVisible();
        // Mode 1 makes ListTypes use the remove row layout with an 80 dp side margin.
        adapter =new ListTypes(getActivity(), ips,  1);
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

        // Published for DSLVFragmentBGHandleTypesAdd, whose remove listener appends to this list
        // and resizes it.
        this.lv =lv;
        // Empty message, hidden at first and added next to the list; the list shows it while the
        // adapter holds no types.
        TextView tvEmpty = new TextView(getContext());
        tvEmpty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        tvEmpty.setTextColor(getResources().getColor(R.color.colorAccent));
        tvEmpty.setText(getString(R.string.no_types));
        tvEmpty.setTextSize(15);
        tvEmpty.setVisibility(View.GONE);
        tvEmpty.setGravity(Gravity.CENTER);
        ((ViewGroup)lv.getParent()).addView(tvEmpty);
        lv.setEmptyView(tvEmpty);

        // Sizing runs last, once the adapter is set, so the first layout already shows every row.
        setListViewHeightBasedOnItems(lv);
    }
}
