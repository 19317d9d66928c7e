/*
 * Stand-in, not the real thing: a JDBC driver for jdbc:sqlserver: URLs (SQL Server cannot run
 * here). It hands on to H2 in MODE=MSSQLServer, with the name ROWNUM quoted, since unquoted it
 * is H2's own pseudo-column.
 */
package com.microsoft.sqlserver.jdbc;

import stubs.H2StandInDriver;

public class SQLServerDriver extends H2StandInDriver {

    static {
        register(new SQLServerDriver());
    }

    public SQLServerDriver() {
        super("jdbc:sqlserver:", "MSSQLServer");
    }

    @Override
    protected String rewrite(String sql) {
        return sql.replaceAll("(?i)(?<![\"\\w])ROWNUM(?![\"\\w])", "\"ROWNUM\"");
    }
}
