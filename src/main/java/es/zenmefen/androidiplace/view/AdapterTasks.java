/*
 * Shows tasks as RecyclerView rows. Each row has an off button, an on button and two collapsible
 * lists: numbered rules and expressions. Tapping the button for the other state sends that status
 * to the server on a background thread. On success, shown by code -1, the Task and the database
 * are updated and a row refresh is posted to the main thread; any other code posts an error toast
 * chosen by its value. Which lists are open is kept in two adapter-level sets of task ids, not in
 * the holders, so it survives view recycling, and each toggle simply rebinds the row.
 */
package es.zenmefen.androidiplace.view;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.api.ClientHttp;
import es.zenmefen.androidiplace.model.beans.Task;
import es.zenmefen.androidiplace.model.db.DAOIplace;
import es.zenmefen.androidiplace.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterTasks extends RecyclerView.Adapter<AdapterTasks.TasksViewHolder> {


    /**
     * Rows are read from this list, and a task's position is found again with indexOf whenever a
     * refresh is needed.
     */
    private List<Task> tasks;

    /**
     * Ids of tasks whose rules list is open. Keying by id rather than position keeps the state
     * correct when rows move.
     */
    private Set<Integer> expandedRules;
    /**
     * Ids of tasks whose expressions list is open; this works the same way as expandedRules.
     */
    private Set<Integer> expandedExpresions;

    public AdapterTasks(List<Task> tasks){
        this.tasks = tasks;
        expandedRules = new HashSet<>();
        expandedExpresions = new HashSet<>();

    }

    @Override
    public TasksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_task, parent, false);

        return new TasksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TasksViewHolder holder, int pos) {

        Task task = tasks.get(pos);
        holder.bindTask(task);

    }

    @Override
    public int getItemCount() {

        return tasks.size();
    }


    /**
     * All listeners are recreated on each bind and capture the task bound at that moment, so a
     * recycled holder never acts on its previous task.
     */
    public class TasksViewHolder extends RecyclerView.ViewHolder {


        private TextView name_task;
        private Button b_off;
        private Button b_on;

        private LinearLayout c_off;
        private LinearLayout c_on;

        private View item_reglas;
        private ImageView click_rules;
        private ListView list_rules;

        private View item_expresiones;
        private ImageView click_expresiones;
        private ListView list_expresiones;



        public TasksViewHolder(View itemView) {
            super(itemView);

            name_task = (TextView) itemView.findViewById(R.id.itemname);
            b_off = (Button) itemView.findViewById(R.id.button_off);
            b_on = (Button) itemView.findViewById(R.id.button_on);

            c_off = (LinearLayout) itemView.findViewById(R.id.content_off);
            c_on = (LinearLayout) itemView.findViewById(R.id.content_on);

            item_reglas = itemView.findViewById(R.id.item_reglas);
            click_rules = (ImageView)itemView.findViewById(R.id.click_rules);
            list_rules = (ListView)itemView.findViewById(R.id.list_reglas);

            item_expresiones = itemView.findViewById(R.id.item_expresiones);
            click_expresiones = (ImageView)itemView.findViewById(R.id.click_expresiones);
            list_expresiones = (ListView)itemView.findViewById(R.id.list_expresiones);

        }

        public void bindTask(final Task task){


            name_task.setText(task.getNombre());
            // Both buttons first get their plain labels. The state branch below then switches the
            // tappable button to its action label. For an active task, b_on keeps on2 and b_off
            // becomes off2_action.
            b_off.setText(getStringValue(new Float(0),true));
            b_on.setText(getStringValue(new Float(1),true));

            b_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Tap feedback: the pressed button's container fades from 0.2 to full opacity
                    // over 200 ms, and fillAfter keeps the final state.
                    AlphaAnimation alpha = new AlphaAnimation((float) 0.2, 1);
                    alpha.setDuration(200);
                    alpha.setFillAfter(true);
                    c_off.startAnimation(alpha);



                    if ( Util.isNetworkAvailable(itemView.getContext())){

                        // The HTTP call must not run on the main thread, where Android throws
                        // NetworkOnMainThreadException, so it runs on a new thread.
                        Thread thread = new Thread() {
                            public void run() {

                                String fastestServerUrl = Api.fasttestServerUrl();
                                String valorEnviar = "" + task.getIdTarea();

                                // setStatus returns -1 on success; codes 0 to 4 are turned into
                                // messages by manageError.
                                Integer response = ClientHttp.setStatus(fastestServerUrl, valorEnviar, "0");


                                if (response == -1) {
                                    task.setActived(false);

                                    // notifyItemChanged must run on the main thread, so it is
                                    // posted to the main looper. indexOf is evaluated when the
                                    // post runs, so it finds the task even if its position has
                                    // changed.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {

                                            notifyItemChanged(tasks.indexOf(task));
                                        }
                                    });

                                    // The database update runs on the worker thread right after
                                    // the refresh is posted, with the status stored as the string
                                    // "0" for the logged-in server.
                                    DAOIplace.updateStatusTask(""+task.getIdTarea(), "" + 0, Api.loggedServerUUID());


                                } else {
                                        manageError(response);
                                }
                            }
                        };
                        thread.start();
                    }
                    else {
                        Util.toast(itemView.getContext(),R.string.no_internet);
                    }


                }
            });

            b_on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlphaAnimation alpha = new AlphaAnimation((float) 0.2, 1);
                    alpha.setDuration(200);
                    alpha.setFillAfter(true);
                    c_on.startAnimation(alpha);

                    // Same flow as the off button, with the offline case returning early and the
                    // status sent as "1".
                    if (!Util.isNetworkAvailable(itemView.getContext())) {
                        Util.toast(itemView.getContext(), R.string.no_internet);
                        return;
                    }

                    Thread thread = new Thread() {
                        public void run() {

                            String fastestServerUrl = Api.fasttestServerUrl();
                            String valorEnviar = ""+task.getIdTarea();

                            Integer response = ClientHttp.setStatus(fastestServerUrl, valorEnviar, "1");

                            if (response == -1) {

                                task.setActived(true);

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {

                                        notifyItemChanged(tasks.indexOf(task));
                                    }
                                });

                                DAOIplace.updateStatusTask(""+task.getIdTarea(),  "" + 1, Api.loggedServerUUID());
                            } else {
                                manageError(response);
                            }
                        }
                    };
                    thread.start();

                }
            });


            // The button for the current state is highlighted and made not clickable, so the same
            // status cannot be sent twice; only the opposite button responds.
            if (task.isActived()){

                b_off.setText(getStringValue(new Float(0),false));
                b_off.setClickable(true);
                b_on.setClickable(false);
                b_on.setBackgroundResource(R.color.colorPrimary);
                b_on.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.colorWhite));

                b_off.setBackgroundResource(R.color.colorTranslucid);
                b_off.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.colorPrimary));



            }
            else {

                b_on.setText(getStringValue(new Float(1),false));
                b_off.setClickable(false);
                b_on.setClickable(true);
                b_off.setBackgroundResource(R.color.colorPrimary);
                b_off.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.colorWhite));

                b_on.setBackgroundResource(R.color.colorTranslucid);
                b_on.setTextColor(ContextCompat.getColor(itemView.getContext(),R.color.colorPrimary));

            }


            List<String> listRules = task.getRules();
            List<String> enum_listRules = new ArrayList<>();

            // Rules are numbered from 1, so ["a", "b"] is shown as "1. a" and "2. b".
            for (int i = 0; i < listRules.size(); i++ ){
                enum_listRules.add((i+1)+ ". "+ listRules.get(i));

            }

            // A new adapter is built on every bind; each string is placed in the TextView with id
            // name inside item_list_task_detail.
            ArrayAdapter<String> adapterRules =
                        new ArrayAdapter<>(itemView.getContext(), R.layout.item_list_task_detail, R.id.name, enum_listRules);

            list_rules.setAdapter(adapterRules);




            // Expressions are shown without numbering, using the task's own list as the adapter's
            // data.
            List<String> listExpresiones = task.getExpresiones();


            ArrayAdapter<String> adapterExpresions=
                    new ArrayAdapter<>(itemView.getContext(), R.layout.item_list_task_detail, R.id.name, listExpresiones);


            list_expresiones.setAdapter(adapterExpresions);



            // An open list shows ic_expand and is VISIBLE. A closed one shows ic_collapse and is
            // GONE, so it takes no space.
            if (expandedRules.contains(task.getIdTarea())){
                click_rules.setImageResource(R.drawable.ic_expand);
                list_rules.setVisibility(View.VISIBLE);
            }
            else {
                click_rules.setImageResource(R.drawable.ic_collapse);
                list_rules.setVisibility(View.GONE);
            }

            item_reglas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap adds or removes the id, and rebinding the row applies the new
                    // visibility and icon.
                    if (!expandedRules.contains(task.getIdTarea())) {
                        expandedRules.add(task.getIdTarea());
                    } else {
                        expandedRules.remove(task.getIdTarea());

                    }

                    notifyItemChanged(tasks.indexOf(task));

                }
            });

            if (expandedExpresions.contains(task.getIdTarea())){
                click_expresiones.setImageResource(R.drawable.ic_expand);
                list_expresiones.setVisibility(View.VISIBLE);
            }
            else {
                click_expresiones.setImageResource(R.drawable.ic_collapse);
                list_expresiones.setVisibility(View.GONE);
            }

            item_expresiones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!expandedExpresions.contains(task.getIdTarea())) {
                        expandedExpresions.add(task.getIdTarea());
                    } else {
                        expandedExpresions.remove(task.getIdTarea());

                    }

                    notifyItemChanged(tasks.indexOf(task));

                }
            });

        }

        /**
         * Genera el estring que debe mostrar segun el estado True o False
         */
        public String getStringValue(Float status,boolean btn){


            String valor;
            // Only exactly 1 and 0 are recognised; btn true gives the plain label and false the
            // action label. For example, (1, false) gives on2_action, and any other status gives
            // "---".
            if ( status.floatValue() == 1.0F){
                if (btn){
                    valor = itemView.getContext().getResources().getString(R.string.on2);

                }
                else {
                    valor = itemView.getContext().getResources().getString(R.string.on2_action);

                }
                return valor;
            }

            if ( status.floatValue() == 0.0F){
                if (btn){
                    valor = itemView.getContext().getResources().getString(R.string.off2);

                }
                else {
                    valor = itemView.getContext().getResources().getString(R.string.off2_action);

                }

                return valor;
            }

            return "---";
        }

        /**
         * Called from the worker thread, so the toast is posted to the main looper. Code 0 shows
         * error1, 1 shows error2, and so on up to 4, which shows error5. Any other code shows
         * nothing.
         */
        public void manageError(final Integer code){

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                public void run() {

                    if (code == 0) {

                        Util.toast(itemView.getContext(), R.string.error1);
                    }

                    if (code == 1) {
                        Util.toast(itemView.getContext(), R.string.error2);
                    }
                    if (code == 2) {
                        Util.toast(itemView.getContext(), R.string.error3);
                    }
                    if (code == 3) {
                        Util.toast(itemView.getContext(), R.string.error4);
                    }
                    if (code == 4) {
                        Util.toast(itemView.getContext(), R.string.error5);
                    }
                }
            });


        }


    }

}
