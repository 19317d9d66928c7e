/*
 * DBClient for Phoenix URLs; it names no driver class and does not support preGetBaseSqlForLimit.
 */
package com.zenvadex.loader.dbClient;

import java.sql.SQLException;

public class PhoenixDBClient extends DBClient {

    public PhoenixDBClient(String url, int writeThread) throws ClassNotFoundException, SQLException {
        // Null skips Class.forName in the base constructor.
        super(url, null, writeThread);
    }

    @Override
    public String preGetBaseSqlForLimit(String baseSql) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public DBType getType() {
        return DBType.PHOENIX;
    }

}
