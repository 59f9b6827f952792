/*
 * Lists the tasks stored for the logged-in server in a vertical RecyclerView, or shows an
 * empty-state text when there are none. The list is read from DAOIplace once per view creation, so
 * it reflects the database at that moment. The host activity must implement
 * OnFragmentInteractionListener; on attach the fragment hands itself to the host through it, and
 * the reference is dropped on detach.
 */
package es.zenmefen.androidiplace.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.model.beans.Task;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.view.AdapterTasks;

import java.util.List;

public class TasksFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private TextView emptyTaskListTextView;
    private RecyclerView listTasks;

    public TasksFragment() {
        // Required empty public constructor
    }

    public static TasksFragment newInstance() {
        TasksFragment fragment = new TasksFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_tasks, container, false);
        listTasks = (RecyclerView) root.findViewById(R.id.list_tasks);

        emptyTaskListTextView = (TextView) root.findViewById(R.id.empty_tasks_list);

        // A freshly inflated RecyclerView has no adapter yet, so the list is set up each time the
        // view is created.
        if (listTasks.getAdapter() == null) {
            setupListTasksView();
        }

        return root;
    }

    private void setupListTasksView() {

        List<Task> tareas = DAOIplace.getTareas(Api.loggedServerUUID());

        listTasks.setAdapter(new AdapterTasks(tareas));
        listTasks.setLayoutManager(new LinearLayoutManager(getContext(),
            LinearLayoutManager.VERTICAL, false));
        listTasks.setItemAnimator(new DefaultItemAnimator());

        // Exactly one of the list and the empty label is visible: for example, zero tasks hides
        // the list and shows the label.
        if (tareas.isEmpty()) {
            listTasks.setVisibility(View.GONE);
            emptyTaskListTextView.setVisibility(View.VISIBLE);
        } else {
            listTasks.setVisibility(View.VISIBLE);
            emptyTaskListTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException; otherwise the host receives this fragment through its onAttach
        // callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            mListener.onAttach(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the host it was detached from.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onAttach(TasksFragment tasksFragment);
    }
}
