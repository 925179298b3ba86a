CREATE TABLE IF NOT EXISTS dag_inst (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    global_params LONGTEXT,
    global_variable LONGTEXT,
    global_result LONGTEXT,
    relation_node_id VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS dag_inst_node (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dag_inst_id BIGINT NOT NULL,
    node_id VARCHAR(128) NOT NULL,
    retry_times BIGINT,
    status VARCHAR(32),
    dag_node LONGTEXT
);

CREATE TABLE IF NOT EXISTS dag_inst_node_std (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    dag_inst_id BIGINT,
    dag_inst_node_id BIGINT,
    status VARCHAR(32),
    status_detail LONGTEXT,
    ip VARCHAR(64),
    init_global_params LONGTEXT,
    stdout LONGTEXT,
    global_params LONGTEXT,
    gmt_create BIGINT
);
