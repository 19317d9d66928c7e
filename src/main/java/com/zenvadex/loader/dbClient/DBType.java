/*
 * Supported database kinds; each description is the dialect name SqlUtils passes to the Druid SQL
 * helpers.
 */
package com.zenvadex.loader.dbClient;

public enum DBType {
    POSTGRESQL("postgresql"), SQL_SERVER("sqlserver"), PHOENIX("phoenix");

    private final String description;

    private DBType(String desc) {
        description = desc;
    }

    public String getDescription() {
        return description;
    }

}
