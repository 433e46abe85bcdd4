/*
 * Builds cache keys for logic results; for example, count with {id=7} gives
 * logicData:count:{id=7}.
 */
package com.af.v4.system.common.resource.constant;

public class CacheKey {
    public static String getLogicDataCacheKey(String logicName, String params) {
        return "logicData:" + logicName + ":" + params;
    }
}
