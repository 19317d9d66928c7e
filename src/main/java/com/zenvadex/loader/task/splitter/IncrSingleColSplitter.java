/*
 * Splits an incremental load into time windows on one column. The span between the configured last
 * time and end time is cut into near-equal steps, and each pair of neighbouring cut points becomes
 * a SELECT on the input table bounded by BIGGER on the lower point and LESS_EQUAL on the upper
 * one; SqlSplitter then turns every query into a task.
 */
package com.zenvadex.loader.task.splitter;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.Operand;
import com.zenvadex.loader.dbClient.SqlUtils;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncrSingleColSplitter extends SqlSplitter {

    private final Log LOG = LogFactory.getLog(IncrSingleColSplitter.class);

    public IncrSingleColSplitter(LoaderConf conf, DBClient sourceDBCli) {
        super(conf, sourceDBCli);
    }

    @Override
    protected Stream<String> splitSql() throws Exception {
        List<String> queries = new LinkedList<>();
        Timestamp lastTime = this.getConf().getInputLastTime();
        Timestamp endTime = this.getConf().getInputEndTime();

        int splitNumber = this.getConf().getProcessCount();
        String timeCol = this.getConf().getTimeColumn();

        // At least two cut points are needed; equal start and end times give only one, so the
        // exception below is thrown.
        List<Timestamp> times = splitTimestamp(lastTime, endTime, splitNumber);
        LOG.info("splitting sql based on time-- time column: " + timeCol + " ,lastime: " + lastTime + " ,endtime: "
                + endTime + " ,splitting to " + splitNumber + " tasks");
        if (times.size() < 2) {
            throw new RuntimeException("The number of time splits is " + times.size() + ", it should be bigger than 2");
        }

        // Windows chain end to start: each cut point is the upper bound of one query and the lower
        // bound of the next.
        for (int i = 0; i != times.size() - 1; i++) {
            queries.add(SqlUtils.addConditions(
                    this.getBaseSql(this.getConf().getInputTable(), timeCol),
                    this.getSrcDBCli().getType(),
                    this.getTimeCondition(this.getConf(), Operand.BIGGER, times.get(i)),
                    this.getTimeCondition(this.getConf(), Operand.LESS_EQUAL, times.get(i + 1))));
        }
        return queries.stream();
    }

    private List<Timestamp> splitTimestamp(Timestamp startTime, Timestamp endTime, int splitNumber) {
        List<Timestamp> times = new LinkedList<>();
        // Taking min and max means swapped start and end times still give ascending cut points.
        long min = Math.min(startTime.getTime(), endTime.getTime());
        long max = Math.max(startTime.getTime(), endTime.getTime());
        // Rounding the step up can give fewer windows than requested: 10 ms over 3 gives step 4
        // and points 0, 4, 8, 10 (three windows), but 10 ms over 6 gives step 2 and only five
        // windows.
        long diff = (long) Math.ceil((double) (max - min) / (double) splitNumber);
        for (long i = min; i < max; i += diff) {
            times.add(new Timestamp(i));
        }
        // The end point is added here because the loop stops before reaching max.
        times.add(new Timestamp(max));
        return times;
    }

    /**
     * The timestamp is written in Timestamp.toString form, the JDBC escape format, inside single
     * quotes.
     */
    private String getTimeCondition(LoaderConf config, Operand operand, Timestamp timestamp) {
        StringBuilder condition = new StringBuilder(QUERY_STRING_LENGTH);
        condition.append(config.getTimeColumn())
                .append(" ")
                .append(operand.getOp())
                .append(" '")
                .append(timestamp)
                .append("'");
        return condition.toString();
    }

    private String getBaseSql(String tableName, String colName) {
        return "SELECT * FROM " + tableName + " ORDER BY " + colName;
    }
}
