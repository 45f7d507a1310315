package com.daltetra.dip.coremodel;

public class SchemaColumn {
    public enum Type {
        STRING,
        DOUBLE;

        public boolean isFloatingPoint() {
            return this == DOUBLE;
        }
    }

    private final String name;
    private final Type type;

    public SchemaColumn(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
