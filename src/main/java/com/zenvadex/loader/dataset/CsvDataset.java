/*
 * Presents already-parsed CSV records as a Dataset, turning each cell's text into a typed value. A
 * schema of (JDBC type, column name) pairs drives the conversion, and each cell is matched to its
 * schema entry by position. The dataset iterator wraps each CSVRecord in a CsvRow, whose column
 * iterator walks the schema and reads the record at the same index. Date and timestamp cells are
 * parsed with the pattern held in dateFormat. That pattern is read at each parse, so
 * setDateStringFormat affects only cells converted after the call.
 */
package com.zenvadex.loader.dataset;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Pair;

public class CsvDataset extends Dataset
{
    protected final static Log LOG = LogFactory.getLog(CsvDataset.class);
    /**
     * Order matters: entry i describes cell i of every record, with getFirst giving the type and
     * getSecond the name.
     */
    private final List<Pair<JDBCType,String>> columnSchema;
    /**
     * Built once in the constructor from the schema names, in schema order, so getColumnNames
     * needs no mapping per call.
     */
    private final List<String> header;    
    private final List<CSVRecord> records;
    /**
     * Default pattern matches text such as "2015/11/21 00:00:52".
     */
    private String dateFormat = "yyyy/MM/dd HH:mm:ss";
    
    public CsvDataset(List<Pair<JDBCType,String>> columnSchema, List<CSVRecord> records) {
        this.columnSchema = columnSchema;
        this.header = columnSchema.stream().map(e -> e.getSecond()).collect(Collectors.toList());
        this.records = records;
    }

    public void setDateStringFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
    
    /**
     * A new SimpleDateFormat is built on each call, so no parser state is shared between calls or
     * threads. Parsing uses the JVM default time zone, and text that does not match the pattern
     * from its start throws ParseException.
     */
    public Long parseDateToLong(String dateStr) throws ParseException{
        return new SimpleDateFormat(dateFormat).parse(dateStr).getTime();
    }
    
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder("CsvDateset: ")
                .append("Column count: ").append(getColumnCount()).append(", row count: ")
                .append(records.size()).append(", column names: ");
        columnSchema.stream().forEach(pair -> strBuilder.append(pair.getSecond()).append(", "));
        strBuilder.append(" first row: ");
        
        // At least one record is required here: with an empty list, get(0) throws before anything
        // is returned.
        CSVRecord firstRecord = records.get(0);
        CsvRow firstRow = new CsvRow(firstRecord);
        // Adapts the row's iterator to an Iterable so it can be streamed, and each Column is
        // appended through its own toString.
        Iterable<Column> iterable = ()-> firstRow.iterator();
        StreamSupport.stream(iterable.spliterator(), false).forEach(e -> strBuilder.append(e));
        
        return strBuilder.toString();
    }
    
    @Override
    public int getColumnCount() {
        return columnSchema.size();
    }

    @Override
    public Iterator<String> getColumnNames() {
        return header.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts a fresh pass over the records, so the dataset can be iterated more than
        // once, and every next wraps the record in a new CsvRow.
        Iterator<CSVRecord> recordIter = records.iterator();
        return new Iterator<Row>() {
            @Override public boolean hasNext() { return recordIter.hasNext(); }
            @Override public Row next() {return new CsvRow(recordIter.next());}
        };
    }

    @Override
    public String getType() {
        return "csv";
    }

    /**
     * Inner, non-static class, so it reads the enclosing dataset's schema, column count and date
     * parser.
     */
    public class CsvRow extends Row {
        /**
         * The position lives on the row, not on the iterator. A second iterator() call on the same
         * row continues from where the first stopped, and after a full pass it reports no more
         * columns.
         */
        private int colPtr = 0;
        private final CSVRecord record;
        
        public CsvRow(CSVRecord record) {
            this.record = record;
        }
        
        @Override
        public Iterator<Column> iterator() {
            return new Iterator<Column>() {
                @Override
                public boolean hasNext() {
                    return colPtr < getColumnCount();
                }

                @Override
                public Column next() {
                    try{
                    JDBCType type = columnSchema.get(colPtr).getFirst();
                    String colName = columnSchema.get(colPtr).getSecond();
                    // CSVRecord.get throws if the record holds fewer values than the schema has
                    // columns.
                    String originValue = record.get(colPtr);
                    
                    switch (type) {
                    case INTEGER:
                        // compareToIgnoreCase matches "null", "NULL" or "Null", and the cell then
                        // converts as "0", so Integer.valueOf yields 0.
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = "0";
                        }
                        // Arguments are evaluated left to right: the value is converted first, and
                        // the Column then takes the current index before colPtr advances. If
                        // conversion throws, colPtr stays on the failing cell.
                        return new Column<>(type, colName, Integer.valueOf(originValue), colPtr++);
                    case BIGINT:
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = "0";
                        }
                        return new Column<>(type, colName, Long.parseLong(originValue), colPtr++);
                    case DOUBLE:
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = "0";
                        }
                        return new Column<>(type, colName, Double.valueOf(originValue), colPtr++);
                    case FLOAT:
                    case REAL:
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = "0";
                        }
                        return new Column<>(type, colName, Float.valueOf(originValue), colPtr++);
                    // Boolean.valueOf gives true only for "true" in any case; "1", "yes" or "null"
                    // all give false.
                    case BIT:    
                        return new Column<>(type, colName, Boolean.valueOf(originValue), colPtr++);
                    case LONGVARCHAR:
                    case VARCHAR: 
                    case NVARCHAR: 
                    case LONGNVARCHAR: 
                    case NCHAR: 
                    case CHAR:
                        // Character columns turn textual null into Java null, so Column.getValue
                        // returns an empty Optional for them.
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = null;
                        }
                        return new Column<>(type, colName, originValue, colPtr++);
                    case BOOLEAN:
                        return new Column<>(type, colName, Boolean.valueOf(originValue), colPtr++);
                    case DATE:
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = "0";
                        }
                        return new Column<>(type, colName, new Date(parseDateToLong(originValue)), colPtr++);
                    case TIMESTAMP:
                    case TIMESTAMP_WITH_TIMEZONE:
                        if(originValue.compareToIgnoreCase("null") == 0) {
                            originValue = "0";
                        }
                        return new Column<>(type, colName, new Timestamp(parseDateToLong(originValue)), colPtr++);
                    // Every NULL-typed column carries a null value whatever the cell text is.
                    case NULL:
                        return new Column<>(type, colName, null, colPtr++);
                    default:
                        // Schema types not listed above, such as SMALLINT, stop iteration with
                        // this exception.
                        throw new RuntimeException("Unsupported type : " + type);
                    }
                    } catch (ParseException ex) {
                        LOG.error("csvDataset parse date error", ex);
                        throw new RuntimeException(ex);
                    }
                }
            };
        }
    }
}
