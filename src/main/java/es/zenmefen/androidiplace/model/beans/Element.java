/*
 * Holds one element of a gadget: an id, a text value, a status and the time of its last status
 * change. It is built directly or read from the current row of a SQLite cursor.
 */
package es.zenmefen.androidiplace.model.beans;

import android.database.Cursor;

/**
 * Bean de elemento de un gadget
 */
public class Element {
    private String id;
    private String val;
    /**
     * Boxed so a directly built element may hold null; from a cursor it is never null, because
     * getInt gives a primitive int.
     */
    private Integer status;
    private String lastStatusChange;

    public Element(String id, String val, Integer status, String lastStatusChange) {
        this.id = id;
        this.val = val;
        this.status = status;
        this.lastStatusChange = lastStatusChange;
    }

    /**
     * Crea el elemento de la fila actual (idElement, value, status, lastStatusChange)
     */
    public static Element getElementFromSQLite(Cursor cursor) {
        // Reads columns by position, so the query's first four columns must come in this order and
        // the cursor must already be on a row.
        return new Element(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3));
    }

    public String getId() {
        return id;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getLastStatusChange() {
        return lastStatusChange;
    }

    public void setLastStatusChange(String lastStatusChange) {
        this.lastStatusChange = lastStatusChange;
    }

    @Override
    public String toString() {
        return "Element{" +
                "id='" + id + '\'' +
                ", val='" + val + '\'' +
                ", status=" + status +
                ", lastStatusChange='" + lastStatusChange + '\'' +
                '}';
    }
}
