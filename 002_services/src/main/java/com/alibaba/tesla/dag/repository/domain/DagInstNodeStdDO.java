/*
 * Holds a dag_inst_node_std row, mapped by column name. With DagInstNodeStdDAO.update, any field
 * left null keeps its stored value, so a builder holding only id and the changed fields makes a
 * partial update.
 */
package com.alibaba.tesla.dag.repository.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 表 dag_inst_node_std, 本地任务的一次运行
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DagInstNodeStdDO {

    private Long id;

    private Long dagInstId;

    private Long dagInstNodeId;

    private String status;

    private String statusDetail;

    private String ip;

    private String initGlobalParams;

    private String stdout;

    private String globalParams;

    /**
     * 创建时间, 秒
     */
    private Long gmtCreate;
}
