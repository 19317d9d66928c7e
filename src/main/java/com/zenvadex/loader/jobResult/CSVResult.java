/*
 * Summarizes a CSV load run: the constructor waits on each task future and records success only if
 * every task returned Boolean.TRUE. getNextConfig builds the next run's configuration by copying
 * the shared and CSV-specific properties from the current one.
 */
package com.zenvadex.loader.jobResult;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.task.TaskResult;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;

public class CSVResult extends JobResult<Boolean> {

  /**
   * An empty task list counts as success, and a task failure or interruption is rethrown wrapped
   * in IllegalStateException.
   */
  public CSVResult(List<Future<TaskResult>> taskResults) {
    success = taskResults.stream().map(future -> {
      try {
        return future.get();
      } catch (Exception e) {
        throw new IllegalStateException(e) ;
      }
    }).allMatch(taskResult -> Boolean.TRUE.equals(taskResult.getResult()));
  }

  @Override
  public List<String> getLocalProps() {
    return Arrays.asList(
      "loader.input.filepath",
      "loader.input.protocol",
      "loader.csv.delimiter",
      "loader.csv.skipheader",
      "loader.protocol.auth.password",
      "loader.protocol.auth.username",
      "loader.sql.func.column",
      "loader.sql.func.name",
      "loader.sql.func.ref"
    ) ;
  }

  @Override
  public Boolean getSumResult() {
    return success ;
  }

  @Override
  public Optional<Configuration> getNextConfig(LoaderConf config) throws Exception {
    // No defaults are loaded, so only the copied properties reach the next run.
    Configuration tmp = new Configuration(false);
    tmp.clear();
    getRequiredProps().stream().filter(prop -> config.getConfig().get(prop) != null)
      .forEach(prop -> tmp.set(prop, config.getConfig().get(prop)));
    return Optional.of(tmp);
  }
}
