/*
 * Keeps a data source name per thread, so a name set on one thread is never seen on another.
 */
package com.af.v4.system.common.datasource;

public class DynamicDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    public static void setDataSource(String name) {
        DATA_SOURCE.set(name);
    }

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }
}
