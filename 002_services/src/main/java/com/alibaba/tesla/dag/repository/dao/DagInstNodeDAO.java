/*
 * Reads and updates dag_inst_node rows, found either by primary key or by the pair of instance id
 * and node id. Rows are mapped to DagInstNodeDO by column name.
 */
package com.alibaba.tesla.dag.repository.dao;

import com.alibaba.tesla.dag.repository.domain.DagInstNodeDO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DagInstNodeDAO {

    private static final BeanPropertyRowMapper<DagInstNodeDO> ROW_MAPPER =
        new BeanPropertyRowMapper<>(DagInstNodeDO.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public DagInstNodeDO getDagInstNode(Long id) {
        return query("SELECT * FROM dag_inst_node WHERE id = ?", id);
    }

    public DagInstNodeDO getDagInstNode(Long dagInstId, String nodeId) {
        // If several rows share the pair, the first row the database returns is used, and no match
        // gives null.
        return query("SELECT * FROM dag_inst_node WHERE dag_inst_id = ? AND node_id = ?", dagInstId, nodeId);
    }

    /**
     * Sets the status on every row with that pair. A pair with no row changes nothing and raises
     * no error.
     */
    public void updateStatus(Long dagInstId, String nodeId, String status) {
        jdbcTemplate.update("UPDATE dag_inst_node SET status = ? WHERE dag_inst_id = ? AND node_id = ?",
            status, dagInstId, nodeId);
    }

    /**
     * Both lookups share this helper, which takes the first mapped row or null.
     */
    private DagInstNodeDO query(String sql, Object... args) {
        return jdbcTemplate.query(sql, ROW_MAPPER, args)
            .stream().findFirst().orElse(null);
    }
}
