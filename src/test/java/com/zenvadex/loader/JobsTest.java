/*
 * Runs whole loader jobs end to end: each test writes a config XML into a fresh temporary
 * directory, prepares source and target tables over JDBC, calls the loader's entry point and
 * checks the target rows. Several tests read the config file back afterwards, since a run through
 * Loader.load rewrites it with the state the next run starts from, such as an advanced last time.
 * Each test drops and recreates the tables it touches first, so results do not depend on earlier
 * runs against the shared target.
 */
package com.zenvadex.loader;

import static com.zenvadex.loader.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvadex.loader.app.Benchmark;
import com.zenvadex.loader.app.Loader;
import com.zenvadex.loader.config.validator.Validator;
import com.zenvadex.loader.core.LoaderProcessor;
import com.zenvadex.loader.task.splitter.IncrWithKeySplitter;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, each through the program's own entry on a config file it writes.
 */
class JobsTest {

    /**
     * All jobs write to this one target URL; tests keep apart by each using its own table names.
     */
    static final String TARGET = "jdbc:phoenix:jobs";

    /**
     * JUnit makes a new directory per test, so config, CSV and key-pair files never clash between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Runs one config file in RUN mode with a new Hadoop Configuration, as most jobs below do
     * unless they go through a main method.
     */
    static void load(String config) throws Exception {
        Loader.load(LoaderProcessor.Mode.RUN, new Configuration(), config);
    }

    /**
     * Recreates a (ID, NAME, AGE) table and a sequence named after it with _SEQ, so the IDs drawn
     * from the sequence start over in every test.
     */
    static void people(String table) throws Exception {
        exec(TARGET, "DROP TABLE IF EXISTS " + table, "DROP SEQUENCE IF EXISTS " + table + "_SEQ",
                "CREATE TABLE " + table + " (ID BIGINT PRIMARY KEY, NAME VARCHAR(20), AGE INTEGER)",
                "CREATE SEQUENCE " + table + "_SEQ");
    }

    /**
     * Builds a CSV job that fills ID from NEXT_VALUE of the table's sequence; the pairs in more
     * are set after the base ones, so a key repeated there overrides the base value.
     */
    String csvConfig(String name, String table, String... more) throws IOException {
        return writeConfig(dir.resolve(name), concat(new String[]{
            "loader.mode", "csv", "loader.database.target.url", TARGET, "loader.output.tablename", table,
            "loader.sql.func.name", "NEXT_VALUE", "loader.sql.func.column", "ID",
            "loader.sql.func.ref", table + "_SEQ"}, more));
    }

    @Test
    void csvFromLocalFile() throws Exception {
        people("CSV_LOCAL");
        // Tab-separated, with a header line and seven data rows; one AGE is the text null.
        Path csv = Files.writeString(dir.resolve("in.csv"), "name\tage\nann\t30\nbob\tnull\ncid\t41\ndan\t52\neve\t23\nfay\t34\ngus\t45\n");
        String config = csvConfig("csv.xml", "CSV_LOCAL", "loader.input.filepath", csv.toString(),
                "loader.csv.delimiter", "TAB", "loader.csv.skipheader", "true", "loader.query.time.column", "TS");

        load(config);

        // The null AGE is expected to arrive as 0, the value an INTEGER column takes for a null
        // literal.
        assertEquals(List.of("ann|30", "bob|0", "cid|41", "dan|52", "eve|23", "fay|34", "gus|45"),
                rows(TARGET, "SELECT NAME, AGE FROM CSV_LOCAL ORDER BY NAME"));
        // Seven rows drew seven distinct sequence values, 1 through 7.
        assertEquals(List.of("1|7|7"), rows(TARGET, "SELECT MIN(ID), MAX(ID), COUNT(DISTINCT ID) FROM CSV_LOCAL"));
        // After the run the config file has been rewritten: the delimiter and input path are kept,
        // while the time column key given above is expected to be gone.
        Configuration next = readConfig(config);
        assertEquals("TAB", next.get("loader.csv.delimiter"));
        assertEquals(csv.toString(), next.get("loader.input.filepath"));
        assertNull(next.get("loader.query.time.column"));
    }

