/*
 * Loads a Dataset into one database table as a batched INSERT or UPSERT spread over several write
 * connections. write builds the statement text once from the dataset's column names and SQL
 * functions. It then walks the rows, binding each column that is not skipped to the next
 * placeholder and running the optional pre- and post-write operations around every column. Every
 * batchSize rows the filled statement is queued to MultiCommiter, whose worker threads execute and
 * commit it while the writer claims a free statement to fill next. Closing the committer drains
 * the queue, stops the workers and closes the statements.
 */
package com.zenvadex.loader.dbClient;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.BoolOperation;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.dataset.Operation;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Pair;

public class Writer implements AutoCloseable{
    private static final Log LOG = LogFactory.getLog(Writer.class);
    /**
     * Rows per batch; must be positive, since shouldExecute takes the row count modulo it and zero
     * throws ArithmeticException on the first row.
     */
    private final int batchSize;
    private final DBClient dbCli;
    private final LoaderConf loaderConf;
    private final TableName targetTable;
    private final boolean upsert;
    /**
     * Both operations run on every column of every row, skipped columns included: preWrite before
     * binding and postWrite after it.
     */
    private Optional<Operation> preWrite = Optional.empty();
    private Optional<Operation> postWrite = Optional.empty();
    /**
     * Decides both which names enter the SQL and which values get bound, so it must answer the
     * same for a name-only column as for a full column of that name, or the placeholder count and
     * the bound parameters disagree.
     */
    private Optional<BoolOperation<Dataset.Column>> skipOp = Optional.empty();

    private String getInsertGrammar() {
        return upsert ? "UPSERT" : "INSERT";
    }

    public void setPreWriteOperation(Operation op) {
        preWrite = Optional.of(op);
    }

    public void setPostWriteOperation(Operation op) {
        postWrite = Optional.of(op);
    }

    public void setSkip(BoolOperation op) {
        skipOp = Optional.of(op);
    }

    private Boolean ifSkip(Dataset.Column col) {
        if (skipOp.isPresent()) {
            return skipOp.get().run(col);
        } else {
            return false;
        }
    }

    /**
     * Wraps the name in a column of type NULL with no value and a zero last argument, so the skip
     * operation can be asked while only names are known.
     */
    private Boolean ifSkip(String colName) {
        return ifSkip(new Dataset.Column(JDBCType.NULL, colName, null, 0));
    }

    public Writer(DBClient cli, LoaderConf config, TableName table, int batchNum, boolean upsert) {
        this.dbCli = cli;
        this.loaderConf = config;
        this.targetTable = table;
        this.batchSize = batchNum;
        this.upsert = upsert;
    }

    /**
     * Defaults to UPSERT.
     */
    public Writer(DBClient cli, LoaderConf config, TableName table, int batchNum) {
        this(cli, config, table, batchNum, true);
    }

    protected final Connection getConnection() {
        return dbCli.getConnection();
    }

    protected final LoaderConf getLoaderConfig() {
        return loaderConf;
    }

    /**
     * With batchSize 3, counts 3 and 6 return true; a seventh row stays in the batch that write
     * hands off after its loop.
     */
    private boolean shouldExecute(int batchCount) {
        return batchCount % batchSize == 0;
    }

