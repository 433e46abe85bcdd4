/*
 * Wraps a Redisson client to read and write a bucket with a time-to-live in seconds, and to run a
 * task under a distributed lock whose name is the key prefixed with lock:.
 */
package com.af.v4.system.common.redis;

import com.af.v4.system.common.core.exception.ServiceException;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

@Component
public class RedisService {
    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Object get(String key) {
        return redissonClient.getBucket(key).get();
    }

    public void set(String key, Object value, long seconds) {
        redissonClient.getBucket(key).set(value, Duration.ofSeconds(seconds));
    }

    /**
     * Waits up to waitSeconds for the lock and holds it for at most leaseSeconds. If the lock is
     * not acquired, or the wait is interrupted, it throws a ServiceException with code 500 and
     * does not run the task.
     */
    public void lock(String key, long waitSeconds, long leaseSeconds, Runnable runnable) {
        RLock lock = redissonClient.getLock("lock:" + key);
        try {
            if (!lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS)) {
                throw new ServiceException("获取锁失败: " + key, 500);
            }
        } catch (InterruptedException e) {
            throw new ServiceException("获取锁被中断: " + key, 500);
        }
        try {
            runnable.run();
        } finally {
            lock.unlock();
        }
    }
}
