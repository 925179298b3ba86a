/*
 * Names one local task by its instance id, node id and task id.
 */
package com.alibaba.tesla.dag.local;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class LocalTaskDO {

    private Long dagInstId;

    private String nodeId;

    private Long taskId;
}
