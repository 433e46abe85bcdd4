/*
 * Loads logic definitions from the classpath file logic.xml when the bean is constructed, and
 * looks them up by alias. Each logic element becomes a map of its XML attributes, and getValue
 * turns that map into a typed LogicResource with path, cache flag, cache key and time.
 * PluginMapper reuses readXml to read plugin.xml in the same way.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

@Component
public class LogicMapper {
    /**
     * Keyed by the alias attribute. A later element with the same alias replaces an earlier one,
     * and an element without an alias is stored under the null key.
     */
    private final Map<String, Map<String, String>> resMap = new HashMap<>();

    public LogicMapper() {
        for (Map<String, String> res : readXml("logic.xml", "logic")) {
            resMap.put(res.get("alias"), res);
        }
    }

    /**
     * Reads only the attributes of each matching element, ignoring child elements and text. Any
     * I/O or parse failure becomes a ServiceException with code 500.
     */
    static List<Map<String, String>> readXml(String file, String tag) {
        List<Map<String, String>> list = new ArrayList<>();
        try (InputStream in = new ClassPathResource(file).getInputStream()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attrs = nodes.item(i).getAttributes();
                Map<String, String> res = new HashMap<>();
                for (int j = 0; j < attrs.getLength(); j++) {
                    res.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
                }
                list.add(res);
            }
        } catch (Exception e) {
            throw new ServiceException("资源文件读取失败: " + file, 500);
        }
        return list;
    }

    /**
     * Returns the raw attribute map, or null for an unknown alias.
     */
    public Map<String, String> getRes(String alias) {
        return resMap.get(alias);
    }

    public LogicResource getValue(String alias) {
        // An unknown alias falls back to an empty map, which gives a resource with a null path,
        // cache false and time 0 instead of null. For example, cache="true" time="60" gives true
        // and 60. A time value that is not a number throws NumberFormatException.
        Map<String, String> res = resMap.getOrDefault(alias, Map.of());
        return new LogicResource(alias, res.get("path"), Boolean.parseBoolean(res.get("cache")),
                res.get("cacheKey"), Long.parseLong(res.getOrDefault("time", "0")));
    }

    /**
     * The getters repeat the record accessors under bean-style names.
     */
    public record LogicResource(String alias, String path, boolean cache, String cacheKey, long time) {
        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        public boolean getCache() {
            return cache;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public long getTime() {
            return time;
        }
    }
}
