/*
 * Wraps JDBC access to one database, with the subclass chosen by create from the URL prefix. The
 * constructor opens a main connection with auto-commit off, one shared Statement and optional
 * extra write connections, all of which close releases. Helpers read column metadata and build
 * queries by concatenation, passing them through SqlUtils for counts, limits and conditions in the
 * dialect given by getType.
 */
package com.zenvadex.loader.dbClient;

import com.zenvadex.loader.core.LoaderConf;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Pair;

public abstract class DBClient implements AutoCloseable {

    protected final static Log LOG = LogFactory.getLog(DBClient.class);
    public static final int COLUMN_NAME_INDEX = 4; //具体详见DatabaseMetaData.getColumns返回的ResultSet。
    
    /**
     * Column 5 of the getColumns result is DATA_TYPE, a java.sql.Types code.
     */
    public static final int DATA_TYPE_INDEX = 5;
    /**
     * The only Statement behind executeSql; under JDBC a Statement keeps one open ResultSet at a
     * time, so a new query here closes the previous result.
     */
    private final Statement stat;
    private final Connection connection;
    private final String description;

    public static DBClient create(String url) throws ClassNotFoundException, SQLException {
        // A write count of -1 opens no extra connections, so writes fall back to the main
        // connection.
        return create(url, -1);
    }

    public static DBClient create(String url, int writeThread) throws ClassNotFoundException, SQLException {
        // Lower-casing makes the prefix check case-insensitive, e.g. JDBC:PostgreSQL:... yields a
        // PostgresDBClient; any other prefix throws.
        final String lowerCaseUrl = url.toLowerCase();
        if (lowerCaseUrl.startsWith("jdbc:sqlserver")) {
            return new SqlServerDBClient(url, writeThread);
        } else if (lowerCaseUrl.startsWith("jdbc:phoenix")) {
            return new PhoenixDBClient(url, writeThread);
        } else if (lowerCaseUrl.startsWith("jdbc:postgresql")) {
            return new PostgresDBClient(url, writeThread);
        }
        throw new RuntimeException("not supported DBClient");
    }
    /**
     * One extra connection per write thread, each with auto-commit off; empty when the count is
     * zero or negative.
     */
    private final List<Connection> writeConn = new LinkedList<>();

    public DBClient(String url, String driverClass, int writeThread) throws ClassNotFoundException, SQLException {
        // With no driver class nothing is loaded, and DriverManager must already be able to serve
        // the URL.
        if (driverClass != null) {
            Class.forName(driverClass);
        }
        connection = DriverManager.getConnection(url);

        try {
            connection.setAutoCommit(false);
            stat = connection.createStatement();
            description = getDescription(connection.getMetaData());

            if (writeThread > 0) {
                for (int i = 0; i != writeThread; ++i) {
                    Connection con = DriverManager.getConnection(url);
                    writeConn.add(con);
                    // The connection is added before this call, so if it fails the catch below
                    // still closes it.
                    con.setAutoCommit(false);
                }
            }
        } catch (SQLException ex) {
            // what is already open is closed before the failure goes on
            writeConn.forEach(con -> SqlUtils.closeWOException(con, LOG));
            SqlUtils.closeWOException(connection, LOG);
            throw ex;
        }
    }

    /**
     * The caller must close the result; it shares the one Statement, see stat.
     */
    public ResultSet executeSql(String sql) throws SQLException {
        return stat.executeQuery(sql);
    }

    @Override
    public void close() throws SQLException {
        // The main connection and the write connections are closed even when an earlier close
        // throws.
        try {
            stat.close();
        } finally {
            try {
                connection.close();
            } finally {
                // Errors closing write connections are only logged; errors from the Statement or
                // main connection propagate after the later closes have run.
                writeConn.forEach(con -> {
                    try {
                        con.close();
                    } catch (SQLException ex) {
                        LOG.error("dbClient close write conn error", ex);
                    }
                });
            }
        }
    }

    public final Connection getConnection() {
        return connection;
    }

    /**
     * Schema is null when TableName has none, so getColumns does not narrow by schema; the name is
     * a pattern, so _ and % match as wildcards. An unknown table gives an empty set.
     */
    public Set<String> getColumnNames(TableName tableName) throws SQLException {
        Set<String> rval = new TreeSet<>();
        String schema = null;
        String tableNameOnly = tableName.getName(); 
        if(tableName.getSchema().isPresent()){
            schema = tableName.getSchema().get();
        }
        try (final ResultSet rset = getConnection().getMetaData()
                .getColumns(null, schema, tableNameOnly, null)) {
            while (rset.next()) {
                rval.add(rset.getString(COLUMN_NAME_INDEX));
            }
        }
        return rval;
    }

