/*
 * Runs one keyed slice of an incremental load. It tracks the largest value of the configured time
 * column in the same way as the single-column task. The result hands that maximum to the
 * KeyListConsumer that created the slice, so each key's progress is reported through the consumer
 * it was built with. The target table always comes from the configuration.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.BoolOperation;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.jobResult.IncrWithKeyResult;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Optional;

public class IncrWithKeyTask extends SqlTask {

    /**
     * Supplies both the task's identifier and the sink that receives the final maximum time.
     */
    private IncrWithKeyResult.KeyListConsumer keyListConsumer;
    private final String timeColumn;

    private long maxTime = 0;

    public IncrWithKeyTask(LoaderConf config, String query, IncrWithKeyResult.KeyListConsumer keyListConsumer) throws ClassNotFoundException, SQLException {
        super(config, query, config.getTargetTable());
        this.keyListConsumer = keyListConsumer;
        this.timeColumn = config.getTimeColumn();
    }

    public String getId() {
        return this.keyListConsumer.getKey();
    }

    @Override
    protected <V> void preWrite(Dataset.Column<JDBCType, V> col) {
        // Same tracking as the single-column task: a case-insensitive name match, a required
        // non-null value, and a max over epoch milliseconds for TIMESTAMP, DATE and TIME columns
        // only.
        if (col.getKey().compareToIgnoreCase(timeColumn) == 0) {
            if (!col.getValue().isPresent()) {
                throw new RuntimeException("time column value is empty");
            }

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

    /**
     * Includes the consumer key so log lines can tell apart slices that share the same query text.
     */
    @Override
    public String toString() {
        return "SqlTask: "
                + "id:" + this.getId()
                + " ,query: " + this.getQuery();
    }

    @Override
    protected TaskResult<IncrWithKeyResult.KeyListConsumer> getResult() {
        // consume runs each time getResult is invoked on the returned object, not when it is
        // created, and it receives maxTime as it stands at that moment.
        return ()->{
            keyListConsumer.consume(maxTime);
            return this.keyListConsumer;
        };
    }

    @Override
    public LoaderConf.Mode getType() {
        return LoaderConf.Mode.INCR_WITH_KEY;
    }

    @Override
    protected Optional<BoolOperation<Dataset.Column>> getSkipOp() {
        return Optional.empty();
    }

}
