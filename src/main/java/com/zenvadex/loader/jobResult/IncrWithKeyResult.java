/*
 * Summarizes an incremental load tracked per key: each task returns a KeyListConsumer, and the
 * constructor collects each key's maximum time into keyMap. getNextConfig copies the required
 * properties, writes keyMap to the file named by loader.keypairs.path through IncrWithKeySplitter,
 * and returns the copied properties.
 */
package com.zenvadex.loader.jobResult;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.task.TaskResult;
import com.zenvadex.loader.task.splitter.IncrWithKeySplitter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class IncrWithKeyResult extends JobResult<Map<String, Long>> {
  private final Log LOG = LogFactory.getLog(IncrWithKeyResult.class);
  private final Map<String, Long> keyMap = new HashMap<>() ;

  /**
   * Futures are read in list order, so if two tasks report the same key the later one's time wins;
   * a task failure is rethrown as IllegalStateException.
   */
  public IncrWithKeyResult(List<Future<TaskResult>> taskResults) {
    taskResults.stream().forEach(future -> {
      try {
        KeyListConsumer pair = (KeyListConsumer) future.get().getResult() ;
        keyMap.put(pair.getKey() , pair.getMaxTime()) ;
      } catch (Exception e) {
        throw new IllegalStateException(e) ;
      }
    });
  }

  @Override
  public List<String> getLocalProps() {
    return Arrays.asList(
            "loader.database.source.url",
            "loader.database.input.table",
            "loader.query.time.column",
            "loader.query.time.length",
            "loader.query.start.time",
            "loader.query.ref.table" ,
            "loader.query.ref.col" ,
            "loader.keypairs.path"
    ) ;
  }

  @Override
  public Map<String, Long> getSumResult() {
    return keyMap;
  }

  @Override
  public Optional<Configuration> getNextConfig(LoaderConf config) throws Exception {
    Configuration tmp = new Configuration(false);
    tmp.clear();
    getRequiredProps().stream().filter(prop -> config.getConfig().get(prop) != null)
            .forEach(prop -> tmp.set(prop, config.getConfig().get(prop)));
    // loader.keypairs.path must be in the current config because it is read from the copy; the
    // FileOutputStream replaces any earlier contents of the file.
    File file = new File(tmp.get("loader.keypairs.path"));
    IncrWithKeySplitter.saveLastTimeMap(new DataOutputStream(new FileOutputStream(file)), keyMap);
    return Optional.of(tmp);
  }

  /**
   * Pairs a key with the time it started from; maxTime stays null until consume is called, so
   * getMaxTime returns null for a consumer never given a time.
   */
  public static class KeyListConsumer {
    private final String key ;
    private final Long lastTime ;
    private Long maxTime ;

    public KeyListConsumer(String key, Long lastTime) {
      this.key = key;
      this.lastTime = lastTime;
    }

    @Override
    public String toString() {
      return "KeyListConsumer key: " + key + " ,lastTime: " + lastTime;
    }

    public String getKey() {
      return key;
    }

    public Long getMaxTime() {
      return maxTime;
    }

    public void consume(Long nextTime) {
      // The larger of the two, so a key whose window held no rows (nextTime 0) keeps its
      // lastTime; lastTime must be non-null.
      if (lastTime.compareTo(nextTime) >= 0){
        maxTime = lastTime ;
      }else {
        maxTime = nextTime ;
      }
    }
  }
}
