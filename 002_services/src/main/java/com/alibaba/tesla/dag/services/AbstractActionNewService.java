/*
 * Builds a node's input by copying the instance's global params into a new object and then laying
 * the node definition's inputParams over them, so node keys win on a clash.
 */
package com.alibaba.tesla.dag.services;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.tesla.dag.repository.domain.DagInstDO;
import com.alibaba.tesla.dag.repository.domain.DagInstNodeDO;

public abstract class AbstractActionNewService {

    /**
     * 节点输入: 实例的全局参数, 再叠加节点定义的 inputParams
     */
    public static JSONObject inputParams(DagInstDO dagInstDO, DagInstNodeDO dagInstNode) {
        JSONObject params = new JSONObject();
        params.putAll(dagInstDO.fetchGlobalParamsJson());
        JSONObject inputParams = dagInstNode.fetchDagNode().getInputParams();
        if (inputParams != null) {
            // Example: global {g: global, in: overridden} plus input {in: input} gives {g: global,
            // in: input}. A definition without inputParams leaves the global params as they are.
            params.putAll(inputParams);
        }
        return params;
    }
}
