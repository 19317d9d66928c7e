/*
 * Stand-in, not the real thing: a JDBC driver for jdbc:phoenix: URLs (Phoenix on HBase cannot
 * run here). It hands on to H2, with a leading UPSERT made H2's MERGE, the same upsert by
 * primary key.
 */
package org.apache.phoenix.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import stubs.H2StandInDriver;

public class PhoenixDriver extends H2StandInDriver {

    static {
        try {
            DriverManager.registerDriver(new PhoenixDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public PhoenixDriver() {
        super("jdbc:phoenix:", null);
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceFirst("(?i)^\\s*UPSERT\\b", "MERGE");
    }
}
