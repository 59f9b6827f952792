/*
 * Unchangeable data of one section of a place: its id, name, icon bitmap and parent id, all set by
 * the constructor.
 */
package es.zenmefen.androidiplace.model.beans;

import android.graphics.Bitmap;

/**
 * Bean de seccion (zona) del place
 */
public class Section {
    private Integer idSection;
    private String name;
    private Bitmap icon;
    /**
     * Boxed, so a section without a parent can hold null here.
     */
    private Integer parent;

    public Section(Integer idSection, String name, Bitmap icon, Integer parent) {
        this.idSection = idSection;
        this.name = name;
        this.icon = icon;
        this.parent = parent;
    }

    public Integer getIdSection() {
        return idSection;
    }

    public String getName() {
        return name;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Integer getParent() {
        return parent;
    }
}
