package es.zenmefen.androidiplace.interfaces;

public interface OnItemClickListener {
    /**
     * Evento cuando se pulsa sobre un elemento de la lista
     *
     * @param data Metadata que contiene el elemento
     */
    void onItemClick(String data);
}
