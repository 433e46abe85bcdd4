/*
 * Feign contract for running a named logic on another service: it posts the raw parameter text to
 * /logic/{logicName}, with a from-source header, and gets back an R envelope.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

public interface RemoteLogicService {
    @PostMapping("/logic/{logicName}")
    R<Object> run(@PathVariable("logicName") String logicName, @RequestBody String params, @RequestHeader("from-source") String source);
}
