package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;

import java.util.Map;

import org.json.JSONObject;

public record R<T>(Integer code, String msg, T data) {
    public JSONObject parseResponseJson() {
        if (code != 200) {
            throw new ServiceException(msg, code);
        }
        return new JSONObject((Map<?, ?>) data);
    }
}
