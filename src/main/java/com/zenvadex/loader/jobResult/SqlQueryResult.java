/*
 * Summarizes a SQL query load run: success holds only if every task future yields Boolean.TRUE.
 * The next configuration is a plain copy of the shared and query-specific properties, with nothing
 * derived from the results.
 */
package com.zenvadex.loader.jobResult;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.task.TaskResult;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;

public class SqlQueryResult extends JobResult<Boolean> {

  public SqlQueryResult(List<Future<TaskResult>> taskResults) {
    // allMatch stops at the first task that did not return TRUE; an empty list yields true, and
    // task failures surface as IllegalStateException.
    success = taskResults.stream().map(future -> {
      try {
        return future.get();
      } catch (Exception e) {
        throw new IllegalStateException(e) ;
      }
    }).allMatch(taskResult -> Boolean.TRUE.equals(taskResult.getResult())) ;
  }

  @Override
  public Boolean getSumResult() {
    return isSuccess();
  }

  @Override
  public Optional<Configuration> getNextConfig(LoaderConf config)  {
    Configuration tmp = new Configuration(false);
    tmp.clear();
    getRequiredProps().stream().filter(prop -> config.getConfig().get(prop) != null)
      .forEach(prop -> tmp.set(prop, config.getConfig().get(prop)));
    return Optional.of(tmp);
  }

  @Override
  public List<String> getLocalProps() {
    return Arrays.asList(
      "loader.database.source.url" ,
      "loader.database.input.base.sql" ,
      "loader.query.row.limit"
    );
  }
}
