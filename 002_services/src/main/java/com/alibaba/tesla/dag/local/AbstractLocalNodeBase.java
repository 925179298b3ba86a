/*
 * Base for nodes that run in this process. A subclass reads its context from the public fields and
 * returns a DagInstNodeRunRet from run, or throws. Nothing here sets the fields, so whatever runs
 * a node must fill them before calling run. A node may change globalParams, or set isDeleteParams,
 * to shape what gets recorded afterwards.
 */
package com.alibaba.tesla.dag.local;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.tesla.dag.model.domain.dagnode.DagInstNodeRunRet;

/**
 * 本地节点基类, 子类按类名注册到 ClassService
 */
public abstract class AbstractLocalNodeBase {

    public Long dagInstId;

    public Long dagInstNodeId;

    public String nodeId;

    /**
     * 父实例中启动本实例的节点 ID, 顶层实例为 null
     */
    public String fatherNodeId;

    public JSONObject params;

    public JSONObject globalParams;

    public JSONObject globalVariable;

    public JSONObject globalResult;

    public long lastGlobalVariableTimestamp;

    public long retryTimes;

    public long instanceCreateTimestamp;

    public long actRunTimestamp;

    /**
     * 超时秒数, 0 为不限
     */
    public long realRunTimeout;

    /**
     * 为 true 时记录 __DEL__ 代替全局参数
     */
    public boolean isDeleteParams;

    public abstract DagInstNodeRunRet run() throws Exception;
}
