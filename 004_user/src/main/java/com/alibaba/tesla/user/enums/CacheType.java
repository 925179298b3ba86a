/*
 * Enumerates four cache type options: NONE, LOCAL, REMOTE and BOTH.
 */
package com.alibaba.tesla.user.enums;

/**
 * buc 用户缓存类型
 */
public enum CacheType {

    NONE,

    LOCAL,

    REMOTE,

    BOTH

}
