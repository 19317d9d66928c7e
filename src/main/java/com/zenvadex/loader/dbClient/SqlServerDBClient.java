/*
 * DBClient for SQL Server URLs that loads the vendor JDBC driver named below.
 */
package com.zenvadex.loader.dbClient;

import java.sql.SQLException;

public class SqlServerDBClient extends DBClient {

    public SqlServerDBClient(String url, int writeThread) throws ClassNotFoundException, SQLException {
        super(url, "com.microsoft.sqlserver.jdbc.SQLServerDriver", writeThread);
    }

    @Override
    public String preGetBaseSqlForLimit(String baseSql) {
        // ORDER BY (SELECT 1) supplies an ORDER BY clause without sorting by any real column.
        return baseSql + " ORDER BY (SELECT 1)";
    }

    @Override
    public DBType getType() {
        return DBType.SQL_SERVER;
    }
}
