package es.zenmefen.androidiplace.util;

/**
 * Version con partes numericas separadas por puntos ("1.12.0" > "1.11.0", "1.11" == "1.11.0").
 * compareTo devuelve 1 si esta es mas nueva, 0 si son iguales y -1 si es mas antigua.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

    private final String[] parts;

    public ComparableVersion(String version) {
        this.parts = version.trim().split("\\.");
    }

    @Override
    public int compareTo(ComparableVersion other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            long a = i < parts.length ? number(parts[i]) : 0;
            long b = i < other.parts.length ? number(other.parts[i]) : 0;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Valor numerico de los digitos iniciales de una parte ("3-beta" vale 3, sin digitos vale 0)
     */
    private static long number(String part) {
        String digits = part.trim().replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
