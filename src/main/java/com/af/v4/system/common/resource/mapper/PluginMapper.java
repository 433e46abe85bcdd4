/*
 * When the class is first loaded, creates one instance of each class listed in plugin.xml and
 * keeps the instances by alias. Each class needs a public no-argument constructor. Any reflection
 * failure stops class initialisation, so later uses of PluginMapper fail as well.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

public class PluginMapper {
    public static final Map<String, Object> pluginMap = new HashMap<>();

    static {
        for (Map<String, String> res : LogicMapper.readXml("plugin.xml", "plugin")) {
            try {
                pluginMap.put(res.get("alias"), Class.forName(res.get("class")).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new ServiceException("插件加载失败: " + res.get("class"), 500);
            }
        }
    }
}
