/*
 * Builds load tasks in two ways. The static create makes a single SQL-based task for a given mode,
 * query and target table. splitTasks instead picks a Splitter from the configured mode and lets it
 * divide the whole job into tasks. Database modes give the splitter a client on the input URL; CSV
 * mode gives it the input file path.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.TableName;
import com.zenvadex.loader.task.splitter.CSVSplitter;
import com.zenvadex.loader.task.splitter.IncrSingleColSplitter;
import com.zenvadex.loader.task.splitter.IncrWithKeySplitter;
import com.zenvadex.loader.task.splitter.Splitter;
import com.zenvadex.loader.task.splitter.SqlQuerySplitter;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskFactory {

    protected static final Log LOG = LogFactory.getLog(TaskFactory.class);

    private final LoaderConf conf;

    /**
     * Only SQL_QUERY and INCR_SINGLE_COL can be built directly; CSV and INCR_WITH_KEY tasks come
     * only from their splitters.
     */
    public static Task create(LoaderConf.Mode mode, LoaderConf config, String query, TableName targetTable) throws ClassNotFoundException, SQLException {
        switch (mode) {
            case SQL_QUERY:
                return new SqlQueryTask(config, query, targetTable);
            case INCR_SINGLE_COL:
                return new IncrSingleColTask(config, query, targetTable);
            default:
                throw new RuntimeException("task mode not supported" + mode.toString());
        }
    }

    /**
     * Logs either checked failure and rethrows it as a RuntimeException, so callers such as
     * lambdas need no throws clause; an unsupported mode still throws from create.
     */
    public static Task safeCreate(LoaderConf.Mode mode, LoaderConf config, String query, TableName targetTable) {
        try {
            return create(mode, config, query, targetTable);
        } catch (ClassNotFoundException ex) {
            LOG.error(ex);
            throw new RuntimeException(ex);
        } catch (SQLException ex) {
            LOG.error(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each database mode opens a new DBClient on the input URL and passes it to the splitter; the
     * connection is not closed here.
     */
    public static Splitter getSplitter(LoaderConf conf) throws ClassNotFoundException, SQLException {
        switch (conf.getMode()) {
            case SQL_QUERY:
                return new SqlQuerySplitter(conf, DBClient.create(conf.getInputURL()));
            case INCR_SINGLE_COL:
                return new IncrSingleColSplitter(conf, DBClient.create(conf.getInputURL()));
            case CSV:
                return new CSVSplitter(conf, conf.getInputFilePath());
            case INCR_WITH_KEY:
                return new IncrWithKeySplitter(conf, DBClient.create(conf.getInputURL()));
            default:
                throw new RuntimeException("task mode not supported" + conf.getMode().toString());
        }
    }

    public TaskFactory(LoaderConf conf) {
        this.conf = conf;
    }

    public LoaderConf getConf() {
        return this.conf;
    }

    /**
     * A new splitter is built on each call, so calling this twice opens a second input client for
     * database modes.
     */
    public List<Task> splitTasks() throws Exception {
        LOG.info("splitting tasks...");
        Splitter splitter = getSplitter(this.getConf());
        return splitter.splitTasks();
    }

}
