package com.zenvadex.loader.core;

import com.zenvadex.loader.jobResult.JobResult;

/**
 * Handle to one load job. Callers treat the return of waitForComplete as the job having finished.
 */
public interface LoaderJob {

    public JobResult waitForComplete() throws Exception;

}
