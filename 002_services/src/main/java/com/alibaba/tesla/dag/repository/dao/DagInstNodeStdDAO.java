/*
 * Data access for dag_inst_node_std, with one row per local task run. It offers a lookup by id, a
 * scan for unended runs created in a time window, a partial update that only overwrites non-null
 * fields, and a direct status write.
 */
package com.alibaba.tesla.dag.repository.dao;

import com.alibaba.tesla.dag.repository.domain.DagInstNodeStdDO;
import com.alibaba.tesla.dag.schedule.task.TaskStatus;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DagInstNodeStdDAO {

    /**
     * 未结束的状态
     */
    public static final List<String> UN_END_STATUS_LIST = Arrays.asList(TaskStatus.INIT.name(),
        TaskStatus.RUNNING.name());

    private static final BeanPropertyRowMapper<DagInstNodeStdDO> ROW_MAPPER =
        new BeanPropertyRowMapper<>(DagInstNodeStdDO.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public DagInstNodeStdDO getDagInstNodeStdById(Long id) {
        return jdbcTemplate.query("SELECT * FROM dag_inst_node_std WHERE id = ?", ROW_MAPPER, id)
            .stream().findFirst().orElse(null);
    }

    /**
     * 未结束且 gmt_create 在 [begin, end] 之间的任务
     */
    public List<DagInstNodeStdDO> listTimeOut(Long begin, Long end) {
        // BETWEEN includes both ends and compares seconds. For example, begin = now - 60 and end =
        // now - 30 picks unended runs created 30 to 60 seconds ago.
        return jdbcTemplate.query("SELECT * FROM dag_inst_node_std WHERE status IN (?, ?) AND gmt_create BETWEEN ? AND ?",
            ROW_MAPPER, UN_END_STATUS_LIST.get(0), UN_END_STATUS_LIST.get(1), begin, end);
    }

    /**
     * 按 id 写入非 null 的字段
     */
    public void update(DagInstNodeStdDO std) {
        // COALESCE keeps the stored value wherever a field is null. A DO with only id and status
        // set changes the status alone, and no column can be cleared to NULL this way.
        jdbcTemplate.update("UPDATE dag_inst_node_std SET status = COALESCE(?, status), "
                + "status_detail = COALESCE(?, status_detail), ip = COALESCE(?, ip), "
                + "init_global_params = COALESCE(?, init_global_params), stdout = COALESCE(?, stdout), "
                + "global_params = COALESCE(?, global_params) WHERE id = ?",
            std.getStatus(), std.getStatusDetail(), std.getIp(), std.getInitGlobalParams(), std.getStdout(),
            std.getGlobalParams(), std.getId());
    }

    public void updateStatusWithDetail(Long id, TaskStatus status, String detail) {
        // Both columns are overwritten unconditionally, so a null detail does clear status_detail.
        jdbcTemplate.update("UPDATE dag_inst_node_std SET status = ?, status_detail = ? WHERE id = ?",
            status.name(), detail, id);
    }
}
