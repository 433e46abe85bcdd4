/*
 * Test plugin that reports the calling thread's data source name and thread name. It also counts
 * calls on one shared counter, so the first call to next returns 1.
 */
package com.af.v4.system;

import com.af.v4.system.common.datasource.DynamicDataSource;

import java.util.concurrent.atomic.AtomicInteger;

public class EnvPlugin {
    private final AtomicInteger runs = new AtomicInteger();

    public String dataSource() {
        return DynamicDataSource.getDataSource();
    }

    public String thread() {
        return Thread.currentThread().getName();
    }

    public int next() {
        return runs.incrementAndGet();
    }
}
