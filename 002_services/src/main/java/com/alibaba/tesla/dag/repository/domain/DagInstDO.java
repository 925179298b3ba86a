/*
 * Holds a dag_inst row whose JSON columns stay as text until a fetch method parses them. Each
 * fetch parses anew and returns a fresh object. A null or empty column yields an empty JSONObject
 * rather than null, so the result can be used without a check. Text that isn't valid JSON makes
 * fastjson throw.
 */
package com.alibaba.tesla.dag.repository.domain;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表 dag_inst
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DagInstDO {

    private Long id;

    private String globalParams;

    private String globalVariable;

    private String globalResult;

    /**
     * 父实例中启动本实例的节点 ID, 顶层实例为 null
     */
    private String relationNodeId;

    public JSONObject fetchGlobalParamsJson() {
        return parse(globalParams);
    }

    public JSONObject fetchGlobalVariableJson() {
        return parse(globalVariable);
    }

    public JSONObject fetchGlobalResultJson() {
        return parse(globalResult);
    }

    public String fetchRelationNodeId() {
        return relationNodeId;
    }

    private static JSONObject parse(String text) {
        JSONObject json = JSONObject.parseObject(text);
        return json == null ? new JSONObject() : json;
    }
}
