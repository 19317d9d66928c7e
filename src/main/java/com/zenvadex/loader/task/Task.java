/*
 * Base of every load unit: a Callable producing a TaskResult, plus a success flag and an optional
 * SQL function container a caller may attach before running it.
 */
package com.zenvadex.loader.task;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.SqlFuncContainer;

import java.util.Optional;
import java.util.concurrent.Callable;

public abstract class Task implements Callable<TaskResult> {

    /**
     * Starts false. setSuccess can only raise it, and the flag is never cleared again.
     */
    private boolean success = false;

    private SqlFuncContainer sqlFunc;

    public boolean isSuccess() {
        return success;
    }

    protected void setSuccess() {
        this.success = true;
    }
    
    public void setSqlFunc(SqlFuncContainer sqlFunc) {
        this.sqlFunc = sqlFunc;
    }
    
    /**
     * Returns empty when no container was set or when null was passed to setSqlFunc.
     */
    public Optional<SqlFuncContainer> getSqlFunc() {
        return Optional.ofNullable(sqlFunc);
    }

    abstract public LoaderConf.Mode getType();

}
