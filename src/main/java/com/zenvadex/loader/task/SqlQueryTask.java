/*
 * Plain SQL-to-table copy: rows are written as they come, with no per-column tracking, and the
 * result is always true. When the source database is SQL Server, a skip rule keeps the ROWNUM
 * column out of the written rows.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.BoolOperation;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.dbClient.DBType;
import com.zenvadex.loader.dbClient.TableName;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.Optional;

public class SqlQueryTask extends SqlTask {

    public SqlQueryTask(LoaderConf config, String query, TableName targetTable) throws ClassNotFoundException, SQLException {
        super(config, query, targetTable);
    }

    @Override
    protected <V> void preWrite(Dataset.Column<JDBCType, V> col) {
        //do nothing
    }

    @Override
    protected TaskResult<Boolean> getResult() {
        // The value is fixed. Failures during the write leave SqlTask.call by exception before
        // this result is built.
        return ()->{
             return true;
        };
    }

    @Override
    public LoaderConf.Mode getType() {
        return LoaderConf.Mode.SQL_QUERY;
    }

    @Override
    protected Optional<BoolOperation<Dataset.Column>> getSkipOp() {
        // SQL Server source queries carry an extra row-number column that must not be written
        if (this.config.getInputDBType() == DBType.SQL_SERVER) {
            return Optional.of((Dataset.Column col) -> {
                // The match ignores case, so "rownum" and "RowNum" are skipped too.
                return col.getKey().equalsIgnoreCase("ROWNUM");
            });
        }
        return Optional.empty();
    }
}