    @Test
    void csvFromSmbShare() throws Exception {
        people("CSV_SMB");
        // A name unique per run keeps files on the share from colliding with those of earlier
        // runs.
        String name = "jobs-" + System.nanoTime() + ".csv";
        // Written straight into the shared directory on disk, then read by the job through the SMB
        // URL with the same name.
        Path csv = Files.writeString(Path.of(SMB_DIR, name), "ann;30\nbob;40\n");
        try {
            // No skipheader here, so both semicolon-separated lines are data rows.
            String[] smb = {"loader.input.protocol", "SMB", "loader.csv.delimiter", "SEMI",
                "loader.protocol.auth.username", SMB_USER, "loader.protocol.auth.password", SMB_PASSWORD};
            load(csvConfig("smb.xml", "CSV_SMB", concat(smb, "loader.input.filepath", SMB_URL + name)));
            assertEquals(List.of("ann|30", "bob|40"), rows(TARGET, "SELECT NAME, AGE FROM CSV_SMB ORDER BY NAME"));

            // Same settings but a file name that was never written: the load must fail with a
            // RuntimeException wrapping FileNotFoundException.
            String missing = csvConfig("missing.xml", "CSV_SMB", concat(smb, "loader.input.filepath", SMB_URL + "no-" + name));
            Exception ex = assertThrows(RuntimeException.class, () -> load(missing));
            assertInstanceOf(FileNotFoundException.class, ex.getCause());
        } finally {
            Files.delete(csv);
        }
    }

    /** Makes the target table (ID, NAME, OK) and a SQL_QUERY config that copies the query's rows into it. */
    String sqlQueryConfig(String name, String table, String source, String sql, String... more) throws Exception {
        exec(TARGET, "DROP TABLE IF EXISTS " + table,
                "CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), OK BOOLEAN)");
        // Pairs in more are appended after the base ones, so a repeated key overrides;
        // phoenixIsNoSqlQuerySource uses this to add a row limit.
        return writeConfig(dir.resolve(name), concat(new String[]{"loader.mode", "SQL_QUERY", "loader.database.target.url", TARGET,
            "loader.output.tablename", table, "loader.database.source.url", source,
            "loader.database.input.base.sql", sql}, more));
    }

    @Test
    void sqlQueryFromPostgres() throws Exception {
        // Thirteen source rows, with ok true for the even ids.
        exec(PG_URL, "DROP TABLE IF EXISTS jobs_src", "CREATE TABLE jobs_src (id INTEGER PRIMARY KEY, name VARCHAR(20), ok BOOLEAN)",
                "INSERT INTO jobs_src SELECT g, 'n' || g, g % 2 = 0 FROM generate_series(1, 13) g");
        String config = sqlQueryConfig("pg.xml", "PG_COPY", PG_URL, "SELECT id, name, ok FROM jobs_src");

        load(config);

        // The source booleans are spelt as TRUE and FALSE, so both row lists compare as the same
        // strings.
        assertEquals(rows(PG_URL, "SELECT id, name, CASE WHEN ok THEN 'TRUE' ELSE 'FALSE' END FROM jobs_src ORDER BY id"),
                rows(TARGET, "SELECT ID, NAME, OK FROM PG_COPY ORDER BY ID"));
        // The base query is expected to come through the config rewrite unchanged.
        assertEquals("SELECT id, name, ok FROM jobs_src", readConfig(config).get("loader.database.input.base.sql"));
    }

    @Test
    void sqlQueryFromSqlServer() throws Exception {
        String source = "jdbc:sqlserver://localhost;databaseName=jobs";
        // Twelve rows, with OK true where X is even.
        exec(source, "DROP TABLE IF EXISTS SRC", "CREATE TABLE SRC (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), OK BOOLEAN)",
                "INSERT INTO SRC SELECT X, CONCAT('n', X), MOD(X, 2) = 0 FROM SYSTEM_RANGE(1, 12)");
        String config = sqlQueryConfig("ms.xml", "MS_COPY", source, "SELECT * FROM SRC");

        load(config);

        // SELECT * on both sides checks column order and values together.
        assertEquals(rows(source, "SELECT * FROM SRC ORDER BY ID"), rows(TARGET, "SELECT * FROM MS_COPY ORDER BY ID"));
    }

    @Test
    void phoenixIsNoSqlQuerySource() throws Exception {
        // The config is otherwise complete for SQL_QUERY, so the refusal comes from the Phoenix
        // source URL alone.
        String config = sqlQueryConfig("phx.xml", "PHX_COPY", TARGET, "SELECT * FROM PHX_COPY", "loader.query.row.limit", "3");
        assertThrows(UnsupportedOperationException.class, () -> load(config));
    }

