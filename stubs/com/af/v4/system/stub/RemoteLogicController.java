// Stand-in for the remote service of remoteRun: runs the posted logic here.
package com.af.v4.system.stub;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;

import org.json.JSONObject;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteLogicController {
    private final LogicService logicService;

    public RemoteLogicController(LogicService logicService) {
        this.logicService = logicService;
    }

    @PostMapping("/logic/{logicName}")
    public R<Object> run(@PathVariable String logicName, @RequestBody String params) {
        try {
            Object result = logicService.run(logicName, params);
            return new R<>(200, "成功", result instanceof JSONObject json ? json.toMap() : result);
        } catch (ServiceException e) {
            return new R<>(e.getCode(), e.getMessage(), null);
        }
    }
}
