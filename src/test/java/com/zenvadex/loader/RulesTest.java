/*
 * Checks the rules below the job level one at a time: how LoaderConf parses mode, time length,
 * times and process count, what each mode's validator requires, how the splitters turn a row count
 * or time window into SQL tasks, how job results pick the next last time, how CSV text becomes
 * typed values, and how column names, SQL functions and the writer behave against a target. Most
 * tests build an in-memory config from name, value pairs; those that create tables drop them
 * first.
 */
package com.zenvadex.loader;

import static com.zenvadex.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvadex.loader.config.validator.Validator;
import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dataset.BoolOperation;
import com.zenvadex.loader.dataset.CsvDataset;
import com.zenvadex.loader.dataset.Dataset;
import com.zenvadex.loader.dataset.SimpleDataset;
import com.zenvadex.loader.dbClient.ColumnHandler;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.dbClient.SqlFuncContainer;
import com.zenvadex.loader.dbClient.TableName;
import com.zenvadex.loader.dbClient.Writer;
import com.zenvadex.loader.jobResult.IncrSingleColResult;
import com.zenvadex.loader.jobResult.IncrWithKeyResult;
import com.zenvadex.loader.task.SqlTask;
import com.zenvadex.loader.task.Task;
import com.zenvadex.loader.task.TaskResult;
import com.zenvadex.loader.task.splitter.IncrSingleColSplitter;
import com.zenvadex.loader.task.splitter.IncrWithKeySplitter;
import com.zenvadex.loader.task.splitter.SqlQuerySplitter;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on.
 */
class RulesTest {

    /**
     * A LoaderConf straight from name, value pairs; no file is written.
     */
    static LoaderConf conf(String... props) {
        return new LoaderConf(config(props));
    }

    @Test
    void loaderConfReadsModeTimeLengthEndTimeAndProcessCount() {
        // Mode names match in any case; an unknown name, or no mode at all, throws while the
        // LoaderConf is built.
        assertEquals(LoaderConf.Mode.INCR_WITH_KEY, conf("loader.mode", "incr_With_key").getMode());
        assertThrows(RuntimeException.class, () -> conf("loader.mode", "FILE"));
        assertThrows(RuntimeException.class, () -> conf());

        // A leading space and an upper-case unit are accepted: 2 minutes gives 120,000 ms.
        assertEquals(120_000, conf("loader.mode", "CSV", "loader.query.time.length", " 2 MINUTES").getTimeLength());
        // Rejected: trailing text after the number, a negative or zero count, the singular unit,
        // and a unit finer than a millisecond.
        for (String bad : new String[]{"10s5 seconds", "-5 seconds", "10 second", "0 seconds", "500 microseconds"}) {
            assertThrows(RuntimeException.class, () -> conf("loader.mode", "CSV", "loader.query.time.length", bad).getTimeLength(), bad);
        }

        LoaderConf withLength = conf("loader.mode", "CSV", "loader.query.last.time", "2020-01-01 00:00:00.000",
                "loader.query.time.length", "10 seconds");
        // Without end.time the end is last time plus length, so 10 seconds adds 10,000 ms.
        assertEquals(withLength.getInputLastTime().getTime() + 10_000, withLength.getInputEndTime().getTime());
        // An explicit end.time in epoch millis is used as is, and the bad length beside it is
        // never parsed, so nothing throws.
        assertEquals(1511856000000L, conf("loader.mode", "CSV", "loader.query.end.time", "1511856000000",
                "loader.query.time.length", "bad").getInputEndTime().getTime());
        // A last time not in the dashed date-time form throws when read.
        assertThrows(RuntimeException.class, () -> conf("loader.mode", "CSV", "loader.query.last.time", "2020/01/01").getInputLastTime());

        // The default process count is 5; 3 is expected back as 5, and 8 as 8.
        assertEquals(5, conf("loader.mode", "CSV").getProcessCount());
        assertEquals(5, conf("loader.mode", "CSV", "loader.process.count", "3").getProcessCount());
        assertEquals(8, conf("loader.mode", "CSV", "loader.process.count", "8").getProcessCount());
    }

