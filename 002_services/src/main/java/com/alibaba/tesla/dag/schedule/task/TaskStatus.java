/*
 * Task run states. DagInstNodeStdDAO treats INIT and RUNNING as the unended ones.
 */
package com.alibaba.tesla.dag.schedule.task;

public enum TaskStatus {

    /**
     * 已记录, 未开始
     */
    INIT,

    RUNNING,

    SUCCESS,

    EXCEPTION

}
