/*
 * Single-method result holder returned from every task's call, so a task can hand back a lambda
 * that yields a boolean, a timestamp or a key consumer when asked.
 */
package com.zenvadex.loader.task;

public interface TaskResult<T> {

    public T getResult();

}
