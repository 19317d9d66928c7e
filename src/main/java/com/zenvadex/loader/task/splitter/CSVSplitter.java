/*
 * Turns one delimited text file into parallel load tasks. The output table's columns are read from
 * the target database, minus the column a configured SQL function fills, and their names become
 * the CSV header, so file columns must follow that table order. The file is opened through the
 * protocol handler, decoded as UTF-8 and parsed fully into memory, then cut into about one slice
 * per process; each slice becomes a CSVTask sharing the same column schema and, when present, the
 * SQL function container.
 */
package com.zenvadex.loader.task.splitter;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.SqlFuncContainer;
import com.zenvadex.loader.dbClient.TableName;
import com.zenvadex.loader.protocolHandler.ProtocolHandler;
import com.zenvadex.loader.task.CSVTask;
import com.zenvadex.loader.task.Task;
import com.google.common.collect.Iterables;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Pair;

public class CSVSplitter extends Splitter {

    private static final Log LOG = LogFactory.getLog(CSVSplitter.class);

    /**
     * Passed unchanged to the protocol handler, which opens the input stream from it.
     */
    private final String filepath;

    public CSVSplitter(LoaderConf conf, String path) {
        super(conf);
        this.filepath = path;
    }

    public String getFilepath() {
        return filepath;
    }

    // For split tasks from file
    @Override
    public List<Task> splitTasks() throws Exception {
        Optional<SqlFuncContainer> sqlFuncCont = this.getConf().getSqlFunction();
        char delimiter = this.getConf().getCsvDelimiter().getChar();

        List<Pair<JDBCType, String>> columnSchema = new LinkedList<>();
        List<String> columns = new LinkedList<>();
        Stream<Pair<JDBCType, String>> dbColumns = this.getJDBCTableCols(this.getConf().getOutputTable()).stream();
        if (sqlFuncCont.isPresent()) {
            // Only the first entry the function map yields is used to pick the excluded column; an
            // empty map makes get() throw NoSuchElementException.
            SqlFuncContainer.SQL_FUNCTIONS sqlFunc = sqlFuncCont.get().getFunc().entrySet().stream().findFirst()
                    .get().getValue();

            // The match ignores case, so a function column named ts also removes a table column
            // named TS.
            dbColumns = dbColumns
                    .filter(pair -> pair.getSecond().compareToIgnoreCase(sqlFunc.getColumnName()) != 0);
        }
        // Both lists keep the database's column order: columnSchema carries types to every task,
        // while columns only supplies the header names.
        dbColumns.forEachOrdered(pair -> {
            columnSchema.add(pair);
            columns.add(pair.getSecond());
        });

        // Resources close in reverse order (parser, reader, stream, handler) before the tasks are
        // used, which works because getRecords has already copied every row into memory.
        try (ProtocolHandler protocolHandler = ProtocolHandler.create(this.getConf());
                InputStream is = protocolHandler.getInputStream(this.getFilepath());
                Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                CSVParser parser = new CSVParser(reader,
                        CSVFormat.DEFAULT.withHeader(columns.toArray(new String[columns.size()]))
                                .withSkipHeaderRecord(this.getConf().getCsvSkipHeader()).withDelimiter(delimiter))) {
            List<CSVRecord> records = parser.getRecords();
            // partition size must be positive, even for an empty file
            int partitionSize = Math.max(1,
                    (int) Math.ceil((double) records.size() / (double) this.getConf().getProcessCount()));
            // For example 10 records and 3 processes give size ceil(10/3)=4 and slices of 4, 4 and
            // 2; an empty file gives size 1 and no slices, so no tasks.
            final Iterable<List<CSVRecord>> partedRecords = Iterables.partition(records, partitionSize);

            return StreamSupport.stream(partedRecords.spliterator(), false).map(eles -> {
                Task csvTask = new CSVTask(eles, columnSchema, this.getConf());
                if (sqlFuncCont.isPresent()) {
                    csvTask.setSqlFunc(sqlFuncCont.get());
                }
                return csvTask;
            }).collect(Collectors.toList());
        } catch (FileNotFoundException ex) {
            // A missing input is logged and rethrown unchecked; other parse or I/O errors
            // propagate unchanged.
            LOG.error("smb url not found!");
            throw new RuntimeException(ex);
        }

    }

    /**
     * Opens a client on the output URL just for this lookup and closes it before returning the
     * column type and name pairs.
     */
    private List<Pair<JDBCType, String>> getJDBCTableCols(String tableName) throws SQLException, ClassNotFoundException {
        try (DBClient targetCli = DBClient.create(this.getConf().getOutputURL())) {
            return targetCli.getColumnSchema(new TableName(tableName));
        }
    }

    /**
     * Maps each selectable delimiter to the single character handed to the CSV format.
     */
    public enum DELIMITER {
        COMMA(','), TAB('\t'), SEMI(';');

        private final char character;

        private DELIMITER(char character) {
            this.character = character;
        }

        public char getChar() {
            return this.character;
        }
    }

}