    /**
     * Keeps the metadata row order, which JDBC defines by table then ordinal position, and keeps
     * duplicates. JDBCType.valueOf throws IllegalArgumentException for a type code it does not
     * know.
     */
    public List<Pair<JDBCType, String>> getColumnSchema(TableName tableName) throws SQLException {
        List<Pair<JDBCType, String>> columnSchema = new ArrayList<>();
        String schema = null;
        String tableNameOnly = tableName.getName(); 
        if(tableName.getSchema().isPresent()){
            schema = tableName.getSchema().get();
        }
        try (final ResultSet rset = getConnection().getMetaData()
                .getColumns(null, schema, tableNameOnly, null)) {
            while (rset.next()) {
                columnSchema.add(new Pair<>(JDBCType.valueOf(rset.getInt(DATA_TYPE_INDEX)), rset.getString(COLUMN_NAME_INDEX)));
            }
        }
        return columnSchema;
    }

    /**
     * Returns a one-element list with the main connection when no write connections exist, else
     * the internal list itself.
     */
    List<Connection> getWriteConnections() {
        if (writeConn.isEmpty()) {
            return Arrays.asList(getConnection());
        } else {
            return writeConn;
        }
    }

    public String getDescription() {
        return description;
    }

    public abstract String preGetBaseSqlForLimit(String s);

    public abstract DBType getType();

    /**
     * Counts non-null values of col; a COUNT query always returns a single row, so next() is not
     * checked.
     */
    public int selectCount(TableName table, String col) throws SQLException {
        final String sql = "SELECT COUNT(" + col + ") FROM " + table;
        try (final ResultSet rset = executeSql(sql)) {
            rset.next();
            return rset.getInt(1);
        }
    }

    public int selectCount(String baseSql, int limit) {
        return limit;
    }

    public int selectCount(String baseSql) throws SQLException {
        // SqlUtils.count rewrites baseSql into a count query for this client's dialect.
        try (final ResultSet rset = executeSql(SqlUtils.count(baseSql, getType()))) {
            rset.next();
            return rset.getInt(1);
        }
    }

    private static String getDescription(DatabaseMetaData dm) throws SQLException {
        return new StringBuilder().append("Driver Information")
                .append("\tDriver Name: " + dm.getDriverName())
                .append("\tDriver Version: " + dm.getDriverVersion())
                .append("\tDriver Information: " + dm.getDatabaseProductName())
                .append("\tDatabase Name: " + dm.getDatabaseProductName())
                .append("\tDatabase Version: " + dm.getDatabaseProductVersion())
                .toString();
    }

    public Optional<Long> getNextTime(final LoaderConf config, Timestamp timestamp) throws SQLException {
        long nextTime = 0;
        StringBuilder str = new StringBuilder();
        final String timeCol = config.getTimeColumn();
        final String table = config.getInputTable();
        str.append("SELECT ").append(timeCol).append(" FROM ").append(table).append(" ORDER BY ").append(timeCol);
        // Result: SELECT t FROM tbl ORDER BY t with the condition t > 'ts' added and limited to
        // one row from offset 0, giving the earliest time strictly after timestamp; NULL times
        // fail the comparison and are never returned.
        final String sql = SqlUtils.limit(SqlUtils.addCondition(str.toString(), getTimeCondition(timeCol, Operand.BIGGER, timestamp), getType()), getType(), 0, 1);
        try (final ResultSet rset = executeSql(sql)) {
            final ResultSetMetaData meta = rset.getMetaData();
            if (rset.next()) {
                // Reads by the result column's JDBC type and returns epoch milliseconds; any type
                // but DATE, TIME or TIMESTAMP throws.
                switch (meta.getColumnType(1)) {
                    case Types.DATE:
                        nextTime = rset.getDate(1).getTime();
                        break;
                    case Types.TIME:
                        nextTime = rset.getTime(1).getTime();
                        break;
                    case Types.TIMESTAMP:
                        nextTime = rset.getTimestamp(1).getTime();
                        break;
                    default:
                        throw new RuntimeException("target table time column not date type");
                }
                return Optional.of(nextTime);
            } else {
                return Optional.empty();
            }
        }

    }

    /**
     * Appends the timestamp in Timestamp.toString form between single quotes, e.g. ts >=
     * '<timestamp>' for BIGGER_EQUAL.
     */
    public String getTimeCondition(String timeCol, Operand operand, Timestamp timestamp) {
        StringBuilder condition = new StringBuilder();
        condition.append(timeCol).append(" ").append(operand.getOp()).append(" '").append(timestamp).append("'");
        return condition.toString();
    }

    public List<String> getValues(String col, String table) throws SQLException {
        // Returns the column's distinct values in sorted order as strings; a NULL value becomes a
        // null entry.
        final String sql = "SELECT DISTINCT " + col + " FROM " + table + " ORDER BY " + col;
        List<String> list = new LinkedList<>();
        try (ResultSet rs = executeSql(sql)) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        return list;
    }
}
