/*
 * fetchDetailInterface fills this from a node definition's detail JSON, and only name is kept.
 */
package com.alibaba.tesla.dag.model.domain.dagnode;

import lombok.Data;

/**
 * 本地节点详情, name 为节点类的简单名
 */
@Data
public class DagNodeDetailLocal {

    private String name;
}
