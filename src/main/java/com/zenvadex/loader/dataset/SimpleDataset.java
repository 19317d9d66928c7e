/*
 * Holds rows in memory, each a list of Column values added through append, and exposes them
 * through the Dataset interface. Column count and names come from the name list given to the
 * constructor. fakeData builds a two-row sample with four typed columns and attaches a
 * SqlFuncContainer keyed by "ID".
 */
package com.zenvadex.loader.dataset;

import com.zenvadex.loader.dbClient.SqlFuncContainer;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SimpleDataset extends Dataset
{
    private final List<String> columns;
    private final List<JDBCType> types;
    /**
     * A LinkedList filled by append, so rows are iterated in the order they were added.
     */
    private List<Row> rows;
    
    public SimpleDataset(List<String> columns, List<JDBCType> types) {
        this.rows = new LinkedList<>();
        this.columns = columns;
        this.types = types;
    }
    
    /**
     * The cells are not checked against the declared names or types, so callers must keep count,
     * order and indexes aligned. The list is kept as given and not copied.
     */
    public void append(List<Column> cols)
    {
        rows.add(new SimpleRow(cols));
    }
    
    /**
     * returns the count of columns
     */
    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Iterator<String> getColumnNames() {
        return columns.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        // A direct iterator over the backing list, so calling append during iteration makes it
        // throw ConcurrentModificationException.
        return rows.iterator();
    }

    @Override
    public String getType() {
        return "simple";
    }
    
    public class SimpleRow extends Row
    {
        private List<Column> cols;

        public SimpleRow(List<Column> cols)
        {
           this.cols = cols;
        }
        
        @Override
        public Iterator<Column> iterator() {
            // Returns a fresh iterator on each call, so a row can be read any number of times.
            return cols.iterator();
        } 
    }
    
    /**
     * A parse failure on either sample timestamp propagates as ParseException.
     */
    public static Dataset fakeData() throws ParseException{
        //create and fill data set
        SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        List<String> cols = Arrays.asList(new String[] {"Name", "Gender", "Age", "time"});
        List<JDBCType> types = Arrays.asList(new JDBCType[]{JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.INTEGER, JDBCType.TIMESTAMP});
        SimpleDataset dataset = new SimpleDataset(cols, types);
        // Each cell's index matches its position in cols. For example, Age is cell 2 and holds 22.
        dataset.append(Arrays.asList(new Column[]{
           new Column<>(types.get(0), cols.get(0), "alex",0),
           new Column<>(types.get(1), cols.get(1), true,1),
           new Column<>(types.get(2), cols.get(2), 22,2),
           new Column<>(types.get(3), cols.get(3), new Timestamp(dateFormat.parse("2015/11/21 00:00:52").getTime()),3)
           }));
        dataset.append(Arrays.asList(new Column[]{
           new Column<>(types.get(0), cols.get(0), "Mom",0),
           new Column<>(types.get(1), cols.get(1), false,1),
           new Column<>(types.get(2), cols.get(2), 50,2),
           new Column<>(types.get(3), cols.get(3), new Timestamp(dateFormat.parse("2015/11/22 12:00:52").getTime()),3)
           }));
        //create and add the META information
        SqlFuncContainer sqlFuncCont = new SqlFuncContainer();
        // Registers under key "ID" the NEXT_VALUE entry of SQL_FUNCTIONS, set up with column name
        // "ID" and parameter "MYTABLE2.ID".
        sqlFuncCont.setFunc("ID", SqlFuncContainer.SQL_FUNCTIONS.NEXT_VALUE.setColumnName("ID").setParameter("MYTABLE2.ID"));
        dataset.setSqlFunc(sqlFuncCont);
        return dataset;
    }
}
