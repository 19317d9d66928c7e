/*
 * Base for the per-mode job summaries: it holds the success flag and the properties every mode
 * carries into the next run, and create picks the subclass from the configured mode. Subclasses
 * supply their own extra properties, their aggregate result and the next run's configuration.
 */
package com.zenvadex.loader.jobResult;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.task.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;

public abstract class JobResult<T> {
  protected List<String> REQUIRED_PROPS = Arrays.asList(
    "loader.mode",
    "loader.database.target.url",
    "loader.output.tablename",
    "loader.process.count",
    "loader.ignore.column.case" ,
    "loader.jdbc.write.thread" ,
    "loader.jdbc.batch.number"
  ) ;
  protected boolean success = false ;
  public boolean isSuccess(){
    return success ;
  }
  public void jobSucceed(){
    success = true ;
  }

  /**
   * Returns a new list on each call, shared properties first; a name listed in both places appears
   * twice.
   */
  public List<String> getRequiredProps(){
    List<String> props = new ArrayList<>(REQUIRED_PROPS) ;
    props.addAll(getLocalProps()) ;
    return props ;
  }

  public abstract List<String> getLocalProps() ;
  public abstract T getSumResult() ;
  public abstract Optional<Configuration> getNextConfig(LoaderConf config) throws Exception ;
  public static JobResult create(LoaderConf conf , List<Future<TaskResult>> taskResults) {
    LoaderConf.Mode mode = conf.getMode();
    switch (mode) {
      case CSV:
        return new CSVResult(taskResults);
      case SQL_QUERY:
        return new SqlQueryResult(taskResults);
      case INCR_SINGLE_COL:
        return new IncrSingleColResult(taskResults) ;
      case INCR_WITH_KEY:
        return new IncrWithKeyResult(taskResults) ;
      // Any mode without a case here fails when the result is built, after the tasks have already
      // run.
      default:
        throw new RuntimeException("not supported mode") ;
    }
  }
}
