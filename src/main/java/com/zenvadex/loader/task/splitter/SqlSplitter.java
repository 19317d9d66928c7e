/*
 * Base for splitters that cut a source query into several SQL strings: subclasses supply the
 * strings through splitSql, and splitTasks logs each one and builds a task from it through
 * TaskFactory with the configured mode and target table.
 */
package com.zenvadex.loader.task.splitter;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.task.Task;
import com.zenvadex.loader.task.TaskFactory;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SqlSplitter extends Splitter {

    private final Log LOG = LogFactory.getLog(SqlSplitter.class);

    /**
     * Initial StringBuilder capacity for subclasses that build condition strings.
     */
    protected final static int QUERY_STRING_LENGTH = 50;
    private final DBClient sourceDBCli;

    public SqlSplitter(LoaderConf conf, DBClient sourceDBCli) {
        super(conf);
        this.sourceDBCli = sourceDBCli;
    }

    public DBClient getSrcDBCli() {
        return sourceDBCli;
    }

    /**
     * The returned stream is consumed once, by splitTasks.
     */
    protected abstract Stream<String> splitSql() throws Exception;

    @Override
    public List<Task> splitTasks() throws Exception {
        return this.splitSql()
                .map(sql -> {
                    LOG.info("subsql: " + sql);
                    return TaskFactory.safeCreate(this.getConf().getMode(), this.getConf(), sql, this.getConf().getTargetTable());
                })
                .collect(Collectors.toList());
    }
}
