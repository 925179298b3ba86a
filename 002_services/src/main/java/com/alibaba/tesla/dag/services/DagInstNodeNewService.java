/*
 * Records the final status of a node instance when its task reports back. The status enum's name
 * is written to every dag_inst_node row for that instance and node.
 */
package com.alibaba.tesla.dag.services;

import com.alibaba.tesla.dag.repository.dao.DagInstNodeDAO;
import com.alibaba.tesla.dag.schedule.task.TaskStatus;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DagInstNodeNewService {

    @Autowired
    private DagInstNodeDAO dagInstNodeDAO;

    /**
     * 任务结束回调: 记录节点实例的结束状态
     */
    public void jobCallBack(Long dagInstId, String nodeId, Long taskId, TaskStatus status, String detail) {
        log.info(">>>dagInstNodeNewService|jobCallBack|dagInstId={}, nodeId={}, taskId={}, status={}, detail={}",
            dagInstId, nodeId, taskId, status, detail);
        // taskId and detail are only logged, and just the status reaches the database.
        dagInstNodeDAO.updateStatus(dagInstId, nodeId, status.name());
    }
}
