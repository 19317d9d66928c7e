/*
 * Runs one load job per config file named on the command line, strictly one after another. Each
 * file gets its own copy of the base HBase configuration and is guarded by a sibling lock file
 * while its job runs. When a job finishes, its result may produce a follow-on configuration. That
 * configuration is written back over the same file, so the next invocation continues from where
 * this one stopped.
 */
package com.zenvadex.loader.app;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.core.LoaderJob;
import com.zenvadex.loader.core.LoaderProcessor;
import com.zenvadex.loader.jobResult.JobResult;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;

public class Loader {

    // logging setting
    private static final Log LOG = LogFactory.getLog(Loader.class);

    /**
     * Usage : <run mode> <config file>
     */
    public static void main(String[] args) throws Exception {
        
        // get config of command line
        Configuration conf = HBaseConfiguration.create();
        GenericOptionsParser optionParser = new GenericOptionsParser(conf, args);
        String[] remainingArgs = optionParser.getRemainingArgs();
        if (remainingArgs.length < 2) {
            LOG.warn("Usage: <run/local> <config path 1> <config path 2>...");
            System.exit(0);
        }
        LoaderProcessor.Mode mode = LoaderProcessor.Mode.valueOf(remainingArgs[0].toUpperCase());
        
        // build list of config path
        List<String> configPaths = new LinkedList<>();
        // Every positional argument after the mode is a config path, kept in command-line order.
        for (int i = 1; i != remainingArgs.length; i++) {
            configPaths.add(remainingArgs[i]);
        }
        
        while (!configPaths.isEmpty()) {
            Configuration cloneConfig = new Configuration(conf);
            String configPath = configPaths.remove(0);
            // If the lock file already exists, the constructor throws. Nothing catches it, so main
            // stops and the remaining paths are not loaded. The lock file is deleted on close even
            // when load throws.
            try (SimpleLock lock = new SimpleLock(configPath)) {
                load(mode, cloneConfig, configPath);
            }
            
        }

        LOG.info("loader end");
    }
    
    public static void load(LoaderProcessor.Mode mode, Configuration conf, String configPath) throws Exception {

        LOG.info("start loading from config: "+configPath);
        
        // load configuration
        
        Path path = new Path(configPath);
        // run
        LoaderProcessor processor = LoaderProcessor.create(mode, new LoaderConf(conf, path));
        LoaderJob job = processor.createJob();
        JobResult result = job.waitForComplete();
        
        LOG.info("job complele! from config: "+configPath);
        
        // create next config and overwrite the current one
        Optional<Configuration> optionConfig = processor.getConfig().createNextConfig(result);

        // An empty result leaves the config file untouched. Otherwise the new configuration must
        // still carry loader.mode for LoaderConf to accept it, and the file is then overwritten in
        // place through a local file stream.
        if (optionConfig.isPresent()) {
            Configuration config = optionConfig.get();
            LoaderConf nextConfig = new LoaderConf(config);
            LOG.info("write next config: "+configPath);
            nextConfig.writeXml(path);
        }

    }

    private static class SimpleLock implements Closeable {

        private final String path;
        private final File lockFile;

        /**
         * File.createNewFile creates the lock atomically and returns false if it already exists. A
         * second process pointing at the same config therefore fails here instead of loading it
         * twice.
         */
        SimpleLock(String configPath) throws IOException {
            this.path = configPath;
            this.lockFile = new File(configPath + ".lock");
            if (!lockFile.createNewFile()) {
                throw new IOException("The " + path + " cannot be used by more than one prcoess");
            }
        }

        void deleteOriginFile() {
            new File(path).delete();
        }

        String getStringPath() {
            return path;
        }

        Path getPath() {
            return new Path(path);
        }

        @Override
        public void close() throws IOException {
            lockFile.delete();
        }

    }

}
