/*
 * Node definition parsed by fastjson from dag_inst_node.dag_node. A definition without runTimeout
 * leaves it null.
 */
package com.alibaba.tesla.dag.repository.domain;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.tesla.dag.model.domain.dagnode.DagNodeDetailLocal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点定义, 存于 dag_inst_node.dag_node
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DagNodeDO {

    /**
     * 超时秒数
     */
    private Long runTimeout;

    private JSONObject inputParams;

    private JSONObject detail;

    /**
     * detail must be present, because a null detail throws NullPointerException here.
     */
    public DagNodeDetailLocal fetchDetailInterface() {
        return detail.toJavaObject(DagNodeDetailLocal.class);
    }
}
