package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;

import java.util.HashMap;
import java.util.Map;

public class MemRow implements Row {
    private final Map<Column, String> cells = new HashMap<>();

    @Override
    public String get(Column column) {
        return cells.get(column);
    }

    public void put(Column column, String value) {
        cells.put(column, value);
    }
}
