/*
 * Defines the common shape of a tabular source: a type label, a column count, ordered column names
 * and an iterator of rows. Each row in turn iterates Column values that carry a type, a name, an
 * optional value and a zero-based index. Subclasses supply these members. The base class adds a
 * summary toString and an optional SqlFuncContainer that is attached with setSqlFunc and read back
 * with getSqlFunc.
 */
package com.zenvadex.loader.dataset;

import com.zenvadex.loader.dbClient.SqlFuncContainer;

import java.util.Iterator;
import java.util.Optional;

/**
 * Dataset represents a dataset or a table.
 */
public abstract class Dataset 
{   
    /**
     * Immutable cell holder. T is the type descriptor, which is a JDBCType in the subclasses here,
     * and V is the cell value.
     */
    public static class Column<T,V>
    {
        private final T colType;
        private final String key;
        private final V value;
        private final int colIndex;
        
        public Column(T colType, String key, V value, int colIndex) {
            this.colType = colType;
            this.key = key;
            this.value = value;
            this.colIndex = colIndex;
        }
        
        public T getType() { return colType;}
        
        public String getKey() { return key; }
        
        /**
         * A null value is reported as Optional.empty rather than as a present null.
         */
        public Optional<V> getValue() { return (value == null)? Optional.empty() : Optional.of(value); }
        
        public int getColumnIndex() { return colIndex; }
        
        /**
         * Print format: "Column key: K ,type: X ,column index @N ,value: V"
         */
        @Override
        public String toString()
        {
            StringBuilder str = new StringBuilder().append("Column key: ").append(getKey())
                    .append(" ,type: ").append(getType())
                    .append(" ,column index @").append(getColumnIndex())
                    .append(" ,value: ");         
            // For example, a cell holding 22 prints as "Column key: Age ,type: INTEGER ,column
            // index @2 ,value: 22", and an absent value prints as NULL.
            if(getValue().isPresent()) { str.append(getValue().get()); }
            else { str.append("NULL"); }
        
            return str.toString();
        }
    }
    
    public static abstract class Row
    {
        public abstract Iterator<Column> iterator();
    }
    
    public abstract Iterator<Row> iterator();
    
    public abstract int getColumnCount();
    
    public abstract Iterator<String> getColumnNames();
    
    abstract public String getType();
    
    @Override
    public String toString()
    {   
        return "dataset type: " + getType() + " column count: " + getColumnCount();
    }
 
   private SqlFuncContainer sqlFunc;
   
   public void setSqlFunc(SqlFuncContainer sqlFunc) { this.sqlFunc = sqlFunc; }
   
   /**
    * Stays empty until setSqlFunc is called with a non-null container.
    */
   public Optional<SqlFuncContainer> getSqlFunc() { return Optional.ofNullable(sqlFunc); }
}
