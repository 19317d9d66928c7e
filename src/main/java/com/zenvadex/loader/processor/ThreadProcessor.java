/*
 * Runs a loader job on a local thread pool: tasks are split when the job is created, and running
 * the job executes them all, waits for them and hands their futures to JobResult.create for the
 * mode-specific summary.
 */
package com.zenvadex.loader.processor;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.core.LoaderJob;
import com.zenvadex.loader.core.LoaderProcessor;
import com.zenvadex.loader.jobResult.JobResult;
import com.zenvadex.loader.task.Task;
import com.zenvadex.loader.task.TaskFactory;
import com.zenvadex.loader.task.TaskResult;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadProcessor extends LoaderProcessor {
  private static final Log LOG = LogFactory.getLog(ThreadProcessor.class);

  public ThreadProcessor(LoaderConf config) {
    super(config);
  }

  @Override
  public LoaderJob createJob() throws Exception {
    // Splitting happens here, so splitting errors surface from createJob rather than when the job
    // runs.
    List<Task> tasks = new TaskFactory(getConfig()).splitTasks();
    return () -> {
      int processCount = getConfig().getProcessCount() ;
      LOG.info("start thread pool size:" + processCount);
      ExecutorService service = Executors.newFixedThreadPool(processCount);
      LOG.info("running all tasks");
      // invokeAll blocks until every task finishes, so the futures handed on are already complete;
      // processCount must be positive or the pool cannot be built.
      List<Future<TaskResult>> results = service.invokeAll(tasks);
      service.shutdown();

      try {
        LOG.info("waiting pool shutdown");
        service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
      } catch (InterruptedException e) {
        LOG.error(e);
        throw new RuntimeException(e);
      }
      return JobResult.create(getConfig(), results);
    };
  }
}
