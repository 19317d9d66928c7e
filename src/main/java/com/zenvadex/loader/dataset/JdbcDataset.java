/*
 * Wraps a live JDBC ResultSet as a Dataset. Column count and names come from the result metadata,
 * and each row's cells are typed by their java.sql.Types code. Iteration follows the cursor:
 * hasNext advances it with ResultSet.next, and next returns a JdbcRow that reads from the row the
 * cursor is on at the time its columns are read. A row's columns must therefore be consumed before
 * the following hasNext call, and a second dataset iterator continues from the current cursor
 * position instead of restarting. SQLExceptions raised during iteration are logged and rethrown as
 * RuntimeException.
 */
package com.zenvadex.loader.dataset;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdbcDataset extends Dataset 
{
    protected final static Log LOG = LogFactory.getLog(JdbcDataset.class);
    
    /**
     * The single shared cursor: the dataset iterator and every row read from it, and nothing here
     * resets it.
     */
    private final ResultSet resultSet;
    private final ResultSetMetaData metaData;
    /**
     * Captured once from the metadata, so column counts are not queried again during iteration.
     */
    private final int colCount;
    
    /**
     * Metadata failures here propagate as a checked SQLException to the caller.
     */
    public JdbcDataset(ResultSet rset) throws SQLException 
    {
        this.resultSet = rset;
        this.metaData = rset.getMetaData();
        this.colCount = metaData.getColumnCount();
    }

    @Override
    public Iterator<Row> iterator() 
    {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                try {
                    // hasNext has a side effect: it moves the cursor. Calling it twice before next
                    // skips a row, so hasNext, hasNext, next reads the second row. Once it returns
                    // false, the cursor is past the last row.
                    return resultSet.next();
                } catch (SQLException ex) {
                    LOG.error("dataset iterator sql error", ex);
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public Row next() {
                // Does not move the cursor. It depends on the preceding hasNext having positioned
                // it on a row.
                return new JdbcRow();
            }
        };
    }

    @Override
    public int getColumnCount() 
    {   
        return colCount;
    }

    @Override
    public Iterator<String> getColumnNames() 
    {
        return new Iterator<String>() {
            // JDBC column indexes are 1-based. With 3 columns, the test colPtr < 4 yields names
            // for indexes 1, 2 and 3, then stops.
            private int colPtr = 1;
            @Override public boolean hasNext() { return colPtr < getColumnCount() + 1; }
            @Override public String next() {
                try {
                    return metaData.getColumnName(colPtr++);
                } catch (SQLException ex) {
                    LOG.error("getColumnNames iterator sql error", ex);
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    @Override
    public String getType() {
        return "JDBC";
    }

    
    /**
     * Holds no cell data of its own, only a column position. Values are fetched from the shared
     * ResultSet as its columns are iterated.
     */
    public class JdbcRow extends Dataset.Row
    {     
        /**
         * Zero-based position, shifted by one for every JDBC call. It is kept on the row, so a
         * second iterator on the same row resumes rather than restarting.
         */
        private int colPtr = 0;
        
        @Override
        public Iterator<Column> iterator() {
            return new Iterator<Column>() 
            {
                @Override
                public boolean hasNext() 
                {
                    return colPtr < getColumnCount();
                }

                @Override
                public Column next() 
                {
                    try {
                        // Type and name are looked up for each cell, so the conversion is chosen
                        // per column.
                        int type = metaData.getColumnType(colPtr + 1);
                        String colName = metaData.getColumnName(colPtr + 1);
                    // Each case calls the getter that matches the SQL type and records
                    // JDBCType.valueOf(type) with the index from before the increment. If the
                    // getter throws, colPtr does not advance. Primitive getters such as getInt,
                    // getLong, getDouble and getBoolean return 0 or false for SQL NULL, so those
                    // cells always have a present value. Object getters such as getString, getDate
                    // and getBigDecimal return null, which gives an empty value.
                    switch (type) 
                    {
                    case Types.ARRAY:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getArray(colPtr + 1), colPtr++);
                    case Types.BIGINT:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getLong(colPtr + 1), colPtr++);
                    case Types.BINARY:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBytes(colPtr + 1), colPtr++);
                    // BIT is read as a boolean, the same way as BOOLEAN below.
                    case Types.BIT:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBoolean(colPtr + 1), colPtr++);
                    case Types.BLOB:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBlob(colPtr + 1), colPtr++);
                    case Types.BOOLEAN:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBoolean(colPtr + 1), colPtr++);
                    case Types.CHAR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getString(colPtr + 1), colPtr++);
                    case Types.CLOB:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getClob(colPtr + 1), colPtr++);
                    case Types.DATE:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getDate(colPtr + 1), colPtr++);
                    // NUMERIC and DECIMAL are read as BigDecimal, which keeps the value's exact
                    // digits and scale.
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBigDecimal(colPtr + 1), colPtr++);
                    case Types.DOUBLE:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getDouble(colPtr + 1), colPtr++);
                    case Types.FLOAT:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getFloat(colPtr + 1), colPtr++);
                    case Types.INTEGER:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getInt(colPtr + 1), colPtr++);
                    case Types.LONGNVARCHAR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getString(colPtr + 1), colPtr++);
                    case Types.LONGVARBINARY:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBytes(colPtr + 1), colPtr++);
                    case Types.LONGVARCHAR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getString(colPtr + 1), colPtr++);
                    case Types.NCHAR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getString(colPtr + 1), colPtr++);
                    case Types.NCLOB:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getNClob(colPtr + 1), colPtr++);
                    case Types.NVARCHAR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getString(colPtr + 1), colPtr++);
                    // getObject returns whatever class the driver maps these types to.
                    case Types.OTHER: case Types.JAVA_OBJECT:
                        return new Column<>(JDBCType.valueOf(type), colName,
                                resultSet.getObject(colPtr + 1), colPtr++);
                    case Types.REAL:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getFloat(colPtr + 1), colPtr++);
                    case Types.REF: 
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getObject(colPtr + 1), colPtr++);
                    case Types.ROWID:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getRowId(colPtr + 1), colPtr++);
                    // SMALLINT becomes a Short and TINYINT below becomes a Byte.
                    case Types.SMALLINT:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getShort(colPtr + 1), colPtr++);
                    case Types.SQLXML:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getSQLXML(colPtr + 1), colPtr++);
                    case Types.STRUCT: case Types.DISTINCT: case Types.REF_CURSOR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getObject(colPtr + 1), colPtr++);
                    case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                        return new Column<>(JDBCType.valueOf(type), colName,
                                resultSet.getTime(colPtr + 1), colPtr++);
                    case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                        return new Column<>(JDBCType.valueOf(type), colName,
                                resultSet.getTimestamp(colPtr + 1), colPtr++);
                    case Types.TINYINT:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getByte(colPtr + 1),  colPtr++);
                    case Types.VARBINARY:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getBytes(colPtr + 1), colPtr++);
                    case Types.VARCHAR:
                        return new Column<>(JDBCType.valueOf(type), colName, 
                                resultSet.getString(colPtr + 1), colPtr++);                  
                    // DATALINK values are returned as a java.net.URL.
                    case Types.DATALINK:
                        return new Column<>(JDBCType.valueOf(type), colName,
                                resultSet.getURL(colPtr + 1), colPtr++);
                    // A NULL-typed column carries no value and is not read from the ResultSet.
                    case Types.NULL: 
                        return new Column<>(JDBCType.valueOf(type), colName,
                                null, colPtr++);
                    // Type codes not listed above stop row iteration here. Because of that,
                    // JDBCType.valueOf is only ever reached with the listed codes.
                    default:
                        throw new RuntimeException("Unsupported type : " + type);
                    }
                    } catch(SQLException ex) {
                        // Iterator.next cannot throw checked exceptions, so driver errors are
                        // logged and rethrown unchecked.
                        LOG.error("dataset row sql error", ex);
                        throw new RuntimeException(ex);
                    }
                }
            };
        }
    };
}
