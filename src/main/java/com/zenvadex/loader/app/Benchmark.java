/*
 * Times one load job run with a fixed thread count and batch size. main reads a run mode and the
 * first config path, then adds that file onto an HBase configuration. It hands this to
 * runWithParam, which writes the two tuning values into the configuration, builds a processor and
 * waits for the job. The elapsed milliseconds are then logged.
 */
package com.zenvadex.loader.app;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.core.LoaderJob;
import com.zenvadex.loader.core.LoaderProcessor;
import com.zenvadex.loader.jobResult.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;

public class Benchmark {

    // logging setting
    private static final Log LOG = LogFactory.getLog(Benchmark.class);

    /**
     * Usage : <run mode> <config file>
     */
    public static void main(String[] args) throws Exception {
        
        // get config of command line
        Configuration conf = HBaseConfiguration.create();
        GenericOptionsParser optionParser = new GenericOptionsParser(conf, args);
        String[] remainingArgs = optionParser.getRemainingArgs();
        // Fewer than two positional arguments logs the usage line and exits with status 0. Any
        // config path after the first is ignored here.
        if (remainingArgs.length < 2) {
            LOG.warn("Usage: <run/local> <config path 1> <config path 2>...");
            System.exit(0);
        }
        
        // RUN or LOCAL in any letter case is accepted; any other word makes valueOf throw
        // IllegalArgumentException.
        LoaderProcessor.Mode mode = LoaderProcessor.Mode.valueOf(remainingArgs[0].toUpperCase());
        
        // initial job
        Configuration cloneConfig = new Configuration(conf);
        String configPath = remainingArgs[1];
        Path path = new Path(configPath);
        cloneConfig.addResource(path); 
        
        // run benchmark
        runWithParam(mode, cloneConfig, 5, 500);

    }

    public static JobResult runWithParam(LoaderProcessor.Mode mode, Configuration conf, int processCount, int batchNumber) throws Exception {
        
        // These must be set before LoaderConf is built, because its constructor copies the
        // Configuration. A process count below 5 is later raised to 5 by getProcessCount.
        conf.set(LoaderConf.LOADER_PROCESS_COUNT, Integer.toString(processCount));
        conf.set(LoaderConf.LOADER_JDBC_BATCH_NUMBER, Integer.toString(batchNumber));
        LoaderProcessor processor = LoaderProcessor.create(mode, new LoaderConf(conf));
        
        LOG.info("job start: process count:"+processCount+", batchNumber: "+batchNumber);
        // The measured span covers job creation and completion only, not the validation and
        // processor setup done above.
        long startTime = System.currentTimeMillis();
        LoaderJob job = processor.createJob();
        JobResult result = job.waitForComplete();
        long endTime = System.currentTimeMillis();
        LOG.info("job complele! from config: process count:"+processCount+", batchNumber: "+batchNumber+", time diff: " + (endTime - startTime) +"ms");

        return result;

    }

}
