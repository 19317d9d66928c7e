/*
 * Common base of the splitters: keeps the loader configuration for subclasses and declares
 * splitTasks, which divides one job into independent tasks.
 */
package com.zenvadex.loader.task.splitter;

import com.zenvadex.loader.core.LoaderConf;
import com.zenvadex.loader.task.Task;

import java.util.List;

public abstract class Splitter {

    private final LoaderConf conf;

    public Splitter(LoaderConf conf) {
        this.conf = conf;
    }

    public LoaderConf getConf() {
        return this.conf;
    }

    public abstract List<Task> splitTasks() throws Exception;

}
