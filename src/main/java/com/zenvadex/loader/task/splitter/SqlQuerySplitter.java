/*
 * Splits a base SQL query into pages by row count. The total comes from the configured row limit
 * or a count query and is divided by the process count, rounded up; each page becomes a limit
 * query built from the client's prepared base SQL and its dialect type.
 */
package com.zenvadex.loader.task.splitter;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.SqlUtils;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SqlQuerySplitter extends SqlSplitter {

    private final Log LOG = LogFactory.getLog(SqlQuerySplitter.class);

    public SqlQuerySplitter(LoaderConf conf, DBClient sourceDBCli) {
        super(conf, sourceDBCli);
    }

    @Override
    protected Stream<String> splitSql() throws Exception {
        List<String> queries = new LinkedList<>();

        String baseSql = this.getConf().getBaseSql();
        int rowCount = this.getSqlCount(baseSql);
        int splitNumber = this.getConf().getProcessCount();

        // With zero rows count is 0, but the loop below never runs, so no page is made and no
        // modulo by zero happens.
        int count = (int) Math.ceil((double) rowCount / (double) splitNumber);
        LOG.info("splitting sql based on count -- baseSql: " + baseSql + " ,rowCount: " + rowCount + " ,splitting to "
                + splitNumber + " tasks");

        for (int offset = 0; offset < rowCount;) {
            // A page that would reach or pass rowCount goes to the else branch as the final page.
            if (offset + count < rowCount) {
                queries.add(
                        SqlUtils.limit(
                                this.getSrcDBCli().preGetBaseSqlForLimit(baseSql),
                                this.getSrcDBCli().getType(),
                                offset,
                                count));
                offset += count;
            } else {
                // Here rowCount minus offset equals rowCount modulo count, or count when that is
                // 0: 10 rows in 3 parts give count 4 and pages (0,4), (4,4), (8,2); 8 rows in 2
                // give (0,4), (4,4).
                int remaining = rowCount % count;
                if (remaining == 0)
                    remaining = count;
                queries.add(
                        SqlUtils.limit(
                                this.getSrcDBCli().preGetBaseSqlForLimit(baseSql),
                                this.getSrcDBCli().getType(),
                                offset,
                                remaining));
                break;
            }
        }
        return queries.stream();
    }

    private int getSqlCount(String baseSql) throws SQLException {
        // A configured limit replaces the count query, so no total is fetched from the source
        // database.
        if (this.getConf().getSqlRowLimit().isPresent()) {
            return this.getConf().getSqlRowLimit().get();
        } else {
            return this.getSrcDBCli().selectCount(baseSql);
        }
    }
}
