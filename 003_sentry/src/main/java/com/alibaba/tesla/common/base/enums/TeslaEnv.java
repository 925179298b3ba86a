package com.alibaba.tesla.common.base.enums;

/**
 * The environment that the program runs in.
 */
public enum TeslaEnv {

    DAILY,

    PRE,

    PROD

}
