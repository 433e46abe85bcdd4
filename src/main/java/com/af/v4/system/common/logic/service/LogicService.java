/*
 * Runs named logic scripts and returns their results. run finds the logic resource and picks its
 * data source, then either serves the result from a Redis cache keyed by logic name and parameters
 * or calls action, which evaluates the script with the data, a logger, Redis and this service as
 * variables. Work on a data source other than master runs on the async executor, with the thread's
 * data source switched and restored. logicMonitor wraps both local scripts and Feign remote calls:
 * it turns failures into LogicException and logs the elapsed time at a level chosen by duration.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring runs each public method in a transaction that rolls back on any Exception, not only on
 * unchecked ones.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    /**
     * Handed to every script as its "log" variable.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);
    private final LogicNewTranService logicNewTranService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final RedisService redisService;
    private final LogicMapper logicMapper;
    /**
     * Shared by runAsync and by logic that runs on a data source other than master.
     */
    private final ThreadPoolTaskExecutor taskExecutor;

    public LogicService(LogicNewTranService logicNewTranService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory, RedisService redisService, LogicMapper logicMapper, @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor) {
        this.logicNewTranService = logicNewTranService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.redisService = redisService;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
    }

    /**
     * An explicit dataSourceName wins. When it is null, the resource's mapped "dataSource" entry
     * is used, and "master" if there is none.
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        LogicMapper.LogicResource resource = logicMapper.getValue(logicName);
        String name = resource.getAlias();
        boolean cache = resource.getCache();
        String dataSource;
        if (dataSourceName == null) {
            Map<String, String> res = logicMapper.getRes(name);
            String mappingDataSource = null;
            if (res != null) {
                mappingDataSource = res.get("dataSource");
            }
            dataSource = Objects.requireNonNullElse(mappingDataSource, "master");
        } else {
            dataSource = dataSourceName;
        }
        LOGGER.info("维护信息: 开始执行Logic[" + name + "]，useCache: " + cache + "，params: " + param + "，dataSource：" + dataSource);


        if (cache) {
            // A TreeMap sorts the keys, so {b:1,a:2} and {a:2,b:1} both become "{a=2, b=1}" and
            // share one cache entry.
            Map<String, Object> params = new TreeMap<>(param.toMap());
            String resCacheKey = resource.getCacheKey();
            String paramsStr;
            if (Optional.ofNullable(resCacheKey).isPresent()) {
                // With a configured cacheKey, calls with the same value for that parameter share
                // an entry whatever their other parameters. If the parameter is absent, the key
                // name itself is used, so all such calls share one entry.
                paramsStr = params.containsKey(resCacheKey) ? params.get(resCacheKey).toString() : resCacheKey; // 如果包含key则获取data.get(key).toString(),否则就直接使用cacheKey
            }
            else {
                paramsStr = params.toString();
            }
            String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
            // First check without the lock, so a cache hit returns without locking.
            Object result = redisService.get(cacheKey);
            if (result != null) {
                LOGGER.info("维护信息: Logic[" + name + "]命中缓存");
                return result;
            }
            AtomicReference<Object> returnResult = new AtomicReference<>();
            redisService.lock(cacheKey, 60, 300, () -> {
                // Read again inside the lock callback, so a caller that waited while another
                // computed the value returns the stored result instead of running the logic a
                // second time.
                Object newResult = redisService.get(cacheKey);
                if (newResult == null) {
                    newResult = action(resource, param, dataSource);
                    long time;
                    if (newResult instanceof JSONObject resultObj) {
                        // A JSONObject result may carry its own cacheTime that overrides the
                        // resource time. For example, a result with cacheTime 0 is returned but
                        // not stored.
                        time = resultObj.optLong("cacheTime", resource.getTime());
                    }
                    else {
                        time = resource.getTime();
                    }
                    // 执行logic, 将对应结果缓存到redis
                    if (time > 0) {
                        redisService.set(cacheKey, newResult, time);
                        LOGGER.info("维护信息: Logic[" + name + "]缓存成功，存活时间：" + time + "秒");
                    }
                }
                else {
                    LOGGER.info("维护信息: Logic[" + name + "]命中缓存");
                }
                // The lambda cannot assign a local variable, so the result is passed out through
                // the AtomicReference.
                returnResult.set(newResult);
            });
            return returnResult.get();
        }
        else {
            return action(resource, param, dataSource);
        }


    }

    public Object run(String name, JSONObject param) {
        return this.run(name, param, null);
    }

    /**
     * The text goes through buildLogicParams first, so XML, a JSON array or a wrapped
     * {"data":{...}} body all reach run as a JSONObject.
     */
    public Object run(String name, String text) {
        return this.run(name, this.buildLogicParams(text));
    }

    /**
     * A failure is logged and the future completes with null rather than exceptionally, so callers
     * see null instead of the exception.
     */
    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        return CompletableFuture.supplyAsync(() -> run(name, param), taskExecutor)
                .exceptionally(throwable -> {
                    LOGGER.error("异步请求发生异常.", throwable);
                    return null;
                });
    }

    public CompletableFuture<Object> runAsync(String name, String text) {
        return runAsync(name, buildLogicParams(text));
    }

    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("维护信息: 开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);
        // The URL only labels the call in the timing log and in any LogicException. The Feign
        // client is looked up by serviceName, and the parsed response is cast to JSONObject.
        return (JSONObject) logicMonitor(logicName, "http://" + serviceName + "/logic/" + logicName, params, () -> {
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
            R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * A resource with no path is reported as a 400 ServiceException. Otherwise the script source
     * is loaded and evaluated with the built variables.
     */
    private Object action(LogicMapper.LogicResource resource, JSONObject param, String dataSourceName) {
        String name = resource.getAlias();
        String path = resource.getPath();
        if (Optional.ofNullable(path).isPresent()) {
            String source = ResourceIndexer.getString(ResourceType.LOGIC, name, path);
                // Copies the plugin map, so the per-call variables are added to a fresh map and
                // not to PluginMapper.pluginMap.
                Map<String, Object> params = new HashMap<>(PluginMapper.pluginMap);
                params.put("data", param);
                params.put("log", LOG4J_LOGGER);
                params.put("redis", redisService);
                params.put("logic", this);

        // 执行业务代码
        Supplier<Object> doBusiness = () -> {
            // 设置当前线程的数据源
            String previous = DynamicDataSource.getDataSource();
            DynamicDataSource.setDataSource(dataSourceName);
            // The restore is passed as the finally step, so the previous data source comes back
            // after success or failure.
            return logicMonitor(name, path, param.toString(), () -> runExpression(source, params), () -> DynamicDataSource.setDataSource(previous));
        };
        // Spring transactions are bound to the thread, so only the master case runs on the
        // caller's thread inside the caller's transaction.
        if (dataSourceName.equals("master")) {
            // 主数据源
            return doBusiness.get();
        }
        try {
            // get() reports a failure as an ExecutionException whose cause is the ServiceException
            // thrown here, and the catch below unwraps it.
            return CompletableFuture.supplyAsync(doBusiness, taskExecutor).exceptionally(throwable ->{
                throw (ServiceException) throwable.getCause();
            }).get();
        }
        catch (InterruptedException | ExecutionException e) {
            throw (ServiceException) e.getCause();
        }

        }
        else {
            throw new ServiceException("业务逻辑未找到: " + name, 400);
        }
    }

    public Object runExpression(String source, Map<String, Object> params) {
        // A null script result becomes an empty string, so on this path run returns "" rather than
        // null.
        return Optional.ofNullable(Expression.run(source, params)).orElse("");
    }

    /**
     * Inspects ex's cause, not ex itself. A reflective InvocationTargetException is unwrapped
     * first. A LogicException cause is kept as the nested exception, a ServiceException keeps its
     * message and code, and anything else is wrapped generically.
     */
    private ServiceException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof InvocationTargetException targetException) { // 如果原型是反射执行
            cause = targetException.getTargetException();                 // 则取被处理的异常
        }
        if (cause instanceof LogicException logicException) {
            return new LogicException(logicException.getMessage(), logicException.getCode(), ex, logicName, logicParams, logicPath, logicException);
        }
        else if (cause instanceof ServiceException serviceException) {
            return new LogicException(serviceException.getMessage(), serviceException.getCode(), ex, logicName, logicParams, logicPath);
        }
        return new LogicException(ex, logicName, logicParams, logicPath);
    }

    /**
     * Text inside angle brackets is passed as {"xml": text}. A JSON array becomes {"arr": array}.
     * Any other JSON value that is not an object leaves param null.
     */
    private JSONObject buildLogicParams(String text) {
        JSONObject param = null;
        text = text.trim();
        if (text.startsWith("<") && text.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", text);
        }
        else {
            Object json = new JSONTokener(text).nextValue();
            if (json instanceof JSONObject jsonObj) {
                param = jsonObj;
                // A "data" object is returned in place of the outer object, with standardData
                // added. For example, {"data":{"id":1},"x":2} yields
                // {"id":1,"standardData":"{\"data\":{\"id\":1},\"x\":2}"}.
                if (!param.isNull("data")) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject dataObj) {
                        param = dataObj;
                        // The text is parsed again because dataObj sits inside jsonObj.
                        // Serializing jsonObj after the put would include standardData inside
                        // itself.
                        param.put("standardData", new JSONObject(text).toString());
                    }
                }
            }
            else if (json instanceof JSONArray array) {
                param = new JSONObject();
                param.put("arr", array);
            }
        }
        return param;
    }

    /**
     * Any exception from process is rethrown as built by buildServiceException. finallyFun runs
     * before the timing log, whether process succeeded or failed.
     */
    private Object logicMonitor(String name, String path, String params, Process process, Finally finallyFun) {
        long begin = System.currentTimeMillis();
        try {
            return process.apply();
        } catch (Exception e) {
           throw buildServiceException(name, path, params, e);
        } finally {
            if (finallyFun != null) {
                finallyFun.apply();
            }
            long end = System.currentTimeMillis();
            long time = end - begin;
            String message = "维护信息: Logic[" + name + "]处理耗时:" + time;
            // At 8000 ms or more the time is logged as an error, from 4000 ms as a warning,
            // otherwise as info. For example, 5000 ms is logged as a warning.
            if (time >= 8000) {
                LOGGER.error(message);
            } else if (time >= 4000) {
                LOGGER.warn(message);
            } else {
                LOGGER.info(message);
            }
        }
    }

    private Object logicMonitor(String name, String path, String params, Process process) {
        return this.logicMonitor(name, path, params, process, null);
    }

    /**
     * The body whose return value logicMonitor passes back. Any exception it throws becomes a
     * LogicException.
     */
    @FunctionalInterface
    interface Process {
        Object apply();
    }

    /**
     * A cleanup step, such as restoring the data source, that logicMonitor always runs.
     */
    @FunctionalInterface
    interface Finally {
        void apply();
    }
}
