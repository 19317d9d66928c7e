/*
 * Holds SQL function values under lower-cased keys, rejecting a second key that differs only in
 * case. The enum supplies a fixed SQL prefix plus a parameter set later, so NEXT_VALUE with
 * parameter Customers renders as NEXT VALUE FOR Customers.
 */
package com.zenvadex.loader.dbClient;

import java.util.HashMap;
import java.util.Map;

public class SqlFuncContainer{
    /**
     * Enum constants are single shared instances, so parameter and colName set through one holder
     * are seen by every holder of NEXT_VALUE.
     */
    public static enum SQL_FUNCTIONS{
        NEXT_VALUE("NEXT VALUE FOR ");
        private final String sqlString; // like: "NEXT VALUE FOR "
        private String parameter; // like: Customers
        private String colName; //like: CID
        
        private SQL_FUNCTIONS(String sqlString){
            this.sqlString = sqlString;
        }
        
        public SQL_FUNCTIONS setParameter(String parameter){
            this.parameter = parameter;
            return this;
        }
        
        public SQL_FUNCTIONS setColumnName(String colName){
            this.colName = colName;
            return this;
        }
        
        public String getColumnName(){
            if(colName == null){
                throw new RuntimeException("SQL_FUNCTIONS's columnName should not be NULL");
            }
            return colName;
        }
        
        /**
         * Throws until setParameter has been called with a non-null value.
         */
        public String toSqlString(){
            if(parameter == null){
                throw new RuntimeException("SQL_FUNCTIONS's paramter should not be NULL");
            }
            return new StringBuilder(50).append(sqlString).append(parameter).toString();
        }
    }
    
    private Map<String, SQL_FUNCTIONS> sqlFunctions = new HashMap<>(); // lower-cased key, SQLfunc

    public SqlFuncContainer() {
    }
    
    public void setFunc(String key, SQL_FUNCTIONS func){
        key = key.toLowerCase();
        // Keys are lower-cased first, so "CID" after "cid" throws.
        if(sqlFunctions.containsKey(key) == true){
            throw new RuntimeException("SqlFunctions key conflict!");
        }
        sqlFunctions.put(key, func);
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public Map<String, SQL_FUNCTIONS> getFunc(){
        return this.sqlFunctions;
    }
}
