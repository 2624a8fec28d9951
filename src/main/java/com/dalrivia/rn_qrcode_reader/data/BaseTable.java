/*
 * Defines what each table class supplies: its table name, its column names, the Context given at
 * construction, and the shared _id column name.
 */
package com.dalrivia.rn_qrcode_reader.data;

import android.content.Context;
import android.provider.BaseColumns;

/**
 * Base table.
 *
 */
public abstract class BaseTable {
    public static final String COLUMN_ID = BaseColumns._ID;

    protected Context context;

    public BaseTable(Context context) {
        this.context = context;
    }

    public abstract String getTableName();

    public abstract String[] getColumns();
}
