/*
 * Maps each dataset column to the matching column name of a target table, built once in the
 * constructor. Dataset names have quote characters stripped and are compared, with or without
 * case, against the table's columns; getTargetColumn strips quotes the same way before its lookup.
 */
package com.zenvadex.loader.dbClient;

import com.zenvadex.loader.dataset.Dataset;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ColumnHandler {
    /**
     * Keys keep the dataset's own case, so with case ignored "Name" maps to NAME, yet
     * getTargetColumn("name") returns null.
     */
    private final Map<String, String> mapping = new TreeMap<>();

    public ColumnHandler(Dataset dataset, DBClient target, TableName tableName)
            throws SQLException {
        this(dataset, target, tableName, true);
    }

    public ColumnHandler(Dataset dataset, DBClient target, TableName tableName,
            boolean ignoreColumnCase)
            throws SQLException {

        Set<String> targetCol = target.getColumnNames(tableName);
        if (targetCol.isEmpty()) {
            throw new SQLException("Failed to find the column of target table : " + tableName);
        }
        Iterator<String> colIter = dataset.getColumnNames();
        String validName;
        while (colIter.hasNext()) {
            validName = modifyColumnName(colIter.next());
            // The first match wins; dataset columns with no match get no entry.
            for (String t : targetCol) {
                int cmp;
                if (ignoreColumnCase) {
                    cmp = validName.compareToIgnoreCase(t);
                } else {
                    cmp = validName.compareTo(t);
                }
                if (cmp == 0) {
                    mapping.put(validName, t);
                    break;
                }
            }
        }
    }

    /**
     * Removes every single and double quote anywhere in the name.
     */
    public static String modifyColumnName(String col) {
        return col.replaceAll("'", "").replaceAll("\"", "");
    }

    public String getTargetColumn(String col) {
        return mapping.get(modifyColumnName(col));
    }
}