    /**
     * Index 1 is the mode slot, left blank and filled in by assertMissing.
     */
    static final String[] COMMON = {"loader.mode", "", "loader.database.target.url", "jdbc:phoenix:x", "loader.output.tablename", "T"};

    /**
     * First validates the complete config, so the later failure can only come from the one unset
     * key, then expects the error message to name that key.
     */
    static void assertMissing(String mode, String missing, String... props) {
        String[] all = concat(COMMON, props);
        all[1] = mode;
        LoaderConf conf = conf(all);
        Validator validator = Validator.create(conf.getMode());
        validator.validate(conf.getConfig());
        conf.getConfig().unset(missing);
        Validator.ValidationException ex = assertThrows(Validator.ValidationException.class,
                () -> validator.validate(conf.getConfig()));
        assertTrue(ex.getMessage().contains(missing), ex.getMessage());
    }

    @Test
    void validatorNeedsEachModesProperties() {
        // CSV needs both the output table and the input path.
        assertMissing("CSV", "loader.output.tablename", "loader.input.filepath", "f");
        assertMissing("CSV", "loader.input.filepath", "loader.input.filepath", "f");
        assertMissing("SQL_QUERY", "loader.database.input.base.sql", "loader.database.input.base.sql", "q",
                "loader.database.source.url", "u");
        // Values are only checked for presence here, so placeholders are enough.
        String[] incr = {"loader.database.input.table", "t", "loader.query.time.column", "c",
            "loader.query.last.time", "l", "loader.database.source.url", "u"};
        // With end.time given, last.time is still required.
        assertMissing("INCR_SINGLE_COL", "loader.query.last.time", concat(incr, "loader.query.end.time", "1"));
        // With time.length in place of end.time, removing the length leaves neither and must fail.
        assertMissing("INCR_SINGLE_COL", "loader.query.time.length", concat(incr, "loader.query.time.length", "1 SECONDS"));
        String[] key = {"loader.database.input.table", "t", "loader.query.time.column", "c",
            "loader.query.start.time", "s", "loader.database.source.url", "u", "loader.query.ref.table", "r",
            "loader.query.ref.col", "k", "loader.keypairs.path", "p", "loader.query.time.length", "1 SECONDS"};
        // INCR_WITH_KEY needs both the key-pair path and a time length.
        assertMissing("INCR_WITH_KEY", "loader.keypairs.path", key);
        assertMissing("INCR_WITH_KEY", "loader.query.time.length", key);
    }

    /**
     * Every task these splitters return is expected to be a SqlTask; the cast throws
     * ClassCastException otherwise.
     */
    static List<String> queries(List<Task> tasks) {
        return tasks.stream().map(t -> ((SqlTask) t).getQuery()).collect(Collectors.toList());
    }

    @Test
    void sqlQuerySplitterPagesTheRows() throws Exception {
        LoaderConf conf = conf("loader.mode", "SQL_QUERY", "loader.database.source.url", PG_URL,
                "loader.output.tablename", "T", "loader.database.input.base.sql", "SELECT * FROM t", "loader.query.row.limit", "11");
        // 11 rows over the default 5 processes make pages of ceil(11/5) = 3, so four tasks of 3,
        // 3, 3 and 2 rows; ORDER BY 1 gives the pages a fixed row order, and the first page has no
        // OFFSET.
        assertEquals(List.of("SELECT * FROM t ORDER BY 1 LIMIT 3", "SELECT * FROM t ORDER BY 1 LIMIT 3 OFFSET 3",
                "SELECT * FROM t ORDER BY 1 LIMIT 3 OFFSET 6", "SELECT * FROM t ORDER BY 1 LIMIT 2 OFFSET 9"),
                queries(new SqlQuerySplitter(conf, DBClient.create(PG_URL)).splitTasks()));

        // 10 rows divide evenly: five pages of 2, the last at offset 8.
        conf.getConfig().set("loader.query.row.limit", "10");
        List<String> even = queries(new SqlQuerySplitter(conf, DBClient.create(PG_URL)).splitTasks());
        assertEquals(5, even.size());
        assertEquals("SELECT * FROM t ORDER BY 1 LIMIT 2 OFFSET 8", even.get(4));

        // A row count of 0 gives no tasks at all.
        conf.getConfig().set("loader.query.row.limit", "0");
        assertEquals(List.of(), new SqlQuerySplitter(conf, DBClient.create(PG_URL)).splitTasks());
    }

