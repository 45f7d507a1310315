package com.daltetra.dip.datalayer;

public interface Row {
    /** The cell of this row in the column, or null. */
    String get(Column column);
}
