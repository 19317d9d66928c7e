/*
 * Static SQL helpers for the clients: Druid rewrites queries for counts, limits and added
 * conditions in the dialect named by DBType, and whitespace is then flattened. It also caches
 * java.sql.Types names, matches column references and closes resources without throwing.
 */
package com.zenvadex.loader.dbClient;

import com.alibaba.druid.sql.PagerUtils;
import com.alibaba.druid.sql.SQLUtils;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class SqlUtils {

    private static final Map<Integer, String> SQL_TYPES = new HashMap<>();

    /**
     * Fills the map from the public constants of java.sql.Types on first call, code to name, under
     * a lock on the map; later calls return the same shared map.
     */
    public static Map<Integer, String> getTypes() {
        synchronized (SQL_TYPES) {
            if (SQL_TYPES.isEmpty()) {
                try {
                    for (Field f : Types.class.getFields()) {
                        SQL_TYPES.put(f.getInt(null), f.getName());
                    }
                } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            return SQL_TYPES;
        }
    }

    private static String removeEscapeChar(String str) {
        // Tabs and newlines become spaces, then one pass halves double spaces: four spaces become
        // two and three become two, not one.
        return str.replaceAll("\t", " ").replaceAll("\n", " ").replaceAll("  ", " ");
    }

    public static boolean parseCondition(String columnName, String columnLabel, String condition) {
        // Quotes are stripped first; the name is compared ignoring case, the label with case.
        // Example: t."Price" becomes t.Price, whose last dotted part matches column PRICE.
        final String validCondition = ColumnHandler.modifyColumnName(condition);
        if (columnName.compareToIgnoreCase(validCondition) == 0
                || columnLabel.compareTo(validCondition) == 0) {
            return true;
        }
        final String[] args = validCondition.split("\\.");
        if (args.length > 1) {
            if (args[args.length - 1].compareToIgnoreCase(columnName) == 0) {
                return true;
            }
        }
        return false;
    }

    public static String count(String sql, DBType type) {
        return removeEscapeChar(PagerUtils.count(sql, type.getDescription()));
    }

    public static String limit(String sql, DBType type, int offset, int count) {
        return removeEscapeChar(PagerUtils.limit(sql, type.getDescription(), offset, count));
    }

    public static String addCondition(String sql, String condition, DBType dbType) {
        return removeEscapeChar(SQLUtils.addCondition(sql, condition, dbType.getDescription()));
    }

    /**
     * Conditions are added in order and flattening runs once at the end; with none, only the input
     * is flattened.
     */
    public static String addConditions(String sql, DBType dbType, String... conditions) {
        String rval = sql;
        for (String condition : conditions) {
            rval = SQLUtils.addCondition(rval, condition, dbType.getDescription());
        }
        return removeEscapeChar(rval);
    }

    private SqlUtils() {
    }

    /**
     * Null is skipped and any close exception is logged, not rethrown.
     */
    public static void closeWOException(AutoCloseable closeable, Log log) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.error("Failed to release connection", e);
            }
        }
    }

    public static void throwTimeException(long currentTimestamp) {
        throw new RuntimeException("The time of succeed query should be bigger than zero, current value is : " + currentTimestamp);
    }
}