    @Test
    void incrSingleColSplitterCutsTheWindowIntoRanges() throws Exception {
        // A 13 ms window split over 5 processes.
        LoaderConf conf = conf("loader.mode", "INCR_SINGLE_COL", "loader.database.source.url", PG_URL,
                "loader.output.tablename", "T", "loader.database.input.table", "src", "loader.query.time.column", "ts",
                "loader.query.last.time", "2020-01-01 00:00:00.000", "loader.query.end.time",
                Long.toString(java.sql.Timestamp.valueOf("2020-01-01 00:00:00.013").getTime()), "loader.process.count", "5");
        List<String> queries = queries(new IncrSingleColSplitter(conf, DBClient.create(PG_URL)).splitTasks());
        // The step is ceil(13/5) = 3 ms: ranges end at 3, 6, 9 and 12, and a short last range ends
        // at 13, five in all; each is open at its start and closed at its end.
        assertEquals(5, queries.size());
        assertEquals("SELECT * FROM src WHERE ts > '2020-01-01 00:00:00.0' AND ts <= '2020-01-01 00:00:00.003' ORDER BY ts", queries.get(0));
        assertEquals("SELECT * FROM src WHERE ts > '2020-01-01 00:00:00.012' AND ts <= '2020-01-01 00:00:00.013' ORDER BY ts", queries.get(4));

        // An end equal to the last time leaves an empty window, which must throw.
        conf.getConfig().set("loader.query.end.time", Long.toString(conf.getInputLastTime().getTime()));
        assertThrows(RuntimeException.class, () -> new IncrSingleColSplitter(conf, DBClient.create(PG_URL)).splitTasks());
    }

    /**
     * Feeds a result two finished tasks reporting max times 0 and maxTime, then reads the
     * last.time that the next config would carry.
     */
    static String nextLastTime(LoaderConf conf, long maxTime) throws Exception {
        List<Future<TaskResult>> results = List.of(CompletableFuture.completedFuture((TaskResult) () -> 0L),
                CompletableFuture.completedFuture((TaskResult) () -> maxTime));
        return new IncrSingleColResult(results).getNextConfig(conf).get().get("loader.query.last.time");
    }

    @Test
    void incrSingleColResultPicksTheNextLastTime() throws Exception {
        // The source's newest row is at 30 s; the result reads it to decide where the next run
        // starts.
        exec(PG_URL, "DROP TABLE IF EXISTS rules_incr", "CREATE TABLE rules_incr (ts TIMESTAMP)",
                "INSERT INTO rules_incr VALUES ('2020-01-01 00:00:30')");
        LoaderConf conf = conf("loader.mode", "INCR_SINGLE_COL", "loader.database.source.url", PG_URL,
                "loader.database.input.table", "rules_incr", "loader.query.time.column", "ts",
                "loader.query.last.time", "2020-01-01 00:00:00.000", "loader.query.time.length", "10 seconds");
        long seventh = java.sql.Timestamp.valueOf("2020-01-01 00:00:07").getTime();

        // The window end, 10 s, is before the newest source row and rows were found (max 7 s), so
        // the next run starts at the window end.
        assertEquals("2020-01-01 00:00:10.000", nextLastTime(conf, seventh));
        // No rows in the window: the start jumps to 1 ms before the newest source row, 29.999 s,
        // rather than stepping 10 s at a time.
        assertEquals("2020-01-01 00:00:29.999", nextLastTime(conf, 0));
        // A 60 s window reaches past the newest row at 30 s.
        conf.getConfig().set("loader.query.time.length", "60 seconds");
        // Past the newest row, the next start is the newest copied time, 7 s.
        assertEquals("2020-01-01 00:00:07.000", nextLastTime(conf, seventh));
        // With nothing copied, it stays at the current last time.
        assertEquals("2020-01-01 00:00:00.000", nextLastTime(conf, 0));
    }

