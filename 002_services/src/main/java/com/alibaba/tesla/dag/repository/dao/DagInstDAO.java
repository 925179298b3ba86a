/*
 * Reads dag_inst rows by id through JdbcTemplate. The row mapper matches snake_case columns such
 * as global_params to camelCase properties. When no row matches, the method returns null instead
 * of throwing.
 */
package com.alibaba.tesla.dag.repository.dao;

import com.alibaba.tesla.dag.repository.domain.DagInstDO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DagInstDAO {

    private static final BeanPropertyRowMapper<DagInstDO> ROW_MAPPER = new BeanPropertyRowMapper<>(DagInstDO.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public DagInstDO getDagInstById(Long id) {
        return jdbcTemplate.query("SELECT * FROM dag_inst WHERE id = ?", ROW_MAPPER, id)
            .stream().findFirst().orElse(null);
    }
}
