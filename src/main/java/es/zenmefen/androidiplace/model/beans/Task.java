/*
 * Holds one scheduled task: an id, a name, whether it is active, and two lists of strings.
 */
package es.zenmefen.androidiplace.model.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean de tarea programada
 */
public class Task {
    private int idTarea;
    private String nombre;
    private boolean actived;
    /**
     * Both lists start empty, so the getters never return null unless a setter stored null.
     */
    private List<String> rules = new ArrayList<>();
    private List<String> expresiones = new ArrayList<>();

    public Task(int idTarea, String nombre, boolean actived) {
        this.idTarea = idTarea;
        this.nombre = nombre;
        this.actived = actived;
    }

    public int getIdTarea() {
        return idTarea;
    }

    public String getNombre() {
        return nombre;
    }

    public boolean isActived() {
        return actived;
    }

    public void setActived(boolean actived) {
        this.actived = actived;
    }

    public List<String> getRules() {
        return rules;
    }

    /**
     * Stores the given list itself in place of the current one; it is not copied.
     */
    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    public List<String> getExpresiones() {
        return expresiones;
    }

    public void setExpresiones(List<String> expresiones) {
        this.expresiones = expresiones;
    }
}
