/*
 * Boots the Spring application and scans every component under com.alibaba.tesla, not only this
 * class's own package.
 */
package com.alibaba.tesla.dag;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.alibaba.tesla")
public class DagApplication {

    public static void main(String[] args) {
        SpringApplication.run(DagApplication.class, args);
    }
}
