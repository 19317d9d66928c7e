/*
 * Stand-in, not the real thing: a JDBC driver for jdbc:phoenix: URLs (Phoenix on HBase cannot
 * run here). It hands on to H2, with a leading UPSERT made H2's MERGE, the same upsert by
 * primary key.
 */
package org.apache.phoenix.jdbc;

import stubs.H2StandInDriver;

public class PhoenixDriver extends H2StandInDriver {

    static {
        register(new PhoenixDriver());
    }

    public PhoenixDriver() {
        super("jdbc:phoenix:", null);
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceFirst("(?i)^\\s*UPSERT\\b", "MERGE");
    }
}
