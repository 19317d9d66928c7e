/*
 * Checks a loader configuration for the properties its input mode needs before any processing
 * starts. create returns one lambda per mode, and each lambda runs chkRequired. That check tests
 * the common output properties first, then the mode's own list, and throws an unchecked
 * ValidationException at the first unset property. The two incremental modes also demand either a
 * time length or an explicit end time.
 */
package com.zenvadex.loader.config.validator;

import com.zenvadex.loader.core.LoaderConf;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;

public interface Validator {

    static class ValidationException extends RuntimeException {

        public ValidationException(String msg) {
            super(msg);
        }

    }

    /**
     * Needed by every mode: the mode itself, the target database URL and the output table.
     */
    final static List<String> REQUIRED_PROPS = Arrays.asList(
            LoaderConf.LOADER_MODE,
            LoaderConf.LOADER_DATABASE_TARGET_URL,
            LoaderConf.LOADER_OUTPUT_TABLE
    );

    void validate(Configuration config);

    static Validator create(LoaderConf.Mode mode) {
        switch (mode) {
            case CSV:
                return config ->
                        chkRequired(config, Arrays.asList(LoaderConf.LOADER_INPUT_FILEPATH));
            case SQL_QUERY:
                return config ->
                        chkRequired(config, Arrays.asList(LoaderConf.LOADER_DATABASE_INPUT_BASE_SQL,
                                LoaderConf.LOADER_DATABASE_SOURCE_URL));
            case INCR_SINGLE_COL:
                return config -> {
                    chkRequired(config, Arrays.asList(LoaderConf.LOADER_DATABASE_INPUT_TABLE,
                            LoaderConf.LOADER_QUERY_TIME_COLUMN,
                            LoaderConf.LOADER_QUERY_LAST_TIME,
                            LoaderConf.LOADER_DATABASE_SOURCE_URL));
                    // Either property is enough. With no end time given, LoaderConf derives it as
                    // last time plus the time length.
                    if (config.get(LoaderConf.LOADER_QUERY_TIME_LENGTH) == null
                            && config.get(LoaderConf.LOADER_QUERY_END_TIME) == null) {
                        throw new ValidationException("config need either property \"" + LoaderConf.LOADER_QUERY_TIME_LENGTH + "\" or \"" + LoaderConf.LOADER_QUERY_END_TIME + "\"");
                    }
                };
            // Unlike INCR_SINGLE_COL, this mode needs a start time rather than a last time, plus
            // the reference table, reference column and keypairs path.
            case INCR_WITH_KEY:
                return config -> {
                    chkRequired(config, Arrays.asList(LoaderConf.LOADER_DATABASE_INPUT_TABLE,
                            LoaderConf.LOADER_QUERY_TIME_COLUMN,
                            LoaderConf.LOADER_QUERY_START_TIME,
                            LoaderConf.LOADER_DATABASE_SOURCE_URL,
                            LoaderConf.LOADER_QUERY_REF_TABLE,
                            LoaderConf.LOADER_QUERY_REF_COL,
                            LoaderConf.LOADER_KEYPAIRS_PATH));
                    if (config.get(LoaderConf.LOADER_QUERY_TIME_LENGTH) == null
                            && config.get(LoaderConf.LOADER_QUERY_END_TIME) == null) {
                        throw new ValidationException("config need either property \"" + LoaderConf.LOADER_QUERY_TIME_LENGTH + "\" or \"" + LoaderConf.LOADER_QUERY_END_TIME + "\"");
                    }
                };
            default:
                throw new RuntimeException("not supported mode validator");
        }
    }

    static void chkRequired(Configuration config, List<String> props) {
        // The common list is streamed first. For example, a CSV config lacking both loader.mode
        // and loader.input.filepath reports loader.mode.
        Stream.concat(REQUIRED_PROPS.stream(), props.stream()).forEach((prop) -> {
            if (config.get(prop) == null) {
                throw new ValidationException("config need property: " + prop);
            }
        });
    }

}
