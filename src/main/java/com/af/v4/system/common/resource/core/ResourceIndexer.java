/*
 * Caches classpath text files as UTF-8 strings, keyed first by resource type and then by alias, so
 * each alias is loaded only once per process.
 */
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.ClassPathResource;

public class ResourceIndexer {
    private static final Map<ResourceType, Map<String, String>> INDEX = new ConcurrentHashMap<>();

    public static String getString(ResourceType type, String alias, String path) {
        // Only the alias is the key, so a later call with the same alias but a different path gets
        // the first text. If the read fails, the exception leaves computeIfAbsent, nothing is
        // stored, and the next call tries again.
        return INDEX.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).computeIfAbsent(alias, k -> {
            try {
                return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ServiceException("资源文件读取失败: " + path, 500);
            }
        });
    }
}
