/*
 * Declares a single-method callback that maps a value of type V to a Boolean result.
 */
package com.zenvadex.loader.dataset;

public interface BoolOperation<V> 
{   
    public Boolean run(V value);
}
