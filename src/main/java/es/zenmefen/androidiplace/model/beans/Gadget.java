/*
 * Holds one gadget of a zone: its type, section, element list, rule ids, icons and display flags,
 * filled in through setters after construction. isAnyElementErroneous and
 * getLastStatusChangeFirstErroneousElement treat an element with status 0 as the one to report.
 * trasformacion flattens gadgets of types 23, 24 and 9: it keeps each source gadget and adds,
 * after it, one single-element gadget with a derived type id for each chosen element index.
 * getValueFormatted formats the first element's value using decimalsFormat as a DecimalFormat
 * pattern.
 */
package es.zenmefen.androidiplace.model.beans;

import android.graphics.Bitmap;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean de gadget principal (el de cada zona)
 */
public class Gadget {
    private Integer idGadget;
    private String name;
    private TypeGadgets type;
    private Boolean confirm;
    private String seccion_name;
    private List<Element> elements;
    private List<Integer> rules;
    private String literal;
    private Bitmap activeIcon;
    private Bitmap deactiveIcon;
    private Boolean wait;
    private Boolean fav;
    /**
     * A DecimalFormat pattern. When it is null or empty, getValueFormatted falls back to "#.##".
     */
    private String decimalsFormat;

    public Gadget(Integer idGadget, String name, TypeGadgets type, String seccion_name) {
        this.idGadget = idGadget;
        this.name = name;
        this.type = type;
        this.seccion_name = seccion_name;
    }


    public Integer getIdGadget() {
        return idGadget;
    }

