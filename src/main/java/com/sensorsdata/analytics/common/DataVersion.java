/*
 * Maps data version names and numbers to enum constants, falling back to UNKNOWN for anything
 * unrecognised.
 */
package com.sensorsdata.analytics.common;

public enum DataVersion {

    UNKNOWN(-1),

    VERSION1(1),

    VERSION2(2);

    private int index;

    DataVersion(int index) {
        this.index = index;
    }

    private static DataVersion[] indexArray;

    static {
        // Sized 3 so indexes 1 and 2 map directly; slot 0 holds UNKNOWN because -1 cannot be an
        // array index.
        indexArray = new DataVersion[3];
        for (DataVersion version : DataVersion.values()) {
            if (version.index == -1) {
                indexArray[0] = version;
            } else {
                indexArray[version.index] = version;
            }
        }
    }

    public static DataVersion fromString(String s) {
        try {
            // The lookup ignores case, so "version2" becomes VERSION2; a null s or an unmatched
            // name throws, and the catch returns UNKNOWN.
            return DataVersion.valueOf(s.toUpperCase());
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public static DataVersion fromInt(int i) {
        if (i < 1 || i > 2) return UNKNOWN;
        else return indexArray[i];
    }

    public int getIndex() {
        return index;
    }
}