    @Test
    void incrSingleColOverTwoRuns() throws Exception {
        // Eight rows at the base time plus id seconds, with a gap between 5 and 10, so the first
        // 10-second window ends exactly on row 10.
        exec(PG_URL, "DROP TABLE IF EXISTS jobs_incr", "CREATE TABLE jobs_incr (id INTEGER, ts TIMESTAMP)",
                "INSERT INTO jobs_incr SELECT s, TIMESTAMP '2020-01-01 00:00:00' + s * INTERVAL '1 second' FROM unnest(ARRAY[1, 2, 3, 4, 5, 10, 12, 13]) s");
        exec(TARGET, "DROP TABLE IF EXISTS INCR_COPY", "CREATE TABLE INCR_COPY (ID INTEGER PRIMARY KEY, TS TIMESTAMP)");
        // The window starts at last.time and spans time.length; rows after the start and at or
        // before the end are copied.
        String config = writeConfig(dir.resolve("incr.xml"), "loader.mode", "INCR_SINGLE_COL", "loader.database.target.url", TARGET,
                "loader.output.tablename", "INCR_COPY", "loader.database.source.url", PG_URL,
                "loader.database.input.table", "jobs_incr", "loader.query.time.column", "ts",
                "loader.query.last.time", "2020-01-01 00:00:00.000", "loader.query.time.length", "10 seconds");

        load(config);
        // The window is (0 s, 10 s], so ids 1 to 5 and 10 are copied, the boundary row 10
        // included.
        assertEquals(List.of("1", "2", "3", "4", "5", "10"), rows(TARGET, "SELECT ID FROM INCR_COPY ORDER BY ID"));
        // The window ended before the newest source row at 13 s, so last.time is expected to move
        // to the window end, 10 s.
        assertEquals("2020-01-01 00:00:10.000", readConfig(config).get("loader.query.last.time"));

        // The second window (10 s, 20 s] adds ids 12 and 13, eight rows in all.
        load(config);
        assertEquals(List.of("8"), rows(TARGET, "SELECT COUNT(*) FROM INCR_COPY"));
        // This window reached past the newest source row, so last.time stops at the newest copied
        // time, 13 s, not at 20 s.
        assertEquals("2020-01-01 00:00:13.000", readConfig(config).get("loader.query.last.time"));
    }

    @Test
    void incrWithKeyKeepsEachKeysTime() throws Exception {
        // Readings for d0 at 1, 5 and 15 minutes and for d1 at 2 minutes; DEVICES lists keys d0,
        // d1 and d9, and d9 has no readings.
        String source = "jdbc:phoenix:jobs_source";
        exec(source, "DROP TABLE IF EXISTS READINGS", "DROP TABLE IF EXISTS DEVICES",
                "CREATE TABLE READINGS (ID INTEGER PRIMARY KEY, DEV VARCHAR(5), TS TIMESTAMP)",
                "INSERT INTO READINGS VALUES (1, 'd0', '2020-01-01 00:01:00'), (2, 'd0', '2020-01-01 00:05:00'),"
                + " (3, 'd0', '2020-01-01 00:15:00'), (4, 'd1', '2020-01-01 00:02:00')",
                "CREATE TABLE DEVICES (DEV VARCHAR(5))", "INSERT INTO DEVICES VALUES ('d0'), ('d1'), ('d9')");
        exec(TARGET, "DROP TABLE IF EXISTS KEY_COPY", "CREATE TABLE KEY_COPY (ID INTEGER PRIMARY KEY, DEV VARCHAR(5), TS TIMESTAMP)");
        // Binary file where the job keeps each key's last time between runs.
        String pairs = dir.resolve("pairs.bin").toString();
        String config = writeConfig(dir.resolve("key.xml"), "loader.mode", "INCR_WITH_KEY", "loader.database.target.url", TARGET,
                "loader.output.tablename", "KEY_COPY", "loader.database.source.url", source,
                "loader.database.input.table", "READINGS", "loader.query.time.column", "TS",
                "loader.query.start.time", "2020-01-01 00:00:00.000", "loader.query.time.length", "10 minutes",
                "loader.query.ref.table", "DEVICES", "loader.query.ref.col", "DEV", "loader.keypairs.path", pairs);
        // Epoch millis of the start time, used to build the expected per-key times.
        long start = java.sql.Timestamp.valueOf("2020-01-01 00:00:00").getTime();
        long minute = 60_000;

        load(config);
        // Each key's window is start to start plus 10 minutes: d0 copies rows 1 and 2 and keeps 5
        // minutes, d1 copies row 4 and keeps 2 minutes, and d9, with no rows, keeps the start.
        assertEquals(Map.of("d0", start + 5 * minute, "d1", start + 2 * minute, "d9", start), readPairs(pairs));
        assertEquals(List.of("1", "2", "4"), rows(TARGET, "SELECT ID FROM KEY_COPY ORDER BY ID"));

        // The second run continues each key from its own time: d0 picks up row 3 at 15 minutes,
        // while d1 (window 2 to 12 minutes) and d9 find nothing and keep their times.
        load(config);
        assertEquals(Map.of("d0", start + 15 * minute, "d1", start + 2 * minute, "d9", start), readPairs(pairs));
        assertEquals(List.of("1", "2", "3", "4"), rows(TARGET, "SELECT ID FROM KEY_COPY ORDER BY ID"));
    }

