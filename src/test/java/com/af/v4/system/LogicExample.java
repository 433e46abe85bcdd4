/*
 * Starts the application and runs one logic twice, first locally and then through the af-logic
 * service. args[0] is the logic name and args[1] is its parameter text. The context closes after
 * both results are printed.
 */
package com.af.v4.system;

import com.af.v4.system.common.logic.service.LogicService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class LogicExample {
    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(LogicExample.class, args)) {
            LogicService logicService = context.getBean(LogicService.class);
            System.out.println("本地执行结果: " + logicService.run(args[0], args[1]));
            System.out.println("远程执行结果: " + logicService.remoteRun("af-logic", args[0], args[1]));
        }
    }
}
