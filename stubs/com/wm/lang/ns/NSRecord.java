/* Stand-in for the host integration server's API (no registry serves it): the fields of a signature's side. */
package com.wm.lang.ns;

public class NSRecord {
    private final NSField[] fields;

    public NSRecord(String... fieldNames) {
        fields = new NSField[fieldNames.length];
        for (int idx = 0; idx < fieldNames.length; idx++) {
            fields[idx] = new NSField(fieldNames[idx]);
        }
    }

    public NSField[] getFields() {
        return fields;
    }
}
