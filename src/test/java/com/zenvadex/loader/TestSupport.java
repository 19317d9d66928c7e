/*
 * Gives tests the database and share settings, each overridable, and helpers that run SQL, read
 * query results as text, and write or read Hadoop config XML files. Each helper opens and closes
 * its own connection or stream, so no state is kept between calls.
 */
package com.zenvadex.loader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Settings of the services that .ci/run starts, and small JDBC and config file helpers.
 */
public final class TestSupport {

    /**
     * Each setting comes from a system property first, then from an environment variable of the
     * same name, then from the default.
     */
    public static final String PG_URL = env("LOADER_PG_URL",
            "jdbc:postgresql://127.0.0.1:5432/loadertest?user=loader&password=loader");
    public static final String SMB_DIR = env("LOADER_SMB_DIR", "/tmp/loader-smb/share");
    public static final String SMB_URL = env("LOADER_SMB_URL", "smb://127.0.0.1/loader/");
    public static final String SMB_USER = env("LOADER_SMB_USER", "loadersmb");
    public static final String SMB_PASSWORD = env("LOADER_SMB_PASSWORD", "loaderpw");

    private TestSupport() {
    }

    /**
     * The environment lookup runs even when the property is set; the property still wins.
     */
    private static String env(String name, String def) {
        return System.getProperty(name, System.getenv().getOrDefault(name, def));
    }

    /**
     * Runs the statements in order on one connection; the first that fails stops the rest, and its
     * SQLException propagates.
     */
    public static void exec(String url, String... sqls) throws SQLException {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Each row as its values joined by '|'. */
    public static List<String> rows(String url, String sql) throws SQLException {
        // getString gives null for SQL NULL, and StringBuilder appends it as the text null, so
        // such a row reads like ann|null.
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC columns are numbered from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A config of name, value pairs only. */
    public static Configuration config(String... props) {
        // false skips Hadoop's default resources, so only the given keys are present; an odd
        // number of arguments fails at props[i + 1] with an index error, and a repeated key keeps
        // its last value.
        Configuration conf = new Configuration(false);
        for (int i = 0; i < props.length; i += 2) {
            conf.set(props[i], props[i + 1]);
        }
        return conf;
    }

    /** Writes a config file from name, value pairs and returns its path. */
    public static String writeConfig(java.nio.file.Path file, String... props) throws IOException {
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            config(props).writeXml(out);
        }
        return file.toString();
    }

    /**
     * Returns a new array of a's items followed by b's; neither input is changed.
     */
    public static String[] concat(String[] a, String... b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static Configuration readConfig(String path) {
        // Also built without defaults, so get returns null for any key the file lacks.
        Configuration conf = new Configuration(false);
        conf.addResource(new Path(path));
        return conf;
    }
}
