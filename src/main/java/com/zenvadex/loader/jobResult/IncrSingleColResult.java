/*
 * Summarizes an incremental load over one time column: the constructor reduces the tasks' Long
 * results to the largest time seen, and getNextConfig copies the required properties and chooses
 * loader.query.last.time for the next run. That choice depends on the maximum and on whether the
 * source still holds rows after the input end time, which getNextTime asks a short-lived DBClient.
 */
package com.zenvadex.loader.jobResult;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.dbClient.DBClient;
import com.zenvadex.loader.task.TaskResult;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class IncrSingleColResult extends JobResult<Long> {
  private final Log LOG = LogFactory.getLog(IncrSingleColResult.class);
  private long maxTime = 0 ;

  public IncrSingleColResult(List<Future<TaskResult>> taskResults) {
    // Each task result must be a non-null Long, and an empty task list makes get() throw
    // NoSuchElementException.
    maxTime = taskResults.stream().map(future -> {
      try {
        return (Long) future.get().getResult() ;
      } catch (Exception ex) {
        throw new IllegalStateException(ex) ;
      }
    }).max((l1, l2) -> l1.compareTo(l2)).get() ;
    // Success is set unconditionally once the maximum is found.
    jobSucceed();
  }

  @Override
  public Long getSumResult() {
    return maxTime ;
  }

  @Override
  public Optional<Configuration> getNextConfig(LoaderConf config) throws ClassNotFoundException, SQLException {
    Configuration tmp = new Configuration(false);
    tmp.clear();
    getRequiredProps().stream().filter(prop -> config.getConfig().get(prop) != null)
      .forEach(prop -> tmp.set(prop, config.getConfig().get(prop)));

    Optional<Long> nextTime = getNextTime(config);

    String timeString = null ;

    // A maximum above zero means rows were read. With maximum 500 and later rows present, the
    // input end time is stored; with none present, 500 is stored. With maximum 0 and the next row
    // at 800, 799 is stored.
    if (getSumResult() > 0 && nextTime.isPresent()){
      LOG.info("get time from data, there's more data in future, set last.time to endtime");
      timeString = LoaderConf.TIME_SDF.format(config.getInputEndTime());
    }else if (getSumResult() > 0 && !nextTime.isPresent()){
      LOG.info("get time from data, but no future data, so set last.time to the maxtime in data");
      timeString = LoaderConf.TIME_SDF.format(getSumResult());
    }else if (getSumResult() == 0 && nextTime.isPresent()){
      LOG.info("no data this time, but got data in future, set last.time to nexttime-1");
      timeString = LoaderConf.TIME_SDF.format(nextTime.get()-1);
    }else if (getSumResult() == 0 && !nextTime.isPresent()){
      LOG.info("not data this time, neither future! so stick to the same last.time");
      timeString = config.getConfig().get("loader.query.last.time") ;
    }

    // Reached when the maximum is negative, or when no rows exist and the current config has no
    // last.time.
    if (timeString == null){
      throw new RuntimeException("Failed to set the last time for next loader config");
    }

    tmp.set("loader.query.last.time", timeString);
    return Optional.of(tmp);
  }

  @Override
  public List<String> getLocalProps() {
    return Arrays.asList(
      "loader.database.source.url" ,
      "loader.database.input.table" ,
      "loader.query.time.column" ,
      "loader.query.time.length"
    ) ;
  }

  private Optional<Long> getNextTime(LoaderConf config) throws ClassNotFoundException, SQLException {
    String inputUrl = config.getInputURL();
    try (DBClient input = DBClient.create(inputUrl)) {
      return input.getNextTime(config, config.getInputEndTime()) ;
    }
  }

}
