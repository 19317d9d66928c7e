/*
 * Template for tasks that copy the result of a SQL query into a target table. call opens a source
 * client on the input URL and a multi-threaded target client on the output URL. It runs the query,
 * wraps the ResultSet as a JdbcDataset, and installs the subclass's preWrite hook and optional
 * skip rule on the Writer. After the write it returns the subclass's result.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.BoolOperation;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.dataset.JdbcDataset;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.TableName;
import com.zenvadex.loader.dbClient.Writer;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SqlTask extends Task {

    private final Log LOG = LogFactory.getLog(SqlTask.class);

    protected final LoaderConf config;
    protected final String query;
    protected final TableName targetTable;

    protected final String inputUrl;
    protected final String outputUrl;

    /**
     * The URLs are read from the configuration once here; later changes to the configuration do
     * not reach this task.
     */
    public SqlTask(LoaderConf config, String query, TableName targetTable) throws ClassNotFoundException, SQLException {
        this.config = config;
        this.query = query;
        this.targetTable = targetTable;
        this.inputUrl = config.getInputURL();
        this.outputUrl = config.getOutputURL();
    }

    public String getQuery() {
        return this.query;
    }

    @Override
    public String toString() {
        return "SqlTask: "
                + "query: " + this.getQuery();
    }

    abstract protected <V> void preWrite(Dataset.Column<JDBCType, V> col);

    abstract protected <T> TaskResult<T> getResult();

    @Override
    public TaskResult call() throws Exception {

        // The resources nest, so they close in reverse order: result set, writer, target client,
        // then source client. The writer therefore flushes before the target connection closes.
        try (DBClient sourceDBCli = DBClient.create(inputUrl);
                DBClient targetDBCli = DBClient.create(outputUrl, config.getWriteThreadNumber())) {

            try (Writer writer = new Writer(targetDBCli, config, targetTable, config.getBatchNumber())) {
                try (ResultSet rset = sourceDBCli.executeSql(query)) {
                    Dataset dataset = new JdbcDataset(rset);
                    LOG.info("writing dataset -- " + dataset);
                    // The hook must be installed before write, because it runs as each column is
                    // written; the incremental subclasses build their maximum here.
                    writer.setPreWriteOperation(this::preWrite);
                    if (this.getSkipOp().isPresent()) {
                        writer.setSkip(this.getSkipOp().get());
                    }
                    writer.write(dataset);
                }
            }
        }

        // Called only after every resource has closed, so any state gathered by preWrite is
        // complete when the result is built.
        return getResult();
    }

    abstract protected Optional<BoolOperation<Dataset.Column>> getSkipOp();
}
