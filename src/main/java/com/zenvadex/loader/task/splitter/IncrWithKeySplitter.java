/*
 * Builds one incremental task per key value of a reference column. Keys are read from the
 * reference table through the source client, and each key gets a query on the input table for rows
 * equal to that key whose time column lies after the key's start time and at most timeLength past
 * it. Per-key start times come from a binary file at the keypairs path when it exists, falling
 * back to the configured start time; the static read and save helpers share that file layout.
 */
package com.zenvadex.loader.task.splitter;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.Operand;
import com.zenvadex.loader.dbClient.SqlUtils;
import com.zenvadex.loader.jobResult.IncrWithKeyResult;
import com.zenvadex.loader.task.IncrWithKeyTask;
import com.zenvadex.loader.task.Task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncrWithKeySplitter extends Splitter {

    private final Log LOG = LogFactory.getLog(IncrWithKeySplitter.class);

    /**
     * Only the initial StringBuilder capacity; longer conditions simply grow the buffer.
     */
    protected final static int QUERY_STRING_LENGTH = 50;
    private final DBClient sourceDBCli;

    public IncrWithKeySplitter(LoaderConf conf, DBClient sourceDBCli) {
        super(conf);
        this.sourceDBCli = sourceDBCli;
    }

    public DBClient getSrcDBCli() {
        return sourceDBCli;
    }

    @Override
    public List<Task> splitTasks() throws Exception {
        String refTable = this.getConf().getRefTable();
        String refCol = this.getConf().getRefCol();

        String timeTable = this.getConf().getInputTable();
        String timeCol = this.getConf().getTimeColumn();

        String baseSql = this.getBaseSql(timeTable, timeCol);

        long timeLen = this.getConf().getTimeLength();

        List<String> keylist = this.getSrcDBCli().getValues(refCol, refTable);

        Stream<Task> keyStream;
        // Without the file every key starts at the configured start time.
        File file = new File(this.getConf().getKeypairsPath());
        if (file.exists()) {
            // The whole map is read and the file closed before any key is processed.
            Map<String, Long> lastTimeMap = getLastTimeMap(new DataInputStream(new FileInputStream(file)));

            // The stream is lazy: queries are built during the collect at the end, and checked
            // errors in the lambda surface there wrapped in RuntimeException.
            keyStream = keylist.stream()
                    .map(key -> {
                        try {
                            // Keys without a stored time fall back to the start time; a stored
                            // 1000 with timeLength 500 gives the window after 1000 up to 1500.
                            long time = this.getConf().getStartTime();
                            if (lastTimeMap.containsKey(key)) {
                                time = lastTimeMap.get(key);
                            }
                            String sql = SqlUtils.addConditions(
                                    baseSql,
                                    this.getSrcDBCli().getType(),
                                    this.getEqualCondition(Operand.EQUAL, key),
                                    this.getTimeCondition(Operand.BIGGER, new Timestamp(time)),
                                    this.getTimeCondition(Operand.LESS_EQUAL, new Timestamp(time + timeLen)));
                            // The key and its window start are handed to the result consumer
                            // together with the query.
                            return new IncrWithKeyTask(this.getConf(), sql, new IncrWithKeyResult.KeyListConsumer(key, time));
                        } catch (Exception err) {
                            throw new RuntimeException(err);
                        }
                    });
        } else {
            // Same query as above, but every key uses the configured start time.
            keyStream = keylist.stream()
                    .map(key -> {
                        try {
                            long time = this.getConf().getStartTime();
                            String sql = SqlUtils.addConditions(
                                    baseSql,
                                    this.getSrcDBCli().getType(),
                                    this.getEqualCondition(Operand.EQUAL, key),
                                    this.getTimeCondition(Operand.BIGGER, new Timestamp(time)),
                                    this.getTimeCondition(Operand.LESS_EQUAL, new Timestamp(time + timeLen)));
                            return new IncrWithKeyTask(this.getConf(), sql, new IncrWithKeyResult.KeyListConsumer(key, time));
                        } catch (Exception err) {
                            throw new RuntimeException(err);
                        }
                    });
        }
        return keyStream.collect(Collectors.toList());
    }

    private String getTimeCondition(Operand operand, Timestamp timestamp) {
        StringBuilder condition = new StringBuilder(QUERY_STRING_LENGTH);
        condition.append(this.getConf().getTimeColumn())
                .append(" ")
                .append(operand.getOp())
                .append(" '")
                .append(timestamp)
                .append("'");
        return condition.toString();
    }

    /**
     * A null value is appended as the text null inside quotes, so it is compared with the string
     * null.
     */
    private String getEqualCondition(Operand operand, String value) {
        StringBuilder condition = new StringBuilder(QUERY_STRING_LENGTH);
        // quotes inside the key are doubled so the literal stays intact
        condition.append(getConf().getRefCol())
                .append(" ")
                .append(operand.getOp())
                .append(" '")
                .append(value == null ? null : value.replace("'", "''"))
                .append("'");
        return condition.toString();
    }

    private String getBaseSql(String tableName, String colName) {
        return "SELECT * FROM " + tableName + " ORDER BY " + colName;
    }

    /**
     * Expects an int entry count followed by UTF key and long time pairs; reading runs until
     * available() reports zero, so the count only sizes the map, and a repeated key keeps its last
     * time.
     */
    public static Map<String, Long> getLastTimeMap(DataInputStream dis) throws IOException {
        // try-with-resources closes the passed stream on every exit path.
        try (dis) {
            int mapSize = dis.readInt();

            Map<String, Long> keyMap = new HashMap<String, Long>(mapSize);
            while (dis.available() > 0) {
                keyMap.put(dis.readUTF(), dis.readLong());
            }

            return keyMap;
        }
    }

    /**
     * Writes the layout getLastTimeMap reads: the entry count, then each key with writeUTF and its
     * time with writeLong.
     */
    public static void saveLastTimeMap(DataOutputStream dos, Map<String, Long> timeMap) throws IOException {
        dos.writeInt(timeMap.size());

        // IOException cannot leave the lambda as a checked exception, so it is rethrown unchecked
        // and stops the write.
        timeMap.forEach((key, time) -> {
            try {
                dos.writeUTF(key);
                dos.writeLong(time);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        // Closing flushes buffered data, so the caller must not write to this stream afterwards.
        dos.close();
    }
}
