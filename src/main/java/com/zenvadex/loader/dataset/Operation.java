/*
 * Declares a callback that acts on a single dataset Column and returns nothing.
 */
package com.zenvadex.loader.dataset;

public interface Operation
{   
    public void run(Dataset.Column column);
}
