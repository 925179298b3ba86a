/*
 * Binds settings under the tesla.buc.user.cache prefix: cache type (local by default), key prefix,
 * separate local and remote expiry values, a time unit, local capacity and an on/off switch.
 */
package com.alibaba.tesla.user.config;

import com.alibaba.tesla.user.enums.CacheType;

import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * With the default SECONDS unit, local expiry 12 * 60 * 60 is 43200 (12 hours) and remote expiry
 * 24 * 60 * 60 is 86400 (24 hours).
 */
@Data
@ConfigurationProperties("tesla.buc.user.cache")
public class CacheProperties {

    /**
     * 缓存类型
     */
    private CacheType type = CacheType.LOCAL;

    /**
     * KEY 前缀
     */
    private String prefixKey = "tesla_buc_user_";

    /**
     * 本地缓存失效时间
     */
    private long localExpire = 12 * 60 * 60;

    /**
     * 远程缓存失效时间
     */
    private long expire = 24 * 60 * 60;

    /**
     * 缓存时间单位
     */
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * 本地缓存容量
     */
    private int localLimit = 100;

    /**
     * 是否开启
     */
    private boolean enabled = true;

}
