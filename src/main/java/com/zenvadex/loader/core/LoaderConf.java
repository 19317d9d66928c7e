package com.zenvadex.loader.core;

import com.zenvadex.loader.config.validator.Validator;
import com.zenvadex.loader.dbClient.DBType;
import com.zenvadex.loader.dbClient.SqlFuncContainer;
import com.zenvadex.loader.dbClient.TableName;
import com.zenvadex.loader.jobResult.JobResult;
import com.zenvadex.loader.protocolHandler.ProtocolHandler;
import com.zenvadex.loader.task.splitter.CSVSplitter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Typed access to loader properties over a private copy of a Hadoop Configuration. The mode is
 * resolved once, in the constructor.
 */
public class LoaderConf {

    // logging setting
    private static final Log LOG = LogFactory.getLog(LoaderConf.class);

    public static enum Mode {
        SQL_QUERY,
        INCR_SINGLE_COL,
        INCR_WITH_KEY,
        CSV
    }

    public final static String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * One shared SimpleDateFormat, which is not thread-safe, so parses through it must not overlap
     * across threads. It parses in the JVM default time zone.
     */
    public final static SimpleDateFormat TIME_SDF = new SimpleDateFormat(TIME_FORMAT);

    // loader.process.count, Integer, >= 5, set to specify number of threads of processor
    public final static String LOADER_PROCESS_COUNT = "loader.process.count";

    /**
     * Lower bound enforced by getProcessCount.
     */
    public final static int MIN_PROCESS_COUNT = 5;

    public final static String LOADER_MODE = "loader.mode";

    // loader.jdbc.write.thread, Integer, optional, set to specify number of threads for write of every process
    public final static String LOADER_JDBC_WRITE_THREAD = "loader.jdbc.write.thread";
    private static final int LOADER_JDBC_WRITE_THREAD_DEFAULT = 5;
    // loader.jdbc.batch.number, Integer, optional, set to specify number of rows for write in a batch
    public final static String LOADER_JDBC_BATCH_NUMBER = "loader.jdbc.batch.number";
    private static final int LOADER_JDBC_BATCH_NUMBER_DEFAULT = 500;

    // loader.database.source.url, String, required, set input database url, ex: "jdbc:postgresql://localhost:5432/LoaderTest?sslmode=disable&user=<user>&password=<password>"
    public final static String LOADER_DATABASE_SOURCE_URL = "loader.database.source.url";
    // loader.database.target.url, String, required, set output database url, ex: "jdbc:postgresql://localhost:5432/LoaderTest?sslmode=disable&user=<user>&password=<password>"
    public final static String LOADER_DATABASE_TARGET_URL = "loader.database.target.url";
    // loader.ignore.column.case, boolean, optional, set to ignore case of column
    public final static String LOADER_JDBC_IGNORE_COLUMN_CASE = "loader.ignore.column.case";
    private final static boolean LOADER_JDBC_IGNORE_COLUMN_CASE_DEFAULT = true;

    // loader.output.tablename, String, required, set to specify output table name, should be full qualified name, `tablename` or `dbname.tablename`
    public final static String LOADER_OUTPUT_TABLE = "loader.output.tablename";

    //---- In MODE: SQL_QUERY -----
    // loader.database.input.base.sql, String, required, only in SQL mode, set to specify sql query for input. ex: "select count_rows() from table"
    public final static String LOADER_DATABASE_INPUT_BASE_SQL = "loader.database.input.base.sql";
    //---- In MODE: SQL_QUERY -----

    //---- In MODE: INCR / INCR_WITH_KEY -----
    // loader.database.input.table, String, required, only in Database mode, set to specify the input table name that to load from
    public final static String LOADER_DATABASE_INPUT_TABLE = "loader.database.input.table";
    // loader.query.time.column, String, required, only in Database mode, set column name to specify the select time range of input table.
    public final static String LOADER_QUERY_TIME_COLUMN = "loader.query.time.column";
    // loader.query.last.time, String, required, only in Database mode, set to specify the last select time. The format is yyyy-MM-dd HH:mm:ss.SSS. ex: "2001-01-01 00:00:00.000"
    public final static String LOADER_QUERY_LAST_TIME = "loader.query.last.time";

