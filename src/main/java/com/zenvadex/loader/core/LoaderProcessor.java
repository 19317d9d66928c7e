/*
 * Builds the processor that turns a validated LoaderConf into a runnable LoaderJob. Subclasses
 * supply createJob and read their settings through getConfig.
 */
package com.zenvadex.loader.core;

import com.zenvadex.loader.processor.ThreadProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LoaderProcessor {

    // logging setting
    protected static final Log LOG = LogFactory.getLog(LoaderProcessor.class);

    public static enum Mode {
        RUN,
        LOCAL
    }

    public static LoaderProcessor create(Mode mode, LoaderConf config) throws Exception {
        // Validation runs before any processor exists, so a bad config fails here. RUN and LOCAL
        // both yield a ThreadProcessor, and the mode is only logged.
        config.validate();
        LOG.info("create loader processor mode: " + mode);
        switch (mode) {
            case RUN:
            case LOCAL: {
                return new ThreadProcessor(config);
            }
            default:
                throw new RuntimeException("Unsupported processor mode");
        }
    }

    private final LoaderConf config;

    public LoaderProcessor(LoaderConf config) {
        this.config = config;
    }

    public final LoaderConf getConfig() {
        return this.config;
    }

    public abstract LoaderJob createJob() throws Exception;

}
