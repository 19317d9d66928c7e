/*
 * Loads CSV records that are already in memory into the target table. The constructor checks the
 * column count against the schema. call opens a database client on the output URL, wraps the
 * records and schema in a CsvDataset and writes it in batches. Any SQL function attached to the
 * task is applied to the dataset first.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.CsvDataset;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.TableName;
import com.zenvadex.loader.dbClient.Writer;

import java.sql.JDBCType;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Pair;

public class CSVTask extends Task {

    private  final Log LOG = LogFactory.getLog(CSVTask.class);
    private final LoaderConf config;
    private final TableName targetTable;
    private final String outputUrl;
    private final List<Pair<JDBCType, String>> columnSchema;
    private final List<CSVRecord> records;

    public CSVTask(List<CSVRecord> records, List<Pair<JDBCType, String>> columnSchema, LoaderConf config)  {
        this.config = config;
        this.targetTable = config.getTargetTable();
        this.outputUrl = config.getOutputURL();
        this.columnSchema = columnSchema;
        this.records = records;
        // Only the first record is checked, and it must exist: an empty list throws
        // IndexOutOfBoundsException. With a 3-column schema and a first record of 4 fields,
        // construction fails with the size mismatch message.
        if (columnSchema.size() != records.get(0).size()) {
            throw new RuntimeException("table schema columns size is " + columnSchema.size() + ", and CSV column size is "
                    + records.get(0).size() + ", not equal!");
        }
    }

    @Override
    public String toString() {
        return "CSVTask: " 
                + " Dataset: " + new CsvDataset(columnSchema, records);
    }

    @Override
    public LoaderConf.Mode getType() {
        return LoaderConf.Mode.CSV;
    }

    @Override
    public TaskResult call() throws Exception {
        // The writer is closed before the client because the try blocks nest, so buffered batches
        // are flushed while the connection is still open.
        try (DBClient targetDBCli = DBClient.create(outputUrl, config.getWriteThreadNumber()))
        {
            try (Writer writer = new Writer(targetDBCli, config, targetTable, config.getBatchNumber())) {
                Dataset dataset = new CsvDataset(columnSchema, records);
                // The SQL function is optional on Task; the dataset gets one only when it was set
                // before call.
                if (this.getSqlFunc().isPresent()) {
                    dataset.setSqlFunc(this.getSqlFunc().get());
                }
                LOG.info("writing dataset -- " + dataset);
                writer.write(dataset);
            }
        }
        // The result is true whenever the write returns normally; any failure comes out of call as
        // an exception instead.
        return ()->true;
    }

}
