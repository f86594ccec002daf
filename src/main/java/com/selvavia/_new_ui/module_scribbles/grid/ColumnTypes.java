/*
 * Maps grid column types between one-letter codes ("S", "I", "F", "D", "T"), display names and
 * enum constants. Unknown input falls back to text.
 */
package main.java.com.selvavia._new_ui.module_scribbles.grid;

public enum ColumnTypes {
    TYPE_TEXT(1),
    TYPE_INTEGER(2),
    TYPE_FLOAT(3),
    TYPE_DATE(4),
    TYPE_TIME(5);
    final int columnType;

    ColumnTypes(int type) {
        columnType = type;
    }

    public int getType() {
        return columnType;
    }

    /**
     * Any unrecognised code, as well as "S", yields TYPE_TEXT; a null argument throws
     * NullPointerException because the switch on a String dereferences it.
     */
    public static ColumnTypes getBy(String type) {
        switch (type) {
            case "I":
                return TYPE_INTEGER;
            case "F":
                return TYPE_FLOAT;
            case "D":
                return TYPE_DATE;
            case "T":
                return TYPE_TIME;
            case "S":
            default:
                return TYPE_TEXT;
        }
    }

    public static String getTypeDesc(String s) {
        switch (s) {
            case "I":
                return "Integer";
            case "F":
                return "Float";
            case "D":
                return "Date";
            case "T":
                return "Time";
            case "S":
            default:
                return "Text";
        }
    }

    /**
     * This is the inverse of getTypeDesc, so getDescType(getTypeDesc("F")) returns "F".
     */
    public static String getDescType(String s) {
        switch (s) {
            case "Text":
                return "S";
            case "Integer":
                return "I";
            case "Float":
                return "F";
            case "Date":
                return "D";
            case "Time":
                return "T";
            default:
                return "S";
        }
    }

    /**
     * Each name's index plus one equals the matching constant's getType value: "Float" is at index
     * 2 and TYPE_FLOAT has 3.
     */
    public static String[] getTypeArray() {
        return new String[]{"Text", "Integer", "Float", "Date", "Time"};
    }
}
