/*
 * Integration tests for LogicService, running on the defined port, with Redis reached through
 * Redisson. They cover lookup by name, parameter parsing from text, plugins and nested logic,
 * error reporting, data-source switching, result caching, asynchronous runs and remote runs.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.LogicExample;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.constant.CacheKey;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(classes = LogicExample.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class LogicServiceTest {
    @Autowired
    LogicService logicService;
    @Autowired
    RedissonClient redissonClient;

    /**
     * Casts the result, so use it only for logics that return a JSONObject.
     */
    JSONObject run(String name, JSONObject param) {
        return (JSONObject) logicService.run(name, param);
    }

    @Test
    void runsLogicByName() {
        assertEquals(5, run("add", new JSONObject("{a: 2, b: 3}")).getInt("sum"));
        // x * 2 with x=4 gives 8. A null result is expected to come back as an empty string.
        assertEquals(8, logicService.runExpression("x * 2", Map.of("x", 4)));
        assertEquals("", logicService.runExpression("null", Map.of()));
    }

    @Test
    void buildsParamsFromText() {
        // Text that starts with < after trimming is expected to be passed as XML under key xml,
        // with the surrounding spaces removed.
        assertEquals("<a>1</a>", ((JSONObject) logicService.run("echo", " <a>1</a> ")).getString("xml"));
        // A JSON object with a data key is expected to be unwrapped to that data, with the
        // original text kept under standardData.
        JSONObject data = (JSONObject) logicService.run("echo", "{\"data\": {\"a\": 1}}");
        assertEquals(1, data.getInt("a"));
        assertEquals(1, new JSONObject(data.getString("standardData")).getJSONObject("data").getInt("a"));
        // A JSON array is expected under key arr, so [1, 2] gives length 2.
        assertEquals(2, ((JSONObject) logicService.run("echo", "[1, 2]")).getJSONArray("arr").length());
    }

    @Test
    void runsPluginAndNestedLogic() {
        // With no data source named, nested is expected to see master.
        assertEquals("master", run("nested", new JSONObject()).getString("dataSource"));
    }

    @Test
    void reportsErrors() {
        // An unknown name is expected to fail as a plain ServiceException with code 400.
        ServiceException unknown = assertThrows(ServiceException.class, () -> run("nowhere", new JSONObject()));
        assertEquals("业务逻辑未找到: nowhere", unknown.getMessage());
        assertEquals(400, unknown.getCode());
        LogicException failed = assertThrows(LogicException.class, () -> run("fail", new JSONObject()));
        assertTrue(failed.toString().contains("Logic[fail]"));
        // For lost, the inner not-found error is expected to keep its 400 code and message on the
        // outer LogicException.
        LogicException nested = assertThrows(LogicException.class, () -> run("lost", new JSONObject()));
        assertEquals(400, nested.getCode());
        assertEquals("业务逻辑未找到: nowhere", nested.getMessage());
    }

    @Test
    void runsOnDataSource() {
        // slave is expected to switch data source and to run on a logic-async- thread.
        JSONObject mapped = run("slave", new JSONObject());
        assertEquals("slave", mapped.getString("dataSource"));
        assertTrue(mapped.getString("thread").startsWith("logic-async-"));
        // A third argument names the data source directly.
        assertEquals("report", ((JSONObject) logicService.run("where", new JSONObject(), "report")).getString("dataSource"));
        assertThrows(LogicException.class, () -> logicService.run("fail", new JSONObject(), "slave"));
        assertEquals("slave", ((JSONObject) logicService.run("nested", new JSONObject(), "slave")).getString("outer"));
    }

    @Test
    void cachesResult() {
        // A fresh id keeps entries cached by earlier runs from being hit.
        long id = System.nanoTime();
        int first = run("count", new JSONObject().put("id", id)).getInt("run");
        // run comes from a call counter, so an equal second value shows that the cached result was
        // returned.
        assertEquals(first, run("count", new JSONObject().put("id", id)).getInt("run"));
        // The key uses the map form of the params, so id 42 gives logicData:count:{id=42}, not
        // JSON text.
        String key = CacheKey.getLogicDataCacheKey("count", "{id=" + id + "}");
        assertTrue(redissonClient.getBucket(key).remainTimeToLive() > 0);
        // A different id gives a different key, so the logic runs again.
        assertNotEquals(first, run("count", new JSONObject().put("id", id + 1)).getInt("run"));
        int shared = run("shared", new JSONObject().put("id", id).put("x", 1)).getInt("run");
        // shared is expected to cache by id alone, so changing x from 1 to 2 still hits the same
        // entry.
        assertEquals(shared, run("shared", new JSONObject().put("id", id).put("x", 2)).getInt("run"));
        // cacheTime 0 in the params is expected to keep nothing, so the two runs differ.
        JSONObject noKeep = new JSONObject().put("id", id).put("cacheTime", 0);
        assertNotEquals(run("count", noKeep).getInt("run"), run("count", noKeep).getInt("run"));
        assertThrows(LogicException.class, () -> run("cachedFail", new JSONObject()));
        // After the failing cached logic, its lock must be free.
        assertFalse(redissonClient.getLock("lock:" + CacheKey.getLogicDataCacheKey("cachedFail", "{}")).isLocked());
    }

    @Test
    void runsAsync() throws Exception {
        assertTrue(((JSONObject) logicService.runAsync("where", "{}").get()).getString("thread").startsWith("logic-async-"));
        // An unknown logic is expected to give a null result instead of a failed future.
        assertNull(logicService.runAsync("nowhere", new JSONObject()).get());
        // Twenty slave runs exceed the eight core threads, and the zero-capacity queue starts
        // extra threads; each run must finish within nine seconds.
        for (var future : Stream.generate(() -> logicService.runAsync("slave", "{}")).limit(20).toList()) {
            assertNotNull(future.get(9, TimeUnit.SECONDS));
        }
    }

    @Test
    void runsRemotely() {
        assertEquals(5, logicService.remoteRun("af-logic", "add", "{\"a\": 2, \"b\": 3}").getInt("sum"));
        assertEquals(7, logicService.remoteRun("af-logic", "add", new JSONObject("{a: 3, b: 4}")).getInt("sum"));
        // A remote not-found error is expected to come back as a LogicException that carries the
        // remote message.
        LogicException failed = assertThrows(LogicException.class, () -> logicService.remoteRun("af-logic", "nowhere", "{}"));
        assertEquals("业务逻辑未找到: nowhere", failed.getMessage());
    }
}
