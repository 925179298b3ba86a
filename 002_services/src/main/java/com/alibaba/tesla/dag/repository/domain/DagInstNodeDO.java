/*
 * Holds a dag_inst_node row. The node definition is stored as JSON text, and fetchDagNode parses
 * it into a new DagNodeDO on each call, giving null when the column is null.
 */
package com.alibaba.tesla.dag.repository.domain;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表 dag_inst_node
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DagInstNodeDO {

    private Long id;

    private Long dagInstId;

    private String nodeId;

    private Long retryTimes;

    private String status;

    /**
     * 节点定义 JSON
     */
    private String dagNode;

    public DagNodeDO fetchDagNode() {
        return JSONObject.parseObject(dagNode, DagNodeDO.class);
    }
}
