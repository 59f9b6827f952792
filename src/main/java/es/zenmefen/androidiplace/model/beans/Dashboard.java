/*
 * Holds one dashboard card: two int values, an id, a fraction text, three message lines and a list
 * of gadgets. Every field except widget and id has a setter, so a card can be updated in place.
 */
package es.zenmefen.androidiplace.model.beans;

import java.util.ArrayList;

/**
 * Bean de tarjeta del dashboard
 */
public class Dashboard {
    /**
     * Set only by the constructor, like id; no setter changes it.
     */
    private int widget;
    private int drawable;
    private String id;
    /**
     * Kept as text; nothing here parses it.
     */
    private String fraction;
    private String message1;
    private String message2;
    private String message3;
    /**
     * The list is stored as given, not copied, so changes the caller makes to it show in the card.
     */
    private ArrayList<Gadget> gadgets;

    public Dashboard(int widget, int drawable, String id, String fraction, String message1, String message2, String message3, ArrayList<Gadget> gadgets) {
        this.widget = widget;
        this.drawable = drawable;
        this.id = id;
        this.fraction = fraction;
        this.message1 = message1;
        this.message2 = message2;
        this.message3 = message3;
        this.gadgets = gadgets;
    }

    public int getWidget() {
        return widget;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getId() {
        return id;
    }

    public String getFraction() {
        return fraction;
    }

    public void setFraction(String fraction) {
        this.fraction = fraction;
    }

    public String getMessage1() {
        return message1;
    }

    public void setMessage1(String message1) {
        this.message1 = message1;
    }

    public String getMessage2() {
        return message2;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public String getMessage3() {
        return message3;
    }

    public void setMessage3(String message3) {
        this.message3 = message3;
    }

    /**
     * Returns the stored list itself, so editing it edits the card.
     */
    public ArrayList<Gadget> getGadgets() {
        return gadgets;
    }

    public void setGadgets(ArrayList<Gadget> gadgets) {
        this.gadgets = gadgets;
    }
}
