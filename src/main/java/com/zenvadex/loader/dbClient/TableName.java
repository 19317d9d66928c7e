/*
 * Splits an optional schema prefix off a table name at its last dot, and toString rebuilds the
 * same dotted text.
 */
package com.zenvadex.loader.dbClient;

import java.util.Optional;

/**
 * A target table name, given as "tablename" or "dbname.tablename".
 */
public class TableName {

    private final String schema;
    private final String name;

    public TableName(String fullName) {
        // For "a.b.c" the schema is "a.b" and the name "c"; with no dot, dot is -1, so
        // substring(0) makes the whole text the name.
        int dot = fullName.lastIndexOf('.');
        this.schema = dot < 0 ? null : fullName.substring(0, dot);
        this.name = fullName.substring(dot + 1);
    }

    public String getName() {
        return name;
    }

    public Optional<String> getSchema() {
        return Optional.ofNullable(schema);
    }

    @Override
    public String toString() {
        return schema == null ? name : schema + "." + name;
    }
}
