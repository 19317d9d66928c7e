/*
 * DBClient for PostgreSQL that loads the org.postgresql driver and orders limit queries by the
 * first column.
 */
package com.zenvadex.loader.dbClient;

import java.sql.SQLException;

public class PostgresDBClient extends DBClient {

    /**
     * Opens no extra write connections.
     */
    public PostgresDBClient(String url) throws ClassNotFoundException, SQLException {
        super(url, "org.postgresql.Driver", -1);
    }

    public PostgresDBClient(String url, int writeThread) throws ClassNotFoundException, SQLException {
        super(url, "org.postgresql.Driver", writeThread);
    }

    @Override
    public String preGetBaseSqlForLimit(String baseSql) {
        // ORDER BY 1 sorts by the first column of the select list.
        return baseSql + " ORDER BY 1";
    }

    @Override
    public DBType getType() {
        return DBType.POSTGRESQL;
    }

}