    // loader.query.end.time, Long, optional, In incremental mode, setting this value will let the limit of time range will be this value.
    // The value should be a Long number like "1511856000000";
    public final static String LOADER_QUERY_END_TIME = "loader.query.end.time";
    // loader.query.time.length, String, optional, a number followed by a TimeUnit name. ex: "10 seconds" mean 10 seconds. For input table, the query time range can be limit for a little time range.
    // loader.query.end.time - loader.query.last.time = loader.query.time.length
    public final static String LOADER_QUERY_TIME_LENGTH = "loader.query.time.length";
    // loader.query.ref.table, string, required in INCR_WITH_KEY mode, set to specify which table to select for finding match keys
    public final static String LOADER_QUERY_REF_TABLE = "loader.query.ref.table";
    // loader.query.ref.col, string, required in INCR_WITH_KEY mode, set to specify the column to select for finding match keys
    public final static String LOADER_QUERY_REF_COL = "loader.query.ref.col";
    // loader.keypairs.path, string, required in INCR_WITH_KEY mode, set to specify the keypairs file
    public final static String LOADER_KEYPAIRS_PATH = "loader.keypairs.path";
    // loader.query.start.time, string, required in INCR_WITH_KEY mode, format yyyy-MM-dd HH:mm:ss.SSS
    public final static String LOADER_QUERY_START_TIME = "loader.query.start.time";
    //---- In MODE: INCR / INCR_WITH_KEY -----

    //---- In MODE: CSV -----
    // loader.input.filepath, String, required, only in CSV mode, set to specify into file path
    public final static String LOADER_INPUT_FILEPATH = "loader.input.filepath";
    // loader.input.protocol, String, optional, default value: LOCAL, set to specify protocol of input file.
    public static final String LOADER_INPUT_PROTOCOL = "loader.input.protocol";
    public static final String LOADER_INPUT_PROTOCOL_DEFAULT = "LOCAL";
    // loader.protocol.auth.username, String, optional, set to specify user name to login protocol
    public static final String LOADER_PROTOCOL_AUTH_USERNAME = "loader.protocol.auth.username";
    // loader.protocol.auth.password, String, optional, set to specify password of username
    public static final String LOADER_PROTOCOL_AUTH_PW = "loader.protocol.auth.password";
    // loader.csv.delimiter, string, optional, default COMMA, only in CSV mode, specify delimiter of CSV file.
    public final static String LOADER_CSV_DELIMITER = "loader.csv.delimiter";
    // loader.csv.skipheader, boolean, optional, default false, only in CSV mode, set to specify the CSV file withs a header.
    public final static String LOADER_CSV_SKIP_HEADER = "loader.csv.skipheader";
    //---- In MODE: CSV -----

    // SQL function convert values when query from input table to output table
    // loader.sql.func.column, string, optional, set the target column which function will be used to convert the query values
    public final static String LOADER_SQLFUNC_COL = "loader.sql.func.column";
    // loader.sql.func.name, string, optional, set the sql function name
    public final static String LOADER_SQLFUNC_NAME = "loader.sql.func.name";
    // loader.sql.func.ref, string, optional, reference of sql function
    public final static String LOADER_SQLFUNC_REF = "loader.sql.func.ref";

    // loader.query.row.limit, integer, optional, set the max number of rows for every query
    public final static String LOADER_QUERY_ROW_LIMIT = "loader.query.row.limit";

    /**
     * Set only by cacheLastTimeMap and null until then.
     */
    private Map<String, Long> lastTimeMap;
    private final Configuration config;
    private final Mode mode;

    public LoaderConf(Configuration configuration) {
        this(configuration, null);
    }

    public LoaderConf(Configuration configuration, Path source) {
        // A copy, so adding source and any later changes leave the caller's configuration
        // untouched.
        this.config = new Configuration(configuration);
        if (source != null) {
            // As a later resource, source overrides same-named keys from earlier resources.
            this.config.addResource(source);
        }
        // The mode must be read here because the Validator needs the mode before it can choose
        // which checks to run.
        if (config.get(LOADER_MODE) == null) {
            throw new RuntimeException("No property of mode");
        }
        // The match is case-insensitive: "csv" and "CSV" give the same mode.
        switch (config.get(LOADER_MODE).toUpperCase()) {
            case "CSV":
                mode = Mode.CSV;
                break;
            case "SQL_QUERY":
                mode = Mode.SQL_QUERY;
                break;
            case "INCR_SINGLE_COL":
                mode = Mode.INCR_SINGLE_COL;
                break;
            case "INCR_WITH_KEY":
                mode = Mode.INCR_WITH_KEY;
                break;
            default:
                throw new RuntimeException("not supported mode: " + config.get(LOADER_MODE));
        }

    }