    @Test
    void csvDatasetReadsNullPerType() throws Exception {
        // One column for each type whose null handling differs.
        List<Pair<JDBCType, String>> schema = Arrays.asList(new Pair<>(JDBCType.INTEGER, "A"), new Pair<>(JDBCType.BIGINT, "B"),
                new Pair<>(JDBCType.DOUBLE, "C"), new Pair<>(JDBCType.VARCHAR, "D"), new Pair<>(JDBCType.BIT, "E"),
                new Pair<>(JDBCType.TIMESTAMP, "F"));
        // The first record has null in varied case and a slash-separated timestamp; the second
        // ends with null for the timestamp column.
        CsvDataset dataset = new CsvDataset(schema, CSVFormat.DEFAULT.parse(new StringReader(
                "null,NULL,Null,null,null,2020/01/02 03:04:05\n7,8,9.5,x,TRUE,null\n")).getRecords());
        Iterator<Dataset.Row> rows = dataset.iterator();
        List<Object> first = new ArrayList<>();
        // orElse(null) shows an empty value as null in the list.
        rows.next().iterator().forEachRemaining(col -> first.add(col.getValue().orElse(null)));
        // A null literal becomes zero or false for number and bit columns and an empty value for
        // VARCHAR, whatever its case.
        assertEquals(Arrays.asList(0, 0L, 0.0, null, false, java.sql.Timestamp.valueOf("2020-01-02 03:04:05")), first);

        Iterator<Dataset.Column> second = rows.next().iterator();
        List<Object> values = new ArrayList<>();
        // Only five columns are read; the sixth is the null timestamp.
        for (int i = 0; i < 5; i++) {
            values.add(second.next().getValue().get());
        }
        assertEquals(Arrays.asList(7, 8L, 9.5, "x", true), values);
        // null has no value for a TIMESTAMP column, so reading it throws.
        assertThrows(RuntimeException.class, second::next);
    }

    @Test
    void keyPairsFileRoundTripsAndEmptyWindowsKeepTheirTime() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Includes a key with a quote and the largest long, to check that both survive the binary
        // form.
        Map<String, Long> map = Map.of("d0", 5L, "d'1", Long.MAX_VALUE, "", 0L);
        IncrWithKeySplitter.saveLastTimeMap(new DataOutputStream(bytes), map);
        assertEquals(map, IncrWithKeySplitter.getLastTimeMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

        // A consumer for key d0 that starts from 500.
        IncrWithKeyResult.KeyListConsumer consumer = new IncrWithKeyResult.KeyListConsumer("d0", 500L);
        // A time of 0, as from an empty window, must not lower the kept time.
        consumer.consume(0L);
        assertEquals(500L, consumer.getMaxTime());
        // A later time raises it.
        consumer.consume(900L);
        assertEquals(900L, consumer.getMaxTime());
    }

    @Test
    void sqlFuncContainerRefusesAKeyTwiceInAnyCase() {
        SqlFuncContainer container = new SqlFuncContainer();
        // NEXT_VALUE on column ID with parameter S.
        container.setFunc("ID", SqlFuncContainer.SQL_FUNCTIONS.NEXT_VALUE.setColumnName("ID").setParameter("S"));
        // Keys compare without case, so id clashes with ID.
        assertThrows(RuntimeException.class, () -> container.setFunc("id", SqlFuncContainer.SQL_FUNCTIONS.NEXT_VALUE));
        // Lookup by the lower-case key also finds it, rendered as NEXT VALUE FOR the parameter.
        assertEquals("NEXT VALUE FOR S", container.getFunc().get("id").toSqlString());
    }

