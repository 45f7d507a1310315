package com.daltetra.dip.datalayer.memimpl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Rows of string cells by column, the columns in order of first appearance. */
public class MemTable {
    public final List<MemColumn> columnsList = new ArrayList<>();
    public final List<MemRow> rows = new ArrayList<>();

    public List<MemColumn> columns() {
        return columnsList;
    }

    public MemColumn getOrCreateColumn(String name) {
        for (MemColumn c : columnsList) {
            if (c.getName().equals(name)) return c;
        }
        MemColumn c = new MemColumn(name);
        columnsList.add(c);
        return c;
    }

    /** Primitives are stored as their string, JSON null as null, objects and arrays as JSON. */
    public void addRowFromJsonObject(JsonObject obj) {
        MemRow row = new MemRow();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            JsonElement v = e.getValue();
            String cell = v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
            row.put(getOrCreateColumn(e.getKey()), cell);
        }
        rows.add(row);
    }

    public void addDumbRowsIfEmpty() {
        if (rows.isEmpty()) rows.add(new MemRow());
    }
}
