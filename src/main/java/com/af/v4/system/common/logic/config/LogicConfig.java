/*
 * Defines the executor for asynchronous logic, with eight core threads named logic-async-.
 */
package com.af.v4.system.common.logic.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class LogicConfig {
    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        // A capacity of zero gives a SynchronousQueue, so when no thread is idle a new one starts
        // instead of the task waiting in a queue.
        executor.setQueueCapacity(0);
        executor.setThreadNamePrefix("logic-async-");
        return executor;
    }
}
