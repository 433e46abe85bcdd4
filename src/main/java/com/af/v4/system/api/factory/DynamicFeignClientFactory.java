/*
 * Builds Feign clients at run time for a service name the caller chooses, using the Spring
 * context's Feign configuration. The method keeps no cache, so each call runs the builder again
 * and returns a new client.
 */
package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DynamicFeignClientFactory<T> {
    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    public T getFeignClient(Class<T> type, String serviceName) {
        return feignClientBuilder.forType(type, serviceName).build();
    }
}