    public void write(Dataset dataset) throws SQLException, IOException {
        String preparedSQL = createInsertSQL(dataset, dbCli, targetTable, getInsertGrammar());
        LOG.info(preparedSQL);
        // Closing the committer at the end of the try waits for every queued batch; if it throws
        // while another exception is propagating, its exception becomes suppressed.
        try (MultiCommiter commiter = new MultiCommiter(dbCli.getWriteConnections(), preparedSQL)){
            int count = 0;
            // Holds the claimed slot index and its statement; the slot stays marked used until a
            // worker has committed it.
            Pair<Integer, PreparedStatement> statInfo = commiter.getPreparedStatement();
            Iterator<Dataset.Row> rowItr = dataset.iterator();

            Dataset.Row nextRow;
            while (rowItr.hasNext()) {
                nextRow = rowItr.next();
                Iterator<Dataset.Column> colItr = nextRow.iterator();
                // Placeholders are 1-based and advance only for bound columns, matching the column
                // order in createInsertSQL; SQL function columns take no placeholder because their
                // expression is inlined.
                int paramIndex = 0;

                while (colItr.hasNext()) {
                    Dataset.Column nextCol = colItr.next();
                    if (preWrite.isPresent()) {
                        preWrite.get().run(nextCol);
                    }

                    if (!this.ifSkip(nextCol)) {
                        this.setData(statInfo.getSecond(), ++paramIndex, nextCol);
                    }

                    if (postWrite.isPresent()) {
                        postWrite.get().run(nextCol);
                    }
                }

                statInfo.getSecond().addBatch();
                ++count;
                if (shouldExecute(count)) {
                    // Queues the full batch and claims another free statement, blocking while
                    // every connection is still busy.
                    commiter.executeBatch(statInfo);
                    statInfo = commiter.getPreparedStatement();
                }
            }
            // Flushes the rows after the last full batch; when the row count is an exact multiple
            // of batchSize this queues an empty batch, which a worker still executes and commits.
            commiter.executeBatch(statInfo);
        } catch (SQLException e) {
            LOG.error("Error on prepared sql : " + preparedSQL, e);
            throw e;
        } catch (InterruptedException e) {
            // Interruption while waiting for a free statement is rethrown unchecked.
            throw new RuntimeException(e);
        } catch (IOException e) {
            LOG.error("write prepare sql io error : " + preparedSQL, e);
            // An IOException here comes from closing the committer, including a worker's commit
            // failure that close wraps.
            throw new IOException(e);
        }
    }

    /**
     * Holds nothing to release; each write closes its own statements through its MultiCommiter.
     */
    @Override
    public void close() {
    }

    /**
     * Name columns come first in dataset order, then one entry per SQL function with its
     * expression in place of a placeholder. With upsert, target names x and y, and no functions,
     * the result is UPSERT INTO t ("x","y") VALUES (?,?), where t is targetTable's string form.
     */
    private String createInsertSQL(Dataset dataset, DBClient targetDB, TableName targetTable, String insertGrammar) throws SQLException {
        List<String> columnNameList = new LinkedList<>();
        ColumnHandler columnHandler = new ColumnHandler(dataset, targetDB, targetTable, this.getLoaderConfig().getIgnoreCaseOfColumn());
        Optional<SqlFuncContainer> sqlFunctions = dataset.getSqlFunc();
        Iterator<String> colIter = dataset.getColumnNames();

        while (colIter.hasNext()) {
            String columnName = colIter.next();
            if (this.ifSkip(columnName)) {
                continue;
            }
            String destName = columnHandler.getTargetColumn(columnName);
            // A dataset column with no match in the target table aborts before any row is written.
            if (destName == null) {
                throw new RuntimeException("Failed to find the responding name for " + columnName);
            }
            columnNameList.add(destName);
        }

        // At least one column or function must remain, or dropping the trailing comma below throws
        // StringIndexOutOfBoundsException on an empty builder.
        StringBuilder colString = new StringBuilder();
        StringBuilder unknownString = new StringBuilder();
        columnNameList.forEach((col) -> {
            // Double quotes make each name a delimited identifier, so its case and characters are
            // used as given.
            colString.append("\"").append(col).append("\",");
            unknownString.append("?,");
        });
        if (sqlFunctions.isPresent()) {
            sqlFunctions.get().getFunc().entrySet().stream().forEach((e) -> {
                colString.append("\"").append(e.getValue().getColumnName()).append("\",");
                unknownString.append(e.getValue().toSqlString()).append(',');
            });
        }

        // drop the trailing commas
        colString.deleteCharAt(colString.length() - 1);
        unknownString.deleteCharAt(unknownString.length() - 1);
        StringBuilder upsertSQL = new StringBuilder();
        upsertSQL.append(insertGrammar).append(" INTO ").append(targetTable).append(" (").append(colString).append(") VALUES (").append(unknownString).append(")");
        return upsertSQL.toString();
    }