    public void setIdGadget(Integer idGadget) {
        this.idGadget = idGadget;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeGadgets getType() {
        return type;
    }

    public void setType(TypeGadgets type) {
        this.type = type;
    }

    public Boolean getConfirm() {
        return confirm;
    }

    public void setConfirm(Boolean confirm) {
        this.confirm = confirm;
    }

    public String getSeccion_name() {
        return seccion_name;
    }

    public void setSeccion_name(String seccion_name) {
        this.seccion_name = seccion_name;
    }

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    public List<Integer> getRules() {
        return rules;
    }

    public void setRules(List<Integer> rules) {
        this.rules = rules;
    }

    public String getLiteral() {
        return literal;
    }

    public void setLiteral(String literal) {
        this.literal = literal;
    }

    public Bitmap getActiveIcon() {
        return activeIcon;
    }

    public void setActiveIcon(Bitmap activeIcon) {
        this.activeIcon = activeIcon;
    }

    public Bitmap getDeactiveIcon() {
        return deactiveIcon;
    }

    public void setDeactiveIcon(Bitmap deactiveIcon) {
        this.deactiveIcon = deactiveIcon;
    }

    public Boolean getWait() {
        return wait;
    }

    public void setWait(Boolean wait) {
        this.wait = wait;
    }

    @Override
    public String toString() {
        return "Gadget{" +
                "idGadget=" + idGadget +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", confirm=" + confirm +
                ", seccion_name='" + seccion_name + '\'' +
                ", elements=" + elements +
                ", rules=" + rules +
                ", literal='" + literal + '\'' +
                ", activeIcon=" + activeIcon +
                ", deactiveIcon=" + deactiveIcon +
                ", wait=" + wait +
                ", fav=" + fav +
                '}';
    }

    public Boolean getFav() {
        return fav;
    }

    public void setFav(Boolean fav) {
        this.fav = fav;
    }


    /**
     * Comprueba si algun elemento de la lista esta en fallo
     *
     * @param gadget Gadget que se pasa por parametro
     */
    public static boolean isAnyElementErroneous(Gadget gadget) {
        // Returns true at the first element with status 0. An empty list gives false, and a null
        // list throws.
        boolean result = false;
        for (Element element : gadget.getElements())
            if (element.getStatus() == 0)
                return true;
        return result;
    }

    /**
     * Descompone los gadgets de tipo 23, 24 y 9 en un gadget por cada elemento relevante
     */
    public static ArrayList<Gadget> trasformacion(ArrayList<Gadget> gadgetList) {

        ArrayList<Gadget> gadgetsDescomposed = new ArrayList<>();
        // The output keeps input order, and each derived gadget comes right after its source
        // gadget.
        for (int x = 0; x < gadgetList.size(); x++) {
            Gadget gadget = gadgetList.get(x);
            if (gadget.getType().getId() == 23 || gadget.getType().getId() == 24 || gadget.getType().getId() == 9) {

                if (gadget.getType().getId() == 9) {
                    // Type 9 elements are reordered to the old indexes 3, 0, 1, 2, 4, and 5 if
                    // there are six. For example, [a,b,c,d,e] becomes [d,a,b,c,e]. At least five
                    // elements are needed or get() throws, and the reordered list is written back
                    // into the input gadget.
                    List<Element> elements = gadget.getElements();
                    List<Element> elementsAux = new ArrayList<>();
                    elementsAux.add(elements.get(3));
                    elementsAux.add(elements.get(0));
                    elementsAux.add(elements.get(1));
                    elementsAux.add(elements.get(2));
                    elementsAux.add(elements.get(4));

                    if (elements.size() == 6) {
                        elementsAux.add(elements.get(5));
                    }

                    gadget.setElements(elementsAux);
                }

                // The source gadget is added whole, with all its elements, so element 0 appears
                // only here.
                gadgetsDescomposed.add(gadget);
                Integer idGadget = gadget.getIdGadget();
                String nameGadget = gadget.getName();
                String seccionName = gadget.getSeccion_name();
                List<Element> elements = gadget.getElements();
                for (int i = 1; i < elements.size(); ++i) {
                    // The derived type id is the source type's digits, then "00", then i+1. For
                    // example, type 23 with i=1 gives "23002", so 23002, and type 9 with i=4 gives
                    // 9005.
                    Integer typeGadgetNew = Integer.parseInt(String.valueOf(gadget.getType().getId()) + "00" + (i + 1));
                    // The chosen indexes are 1 to 5 for type 23, 1 and 2 for type 24, and 1, 2 and
                    // 4 for type 9. After the reorder, type 9's indexes 1, 2 and 4 hold the
                    // original elements 0, 1 and 4.
                    if ((gadget.getType().getId() == 23 && (i == 1 || i == 2 || i == 3 || i == 4 || i == 5)) ||
                            (gadget.getType().getId() == 24 && (i == 1 || i == 2)) ||
                            (gadget.getType().getId() == 9 && (i == 1 || i == 2 || i == 4))) {

                        TypeGadgets typeGadgets = new TypeGadgets(typeGadgetNew);
                        // The derived gadget copies only id, name and section. Confirm, literal,
                        // icons, fav, wait and decimalsFormat stay null.
                        Gadget gadgetDescomposed = new Gadget(idGadget, nameGadget, typeGadgets, seccionName);

                        List<Element> listElementTmp = new ArrayList<>();
                        listElementTmp.add(elements.get(i));
                        gadgetDescomposed.setElements(listElementTmp);

                        gadgetsDescomposed.add(gadgetDescomposed);
                    }

                }
            } else {
                gadgetsDescomposed.add(gadget);
            }
        }
        return gadgetsDescomposed;

    }

    /**
     * Returns the lastStatusChange of the first element with status 0, or "" when none has that
     * status.
     */
    public String getLastStatusChangeFirstErroneousElement() {
        for (Element element : getElements())
            if (element.getStatus() == 0)
                return element.getLastStatusChange();

        return "";
    }

    public String getDecimalsFormat() {
        return decimalsFormat;
    }

    public void setDecimalsFormat(String decimalsFormat) {
        this.decimalsFormat = decimalsFormat;
    }

    public String getValueFormatted() {
        String value = "";
        // With the default "#.##", 3.14159 formats as "3.14" and 2.0 as "2".
        DecimalFormat decimalFormat = new DecimalFormat((decimalsFormat != null && !decimalsFormat.isEmpty()) ? decimalsFormat : "#.##");

        // Returns "" when there is no first element or it has no value. Otherwise the value string
        // is parsed with Float.valueOf, which throws on text that is not numeric.
        if (elements != null && !elements.isEmpty() && elements.get(0) != null && elements.get(0).getVal() != null) {
            int idType = type.getId();
            if (idType != 1 && idType != 46)
                value = decimalFormat.format(Float.valueOf(elements.get(0).getVal()));
            else
                value = decimalFormat.format(Float.valueOf(elements.get(0).getVal()));
        }

        return value;
    }
}