    //----- CSV reader Configuration -----
    public CSVSplitter.DELIMITER getCsvDelimiter() {
        // The name must match a CSVSplitter.DELIMITER constant exactly, including case. An unknown
        // name throws IllegalArgumentException.
        return CSVSplitter.DELIMITER.valueOf(config.get(LOADER_CSV_DELIMITER, "COMMA"));
    }

    public Boolean getCsvSkipHeader() {
        return config.getBoolean(LOADER_CSV_SKIP_HEADER, false);
    }

    public Optional<SqlFuncContainer> getSqlFunction() {
        // The SQL function is switched on by the name property alone; the column and ref may be
        // unset.
        if (config.get(LOADER_SQLFUNC_NAME) == null) {
            return Optional.empty();
        }
        SqlFuncContainer sqlFuncCont = new SqlFuncContainer();
        SqlFuncContainer.SQL_FUNCTIONS sqlFunc = SqlFuncContainer.SQL_FUNCTIONS.valueOf(config.get(LOADER_SQLFUNC_NAME))
                .setColumnName(config.get(LOADER_SQLFUNC_COL))
                .setParameter(config.get(LOADER_SQLFUNC_REF));
        sqlFuncCont.setFunc(config.get(LOADER_SQLFUNC_COL), sqlFunc);

        return Optional.of(sqlFuncCont);
    }

    public boolean getIgnoreCaseOfColumn() {
        return config.getBoolean(LOADER_JDBC_IGNORE_COLUMN_CASE, LOADER_JDBC_IGNORE_COLUMN_CASE_DEFAULT);
    }

    public Mode getMode() {
        return mode;
    }

    public int getProcessCount() {
        // Unset values and values below the minimum become 5. For example, 3 gives 5 and 8 gives
        // 8.
        return Math.max(config.getInt(LOADER_PROCESS_COUNT, MIN_PROCESS_COUNT), MIN_PROCESS_COUNT);
    }

    public int getWriteThreadNumber() {
        return config.getInt(LOADER_JDBC_WRITE_THREAD, LOADER_JDBC_WRITE_THREAD_DEFAULT);
    }

    public int getBatchNumber() {
        return config.getInt(LOADER_JDBC_BATCH_NUMBER, LOADER_JDBC_BATCH_NUMBER_DEFAULT);
    }

    public String getInputURL() {
        return config.get(LOADER_DATABASE_SOURCE_URL);
    }

    public String getOutputURL() {
        return config.get(LOADER_DATABASE_TARGET_URL);
    }

    public String getOutputTable() {
        return config.get(LOADER_OUTPUT_TABLE);
    }

    public String getTimeColumn() {
        return config.get(LOADER_QUERY_TIME_COLUMN);
    }

    public String getInputFilePath() {
        return config.get(LOADER_INPUT_FILEPATH);
    }

    public ProtocolHandler.PROTOCOL getInputProtocol() {
        // The protocol name is case-sensitive and defaults to LOCAL.
        return ProtocolHandler.PROTOCOL.valueOf(config.get(LOADER_INPUT_PROTOCOL, LOADER_INPUT_PROTOCOL_DEFAULT));
    }

    public String getProtocolAuthUsername() {
        return config.get(LOADER_PROTOCOL_AUTH_USERNAME);
    }

    public String getProtocolPW() {
        return config.get(LOADER_PROTOCOL_AUTH_PW);
    }

    public Long getStartTime() {
        try {
            // Returns epoch milliseconds. A value not in TIME_FORMAT fails with RuntimeException.
            return TIME_SDF.parse(config.get(LOADER_QUERY_START_TIME)).getTime();
        } catch (ParseException ex) {
            throw new RuntimeException("Time format : " + TIME_FORMAT + ", current : " + config.get(LOADER_QUERY_START_TIME), ex);
        }
    }

    public Timestamp getInputLastTime() {
        try {
            return new Timestamp(TIME_SDF.parse(config.get(LOADER_QUERY_LAST_TIME)).getTime());
        } catch (ParseException ex) {
            throw new RuntimeException("Time format : " + TIME_FORMAT + ", current : " + config.get(LOADER_QUERY_LAST_TIME), ex);
        }
    }

    /**
     * Must be positive. For example, "10 seconds" gives 10000 and "2 MINUTES" gives 120000.
     */
    public long getTimeLength() {
        long value = convertToMillTime(config.get(LOADER_QUERY_TIME_LENGTH));

        // Rejects zero, and also units finer than a millisecond that truncate to zero: "500
        // microseconds" gives 0.
        if (value <= 0) {
            throw new RuntimeException("The time length should be bigger than zero : " + value + " milliseconds");
        }

        return value;
    }

