/*
 * Runs an incremental SQL load keyed on one time column. While SqlTask writes each row, preWrite
 * watches the configured time column and keeps the largest value seen, in epoch milliseconds. That
 * value becomes the task result, and a caller can use it as the next lower bound.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.BoolOperation;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.dbClient.TableName;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Optional;

public class IncrSingleColTask extends SqlTask {

    /**
     * Starts at 0 and only grows through Math.max, so a run with no rows, or only pre-1970 values,
     * reports 0.
     */
    private long maxTime = 0;
    private final String timeColumn;

    public IncrSingleColTask(LoaderConf config, String query, TableName targetTable) throws ClassNotFoundException, SQLException {
        super(config, query, targetTable);
        this.timeColumn = config.getTimeColumn();

    }

    @Override
    protected <V> void preWrite(Dataset.Column<JDBCType, V> col) {
        // Column names match case-insensitively, so a configured "updated_at" matches a column
        // "UPDATED_AT".
        if (col.getKey().compareToIgnoreCase(timeColumn) == 0) {
            if (!col.getValue().isPresent()) {
                throw new RuntimeException("time column value is empty");
            }

            // Every branch compares getTime(), for example a Timestamp of 1000 ms after the epoch
            // against a maxTime of 500 leaves 1000. Any other JDBC type fails the whole task.
            switch (col.getType()) {
                case TIMESTAMP:
                    Timestamp timestamp = (Timestamp) col.getValue().get();
                    maxTime = Math.max(timestamp.getTime(), maxTime);
                    break;
                case DATE:
                    Date date = (Date) col.getValue().get();
                    maxTime = Math.max(date.getTime(), maxTime);
                    break;
                case TIME:
                    Time time = (Time) col.getValue().get();
                    maxTime = Math.max(time.getTime(), maxTime);
                    break;
                default:
                    throw new RuntimeException("The condition column is not data/time/timestamp type :" + timeColumn);
            }
        }
    }

    @Override
    protected TaskResult<Long> getResult() {
        // The lambda reads maxTime when getResult is called on the returned object. SqlTask builds
        // it only after the write finishes.
        return ()->{
            return maxTime;
        };
    }

    @Override
    public LoaderConf.Mode getType() {
        return LoaderConf.Mode.INCR_SINGLE_COL;
    }

    @Override
    protected Optional<BoolOperation<Dataset.Column>> getSkipOp() {
      return Optional.empty();
    }
    
    
}
