/*
 * Maps a numeric gadget type id to a drawable and a string resource for display, and holds a
 * separately set text name used for sorting. The constructor alone picks the resource pair from
 * the id through one switch. Setters can later replace the image, name resource or id without
 * running that lookup again. The static types list holds ids offered as categories, and every id
 * in it has its own case in the switch. Sorting with compareTo needs setName_real to have been
 * called on each instance first.
 */
package es.zenmefen.androidiplace.model.beans;

import es.zenmefen.androidiplace.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypeGadgets implements Comparable<TypeGadgets> {

    /**
     * Category ids in a fixed order that is not numeric. 10000, 10001 and 10002 map to the all,
     * cameras and task entries rather than to a type_N string. The list is public, static and
     * mutable, so a change made through it is seen by every caller.
     */
    public static List<Integer> types = new ArrayList<>(
            Arrays.asList(10000, 10001,10002, 1, 8, 3, 7, 9, 11, 12,16,23, 24, 4,5,6, 10,14,21,22,25,45, 47, 46));


    /**
     * Text used for ordering. The constructor does not fill it, so it stays null until
     * setName_real is called.
     */
    private String name_real;
    private Integer id;
    /**
     * Both are resource ids from R, not text or pixels: image is a drawable id and name is a
     * string id, to be resolved through a Context.
     */
    private int image;
    private int name;


    public TypeGadgets(Integer id) {
        this.id = id;
        // The boxed id is unboxed here, so a null id throws NullPointerException after id is
        // stored but before image and name are set. An id with no case, such as 2, falls to
        // default and gets the error icon and the type_des string.
        switch (id) {
            case 1:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_1;
                break;
            case 3:
                this.image = R.drawable.ic_window;
                this.name = R.string.type_3;
                break;
            case 4:
                this.image = R.drawable.ic_ligth;
                this.name = R.string.type_4;
                break;
            case 5:
                this.image = R.drawable.ic_store;
                this.name = R.string.type_5;
                break;
            case 6:
                this.image = R.drawable.ic_heat;
                this.name = R.string.type_6;
                break;
            case 7:
                this.image = R.drawable.ic_mov;
                this.name = R.string.type_7;
                break;
            case 8:
                this.image = R.drawable.ic_temp;
                this.name = R.string.type_8;
                break;
            case 9:
                this.image = R.drawable.ic_count;
                this.name = R.string.type_9;
                break;
            case 10:
                this.image = R.drawable.ic_plug;
                this.name = R.string.type_10;
                break;
            case 11:
                this.image = R.drawable.ic_nas;
                this.name = R.string.type_11;
                break;
            case 12:
                this.image = R.drawable.ic_cam;
                this.name = R.string.type_12;
                break;
            case 47:
                this.image = R.drawable.ic_store;
                this.name = R.string.type_47;
                break;
            case 48:
                this.image = R.drawable.ic_state;
                this.name = R.string.type_48;
                break;
            case 14:
                this.image = R.drawable.ic_door;
                this.name = R.string.type_14;
                break;
            case 16:
                this.image = R.drawable.ic_suply;
                this.name = R.string.type_16;
                break;
            case 25:
                this.image = R.drawable.ic_general;
                this.name = R.string.type_25;
                break;
            // Ids 9002 to 9006 share the sensor icon and differ only in their string. The 23xxx
            // and 24xxx ids below likewise reuse the temperature, heat and sensor icons.
            case 9002:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_9002;
                break;
            case 9003:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_9003;
                break;
            case 9004:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_9004;
                break;
            case 9005:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_9005;
                break;
            case 9006:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_9006;
                break;
            case 10000:
                this.image = R.drawable.ic_all;
                this.name = R.string.item_all;
                break;

            case 10001:
                this.image = R.drawable.ic_streaming;
                this.name = R.string.item_cameras;
                break;

            case 10002:
                this.image = R.drawable.ic_task;
                this.name = R.string.item_task;
                break;
            case 23:
                this.image = R.drawable.ic_circuito;
                this.name = R.string.type_23;
                break;
            case 24:
                this.image = R.drawable.ic_clima;
                this.name = R.string.type_24;
                break;
            case 23002:
                this.image = R.drawable.ic_temp;
                this.name = R.string.type_23002;
                break;
            case 23003:
                this.image = R.drawable.ic_temp;
                this.name = R.string.type_23003;
                break;
            case 23004:
                this.image = R.drawable.ic_heat;
                this.name = R.string.type_23004;
                break;
            case 23005:
                this.image = R.drawable.ic_sensor;
                this.name = R.string.type_23005;
                break;
            case 23006:
                this.image = R.drawable.ic_temp;
                this.name = R.string.type_23006;
                break;
            case 24002:
                this.image = R.drawable.ic_temp;
                this.name = R.string.type_24002;
                break;
            case 24003:
                this.image = R.drawable.ic_heat;
                this.name = R.string.type_24003;
                break;

            // 45 reuses the icon of the all entry 10000, and 5 and 47 share the store icon, so the
            // image alone does not identify a type.
            case 45:
                this.image = R.drawable.ic_all;
                this.name = R.string.type_45;
                break;

            case 46:
                this.image = R.drawable.ic_variator;
                this.name = R.string.type_46;
                break;
            case 21:
                this.image = R.drawable.ic_air;
                this.name = R.string.type_21;
                break;
            case 22:
                this.image = R.drawable.ic_water;
                this.name = R.string.type_22;
                break;
            case 49:
                this.image = R.drawable.ic_label_outline_white_48dp;
                this.name = R.string.type_49;
                break;
            case 36:
                this.image = R.drawable.ic_fire;
                this.name = R.string.type_36;
                break;

            default:
                this.image = R.drawable.ic_error;
                this.name = R.string.type_des;
        }
    }

    public String getName_real() {
        return name_real;
    }


    public void setName_real(String name_real) {
        this.name_real = name_real;
    }

    @Override
    public int compareTo(TypeGadgets o) {
        // Orders by name_real with String.compareTo, which is case-sensitive and compares char
        // values, so "Zone" sorts before "air". Both this and o must have name_real set, or a
        // NullPointerException is thrown. Equal names return 0 even when the ids differ.
        return this.name_real.compareTo(o.getName_real());
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }


    @Override
    public String toString() {
        // Prints the name resource id as a number, not the resolved text, followed by the id.
        return "TypeGadgets{" +
                "name='" + name + '\'' +
                ", id=" + id +
                '}';
    }

    public int getName() {
        return name;
    }

    public void setName(int name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