    @Test
    void columnHandlerMapsNamesToTheTargetsSpelling() throws Exception {
        String url = "jdbc:phoenix:rules";
        // MAPPED has ID and a quoted mixed-case Name; EMPTY_COLS has no columns.
        exec(url, "DROP TABLE IF EXISTS MAPPED", "DROP TABLE IF EXISTS EMPTY_COLS",
                "CREATE TABLE MAPPED (ID INTEGER, \"Name\" VARCHAR(5))", "CREATE TABLE EMPTY_COLS ()");
        // Source names wrapped in single and double quotes, plus one name the target lacks; no
        // rows are needed.
        SimpleDataset dataset = new SimpleDataset(Arrays.asList("'id'", "\"NAME\"", "other"), Arrays.asList());
        try (DBClient target = DBClient.create(url)) {
            // The default handler ignores quotes and case, so bare lookups find the target's own
            // spelling; the schema PUBLIC is given explicitly.
            ColumnHandler ignoring = new ColumnHandler(dataset, target, new TableName("PUBLIC.MAPPED"));
            assertEquals("ID", ignoring.getTargetColumn("id"));
            assertEquals("Name", ignoring.getTargetColumn("NAME"));
            assertNull(ignoring.getTargetColumn("other"));

            // With false, names must match exactly, so neither lookup finds a column.
            ColumnHandler exact = new ColumnHandler(dataset, target, new TableName("MAPPED"), false);
            assertNull(exact.getTargetColumn("id"));
            assertNull(exact.getTargetColumn("NAME"));

            // A table with no columns, or one looked up under a schema that does not hold it,
            // throws.
            assertThrows(SQLException.class, () -> new ColumnHandler(dataset, target, new TableName("EMPTY_COLS")));
            assertThrows(SQLException.class, () -> new ColumnHandler(dataset, target, new TableName("OTHER.MAPPED")));
        }
    }

    /** Rows (ROWNUM, ID, NAME): a skipped ROWNUM that is not the last column. */
    static SimpleDataset numbered(String... names) {
        // The last argument is the column position, so ROWNUM is at 0 and NAME at 2; IDs run from
        // 1.
        SimpleDataset dataset = new SimpleDataset(Arrays.asList("ROWNUM", "ID", "NAME"), Arrays.asList());
        for (int i = 0; i < names.length; i++) {
            dataset.append(Arrays.asList(new Dataset.Column<>(JDBCType.BIGINT, "ROWNUM", (long) i, 0),
                    new Dataset.Column<>(JDBCType.INTEGER, "ID", i + 1, 1), new Dataset.Column<>(JDBCType.VARCHAR, "NAME", names[i], 2)));
        }
        return dataset;
    }

    @Test
    void writerBindsPastASkippedColumnAndFailsWhenABatchFails() throws Exception {
        String url = "jdbc:phoenix:rules";
        exec(url, "DROP TABLE IF EXISTS WRITTEN", "CREATE TABLE WRITTEN (ID INTEGER PRIMARY KEY, NAME VARCHAR(5))");
        try (DBClient target = DBClient.create(url, 2)) {
            Writer writer = new Writer(target, conf("loader.mode", "SQL_QUERY"), new TableName("WRITTEN"), 2);
            // Columns keyed ROWNUM are left out, so NAME must be bound to the parameter after ID,
            // not at its position in the row.
            writer.setSkip((BoolOperation<Dataset.Column>) col -> col.getKey().equals("ROWNUM"));
            writer.write(numbered("ann", "bob", "cid"));
            // All three rows land with NAME in its own column.
            assertEquals(List.of("1|ann", "2|bob", "3|cid"), rows(url, "SELECT * FROM WRITTEN ORDER BY ID"));

            // too long for NAME: the batch fails in a worker thread, and write must fail with it
            assertThrows(IOException.class, () -> writer.write(numbered("toolong")));
            // The failed row reused ID 1, and the row written earlier is expected unchanged.
            assertEquals(List.of("1|ann"), rows(url, "SELECT * FROM WRITTEN WHERE ID = 1"));
        }
    }
}
