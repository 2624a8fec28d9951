package com.dalrivia.rn_qrcode_reader.data;

/**
 * A selection and its arguments, built from a URI's query parameters.
 *
 */
public class QueryArgs {
    private String selection;
    private String[] selectionArgs;

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }
}