    public Timestamp getInputEndTime() {
        // An explicit end time in epoch milliseconds takes precedence, and the time length is then
        // never read.
        String forceEnd = config.get(LOADER_QUERY_END_TIME);
        if (forceEnd != null) {
            return new Timestamp(Long.valueOf(forceEnd));
        }
        // The end is the last time plus the length. With "10 seconds", it falls 10000 ms after the
        // last time.
        return new Timestamp(getInputLastTime().getTime() + getTimeLength());
    }

    public String getBaseSql() {
        return config.get(LOADER_DATABASE_INPUT_BASE_SQL);
    }

    public TableName getTargetTable() {
        return new TableName(config.get(LOADER_OUTPUT_TABLE));
    }

    public String getInputTable() {
        return config.get(LOADER_DATABASE_INPUT_TABLE);
    }

    public String getRefTable() {
        return config.get(LOADER_QUERY_REF_TABLE);
    }

    public String getRefCol() {
        return config.get(LOADER_QUERY_REF_COL);
    }

    public String getKeypairsPath() {
        return config.get(LOADER_KEYPAIRS_PATH);
    }

    public Optional<Integer> getSqlRowLimit() {
        // Unset gives empty; a non-numeric value throws NumberFormatException.
        return Optional.ofNullable(config.get(LOADER_QUERY_ROW_LIMIT)).map(Integer::valueOf);
    }

    public DBType getInputDBType() {
        // Chosen by a case-insensitive URL prefix. Any other database type throws.
        String lowerCaseUrl = getInputURL().toLowerCase();
        if (lowerCaseUrl.startsWith("jdbc:sqlserver")) {
            return DBType.SQL_SERVER;
        }
        if (lowerCaseUrl.startsWith("jdbc:phoenix")) {
            return DBType.PHOENIX;
        }
        if (lowerCaseUrl.startsWith("jdbc:postgresql")) {
            return DBType.POSTGRESQL;
        }
        throw new RuntimeException("not supported DBClient");
    }

    public Configuration getConfig() {
        // Returns the internal copy itself, so changes made through it affect this LoaderConf.
        return this.config;
    }

    public Optional<Configuration> createNextConfig(JobResult result) throws Exception {
        return result.getNextConfig(this);
    }

    public void writeXml(Path path) {
        // Written through java.io, so the path string is taken as a local file name and the file's
        // contents are replaced.
        try (OutputStream output = new FileOutputStream(path.toString())) {
            config.writeXml(output);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("No found of " + path.toString(), ex);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to write " + path.toString(), ex);
        }
    }

    public void validate() {
        Validator validator = Validator.create(mode);
        validator.validate(config);

    }

    public void cacheLastTimeMap(Map<String, Long> lastTimeMap) {
        // Keeps the given map itself, not a copy.
        this.lastTimeMap = lastTimeMap;
    }

    public Optional<Map<String, Long>> getLastTimeMap() {
        return Optional.ofNullable(lastTimeMap);
    }

    /**
     * True only for the ASCII digits '0' to '9'.
     */
    private static boolean isNumber(char c) {

        int numberMax = 10;
        for (int n = 0; n != numberMax; n++) {
            if (String.valueOf(c).compareToIgnoreCase(String.valueOf(n)) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses digits followed by a TimeUnit name, ignoring spaces anywhere and ignoring case in the
     * unit. "10 seconds" gives 10 and "SECONDS", which is 10000 ms. The unit must be the plural
     * enum name, so "10 second" fails.
     */
    private static long convertToMillTime(String str) {
        StringBuilder numberStr = new StringBuilder();
        StringBuilder unitStr = new StringBuilder();
        for (int i = 0; i != str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ') {
                continue;
            }
            boolean isNumber = isNumber(c);
            // A digit after any unit character is an error: "10s5" fails, and "-5 seconds" fails
            // because '-' is taken as a unit character.
            if (isNumber && unitStr.length() != 0) {
                throw new RuntimeException("Invalid format at index " + i + " of time length : " + str);
            }
            if (isNumber && unitStr.length() == 0) {
                numberStr.append(c);
            } else {
                unitStr.append(c);
            }
        }
        long value = Long.valueOf(numberStr.toString());
        String unit = unitStr.toString().toUpperCase();
        // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing.
        return TimeUnit.MILLISECONDS.convert(value, TimeUnit.valueOf(unit));
    }

}
