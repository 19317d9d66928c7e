/*
 * Stand-in, not the real thing: the base of the JDBC drivers that stand in for databases that
 * cannot run here (Phoenix on HBase, SQL Server). Each URL is handed on to its own H2 file
 * database, and each SQL text is rewritten for H2 on the way.
 */
package stubs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class H2StandInDriver implements Driver {

    /**
     * The folder of the H2 database files; one file per distinct URL, named after the URL with
     * every run of other characters than letters and digits made one '_'.
     */
    public static final String DIR_PROPERTY = "stub.db.dir";
    public static final String DIR_DEFAULT = "target/stub-db";

    private final String prefix;
    private final String mode;

    protected H2StandInDriver(String prefix, String mode) {
        this.prefix = prefix;
        this.mode = mode;
    }

    /** Registers a driver with DriverManager; each stand-in calls it from its static block. */
    protected static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /** The SQL as H2 takes it. */
    protected abstract String rewrite(String sql);

    public static String h2Url(String url, String mode) {
        File file = new File(System.getProperty(DIR_PROPERTY, DIR_DEFAULT), url.replaceAll("[^A-Za-z0-9]+", "_"));
        return "jdbc:h2:file:" + file.getAbsolutePath() + (mode == null ? "" : ";MODE=" + mode);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.toLowerCase().startsWith(prefix);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The info properties, user and password too, are ignored here, unlike the real Phoenix
        // and SQL Server drivers, which send them.
        return wrap(Connection.class, new org.h2.Driver().connect(h2Url(url, mode), new Properties()));
    }

    /** Rewrites the SQL argument of every call that takes one, and wraps the statements made. */
    private <T> T wrap(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String
                    && method.getParameterTypes()[0] == String.class && !method.getName().startsWith("set")) {
                args[0] = rewrite((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
            return method.getReturnType() == Statement.class ? wrap(Statement.class, result) : result;
        }));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Fixed 1.0, not the real driver's version.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