    /**
     * paramIndex is the column's 1-based placeholder position in the prepared SQL, which counts
     * only the columns that are not skipped. For TINYINT through BIGINT and BIT, BOOLEAN, REAL,
     * FLOAT and DOUBLE, a null value fails when it is unboxed. Nulls must arrive as type NULL.
     */
    private <V> void setData(PreparedStatement preStat, int paramIndex, Dataset.Column<JDBCType, V> nextCol) throws SQLException {
        JDBCType type = nextCol.getType();
        V value = nextCol.getValue().orElse(null);
        switch(type) {
            case LONGVARBINARY:
            case VARBINARY:
            case BINARY:
                preStat.setBytes(paramIndex, (byte[]) value);
                break;
            case NULL:
                // Binds SQL NULL using the NULL type's own vendor number rather than the column's
                // real type.
                preStat.setNull(paramIndex, type.getVendorTypeNumber().intValue());
                break;
            case TINYINT:
                preStat.setByte(paramIndex, (Byte) value);
                break;
            case SMALLINT:
                preStat.setShort(paramIndex, (Short) value);
                break;
            case INTEGER:
                preStat.setInt(paramIndex, (Integer) value);
                break;
            case BIGINT:
                preStat.setLong(paramIndex, (Long) value);
                break;
            case LONGNVARCHAR:
            case LONGVARCHAR:
            case NVARCHAR:
            case NCHAR:
            case VARCHAR:
            case CHAR:
                preStat.setString(paramIndex, (String) value);
                break;
            case DECIMAL:
            case NUMERIC:
                preStat.setBigDecimal(paramIndex, (BigDecimal) value);
                break;
            case BIT:
            case BOOLEAN:
                preStat.setBoolean(paramIndex, (Boolean) value);
                break;
            case REAL:
            case FLOAT:
                preStat.setFloat(paramIndex, (Float) value);
                break;
            case DOUBLE:
                preStat.setDouble(paramIndex, (Double) value);
                break;
            case TIMESTAMP_WITH_TIMEZONE:
            case TIMESTAMP:
                preStat.setTimestamp(paramIndex, (Timestamp) value);
                break;
            case TIME_WITH_TIMEZONE:
            case TIME:
                preStat.setTime(paramIndex, (Time) value);
                break;
            case DATE:
                preStat.setDate(paramIndex, (Date) value);
                break;
            case SQLXML:
                preStat.setSQLXML(paramIndex, (SQLXML) value);
                break;
            case STRUCT:
            case REF_CURSOR:
            case REF:
            // These types pass the value to setObject and leave the mapping to the driver.
            case OTHER:
            case JAVA_OBJECT:
            case DISTINCT:
                preStat.setObject(paramIndex, value);
                break;
            case ARRAY:
                preStat.setArray(paramIndex, (Array) value);
                break;
            case NCLOB:
                preStat.setNClob(paramIndex, (NClob) value);
                break;
            case CLOB:
                preStat.setClob(paramIndex, (Clob) value);
                break;
            case BLOB:
                preStat.setBlob(paramIndex, (Blob) value);
                break;
            case DATALINK:
                preStat.setURL(paramIndex, (URL) value);
                break;
            case ROWID:
                preStat.setRowId(paramIndex, (RowId) value);
                break;
            default:
                throw new RuntimeException("Unsupported type : " + type);
        }

    }

    /**
     * Runs one worker thread per write connection, so filled batches execute and commit in
     * parallel while the writer fills another statement. Slot i ties connections, preStats and
     * isUseds together by index; the writer owns a slot from claiming it until a worker frees it
     * after the commit.
     */
    private static class MultiCommiter implements Closeable {
        private static final int BLOCKING_TIME = 5;
        private final List<Connection> connections = new LinkedList<>();
        private final List<PreparedStatement> preStats = new LinkedList<>();
        /**
         * True while a slot's statement is being filled, waits in the queue or is executing.
         */
        private final List<AtomicBoolean> isUseds = new LinkedList<>();
        /**
         * Monitor used only to wake a writer waiting in getPreparedStatement.
         */
        private final Object wakeFlag = new Object();
        private final ExecutorService service;
        /**
         * Unbounded FIFO shared by all workers; batches and stop signals are taken in the order
         * queued.
         */
        private final BlockingQueue<Pair<Integer, PreparedStatement>> executedStats = new LinkedBlockingQueue<>();
        // a failure of a worker, thrown to the writer by getPreparedStatement or close
        private volatile SQLException failure;