    /**
     * Decodes the key-pair file with the same reader the job uses.
     */
    static Map<String, Long> readPairs(String path) throws IOException {
        return IncrWithKeySplitter.getLastTimeMap(new DataInputStream(new FileInputStream(path)));
    }

    @Test
    void loaderMainLoadsEachConfigUnderItsLock() throws Exception {
        people("MAIN_A");
        people("MAIN_B");
        Path csv = Files.writeString(dir.resolve("main.csv"), "ann,30\n");
        // Two configs for two tables, both reading the same one-row CSV.
        String a = csvConfig("a.xml", "MAIN_A", "loader.input.filepath", csv.toString());
        String b = csvConfig("b.xml", "MAIN_B", "loader.input.filepath", csv.toString());

        // With a mixed-case first argument, both config paths that follow are loaded.
        Loader.main(new String[]{"LoCaL", a, b});
        assertEquals(List.of("ann|30"), rows(TARGET, "SELECT NAME, AGE FROM MAIN_A"));
        assertEquals(List.of("ann|30"), rows(TARGET, "SELECT NAME, AGE FROM MAIN_B"));
        // No .lock file is left beside a after main returns.
        assertFalse(Files.exists(Path.of(a + ".lock")));

        // A lock left beside b makes main fail with IOException, and MAIN_B still holds only the
        // single row from the first call.
        Files.createFile(Path.of(b + ".lock"));
        assertThrows(IOException.class, () -> Loader.main(new String[]{"run", b}));
        assertEquals(List.of("1"), rows(TARGET, "SELECT COUNT(*) FROM MAIN_B"));
    }

    @Test
    void benchmarkRunsOneJobAndKeepsTheConfig() throws Exception {
        people("BENCH");
        Path csv = Files.writeString(dir.resolve("bench.csv"), "ann,30\nbob,40\n");
        String config = csvConfig("bench.xml", "BENCH", "loader.input.filepath", csv.toString(), "loader.process.count", "9");
        // Kept byte for byte to show that a benchmark run, unlike Loader.load, leaves the config
        // file as it was.
        String before = Files.readString(Path.of(config));

        Benchmark.main(new String[]{"run", config});

        assertEquals(List.of("ann|30", "bob|40"), rows(TARGET, "SELECT NAME, AGE FROM BENCH ORDER BY NAME"));
        assertEquals(before, Files.readString(Path.of(config)));
    }

    @Test
    void validatorStopsAConfigBeforeAnyJob() throws Exception {
        people("INVALID");
        Path csv = Files.writeString(dir.resolve("invalid.csv"), "ann,30\n");
        // A CSV config without loader.output.tablename, which the CSV validator requires.
        String config = writeConfig(dir.resolve("invalid.xml"), "loader.mode", "CSV", "loader.database.target.url", TARGET,
                "loader.input.filepath", csv.toString());
        String before = Files.readString(Path.of(config));
        assertThrows(Validator.ValidationException.class, () -> load(config));
        // Validation fails before the config file is rewritten.
        assertEquals(before, Files.readString(Path.of(config)));
    }

    @Test
    void ftpAndHdfsAreNotSupported() throws Exception {
        people("FTP");
        // Both protocols share one table and differ only in loader.input.protocol.
        for (String protocol : new String[]{"FTP", "HDFS"}) {
            String config = csvConfig(protocol + ".xml", "FTP", "loader.input.filepath", "x.csv", "loader.input.protocol", protocol);
            assertEquals("protocol not support", assertThrows(RuntimeException.class, () -> load(config)).getMessage());
        }
    }
}