        /**
         * A failure to prepare any statement closes those already prepared and throws before the
         * thread pool is created.
         */
        MultiCommiter(List<Connection> conns, String preparedSQL) {
            this.connections.addAll(conns);
            this.connections.forEach((conn) -> {
                try {
                    this.preStats.add(conn.prepareStatement(preparedSQL));
                    this.isUseds.add(new AtomicBoolean(false));
                } catch (SQLException ex) {
                    Writer.LOG.error("Failed to create prepare statement by " + preparedSQL, ex);
                    this.preStats.forEach((stat) -> SqlUtils.closeWOException(stat, Writer.LOG));
                    throw new RuntimeException(ex);
                }
            });
            // Pool size equals the connection count, so each worker handles one batch at a time
            // and no queued batch waits for a thread while one is idle.
            this.service = Executors.newFixedThreadPool(conns.size());

            for (int i = 0; i != conns.size(); ++i) {
                this.service.execute(() -> {
                    try {
                        // shutdown does not interrupt, so workers leave this loop through the stop
                        // signal, an interrupt or a commit failure.
                        while (!Thread.interrupted()) {
                            Pair<Integer, PreparedStatement> statInfo = this.executedStats.take();
                            // a negative index is the stop signal sent by close()
                            if (statInfo.getFirst() < 0) {
                                return;
                            }

                            statInfo.getSecond().executeBatch();
                            // Commits on the connection that prepared this statement, found by the
                            // slot index.
                            this.connections.get(statInfo.getFirst()).commit();
                            statInfo.getSecond().clearBatch();
                            // Freeing the slot only after clearBatch keeps the writer from adding
                            // rows to a statement whose batch is still pending.
                            this.isUseds.get(statInfo.getFirst()).set(false);
                            synchronized (this.wakeFlag) {
                                this.wakeFlag.notifyAll();
                            }
                        }
                    } catch (InterruptedException ex) {
                        Writer.LOG.debug("Write thread has be interrupted");
                    } catch (SQLException ex) {
                        Writer.LOG.error("Failed to commit the data", ex);
                        // This worker ends and its slot stays used; the other workers keep taking
                        // batches.
                        this.failure = ex;
                    }

                });
            }
        }

        void executeBatch(Pair<Integer, PreparedStatement> statInfo) {
            // Never blocks, as the queue has no capacity bound.
            this.executedStats.add(statInfo);
        }

        /**
         * Blocks until some slot can be claimed, polling every 5 ms and waking early when a worker
         * frees a slot. Slots are claimed with compareAndSet, so a statement belongs to one holder
         * at a time. Throws a worker's failure, whose slot is never freed.
         */
        Pair<Integer, PreparedStatement> getPreparedStatement() throws InterruptedException, SQLException {
            while (true) {
                if (this.failure != null) {
                    throw this.failure;
                }
                for (int i = 0; i != this.isUseds.size(); ++i) {
                    if (this.isUseds.get(i).compareAndSet(false, true)) {
                        return new Pair<>(i, this.preStats.get(i));
                    }
                }

                synchronized (this.wakeFlag) {
                    // The timeout covers a notify that fires before this wait begins.
                    this.wakeFlag.wait(BLOCKING_TIME);
                }
            }
        }

        @Override
        public void close() throws IOException {
            this.preStats.forEach((stat) -> {
                // One stop signal per statement gives one per worker; they queue behind pending
                // batches, so those commit first.
                this.executedStats.add(new Pair<>(-1, stat));
            });
            this.service.shutdown();

            try {
                // Waits with no practical limit for the workers to drain the queue.
                this.service.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }

            this.preStats.forEach((stat) -> {
                SqlUtils.closeWOException(stat, Writer.LOG);
            });
            if (this.failure != null) {
                // Raised after the statements are closed, so a commit failure still reaches write.
                throw new IOException(this.failure);
            }
        }
    }
}
