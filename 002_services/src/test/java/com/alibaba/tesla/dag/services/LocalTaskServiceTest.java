/*
 * Runs LocalTaskService inside a full Spring context against an H2 database in MySQL mode. Each
 * case inserts a dag_inst, a dag_inst_node and a dag_inst_node_std row that share one id taken
 * from a counter. It then submits the task with doLocalTask and polls the std row until it reaches
 * the wanted status. The cases cover success and the recorded outputs, failures, duplicate submits
 * from many threads, run timeouts, and re-running old unended rows that were never submitted here.
 */
package com.alibaba.tesla.dag.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.tesla.dag.common.Tools;
import com.alibaba.tesla.dag.local.LocalTaskDO;
import com.alibaba.tesla.dag.local.TestNode;
import com.alibaba.tesla.dag.util.DateUtil;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open, so the
 * data lasts for the whole context.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:dag;MODE=MySQL;DB_CLOSE_DELAY=-1")
class LocalTaskServiceTest {

    /**
     * The counter is static so ids stay unique across test methods, which share one cached context
     * and one database.
     */
    private static final AtomicLong IDS = new AtomicLong();

    @Autowired
    private LocalTaskService localTaskService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void runsNodeAndRecordsItsResult() throws Exception {
        long id = insertTask("TestNode", params("in", "input"), null, "INIT", DateUtil.currentSeconds());
        // The second task sets delete, so its global params should be recorded as __DEL__.
        long deleting = insertTask("TestNode", params("delete", true), null, "INIT", DateUtil.currentSeconds());
        run(id);
        run(deleting);

        // awaitStd stops waiting after 10 s and returns the row anyway, so a slow run fails on the
        // status assertion instead of hanging.
        Map<String, Object> std = awaitStd(id, "SUCCESS", 10);
        assertThat(std.get("status")).isEqualTo("SUCCESS");
        assertThat(std.get("ip")).isEqualTo(Tools.localIp);
        // init_global_params holds the instance's global params as stored, before the node ran.
        assertThat(JSONObject.parseObject((String) std.get("init_global_params"))).isEqualTo(globalParams());
        // stdout holds the node's Ret as JSON. Its params are the merged input, so in becomes
        // input and g comes from the global params.
        assertThat(JSONObject.parseObject((String) std.get("stdout")).getJSONObject("params"))
            .isEqualTo(params("in", "input").fluentPut("g", "global"));
        // The node's put of seen shows up here, on top of the instance's own global params, not
        // the merged input.
        assertThat(JSONObject.parseObject((String) std.get("global_params")))
            .isEqualTo(globalParams().fluentPut("seen", "input"));
        assertThat(nodeStatus(id)).isEqualTo("SUCCESS");
        // With isDeleteParams set, the column holds the literal __DEL__ rather than JSON.
        assertThat(awaitStd(deleting, "SUCCESS", 10).get("global_params")).isEqualTo("__DEL__");
    }

    @Test
    void failingNodeAndUnknownNodeEndInException() throws Exception {
        long failing = insertTask("TestNode", params("fail", true), null, "INIT", DateUtil.currentSeconds());
        // NoSuchNode matches no node class, and that run must still end in EXCEPTION, with
        // NullPointerException in its detail.
        long unknown = insertTask("NoSuchNode", params("in", "input"), null, "INIT", DateUtil.currentSeconds());
        run(failing);
        run(unknown);

        // status_detail carries the exception's class and message.
        assertThat((String) awaitStd(failing, "EXCEPTION", 10).get("status_detail"))
            .contains("IllegalStateException: node failed");
        assertThat((String) awaitStd(unknown, "EXCEPTION", 10).get("status_detail"))
            .contains("NullPointerException");
        // The dag_inst_node rows, inserted as RUNNING, must end as EXCEPTION too.
        assertThat(nodeStatus(failing)).isEqualTo("EXCEPTION");
        assertThat(nodeStatus(unknown)).isEqualTo("EXCEPTION");
    }

    @Test
    void submitsOfRunningTasksFromSeveralCallersRunEachOnce() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each run sleeps 2 s, so the submits from all callers arrive while the runs are still
            // going.
            ids.add(insertTask("TestNode", params("sleep", 2), null, "INIT", DateUtil.currentSeconds()));
        }
        // The latch holds all 32 threads until countDown, so their submits start together and
        // race.
        CountDownLatch start = new CountDownLatch(1);
        ExecutorService callers = Executors.newFixedThreadPool(32);
        for (int i = 0; i < 32; i++) {
            callers.execute(() -> {
                Uninterruptibles.awaitUninterruptibly(start);
                // Every caller submits all three ids, which makes 96 submits for 3 tasks.
                ids.forEach(id -> run(id));
            });
        }
        start.countDown();
        callers.shutdown();

        for (long id : ids) {
            assertThat(awaitStd(id, "SUCCESS", 10).get("status")).isEqualTo("SUCCESS");
            // RUNS records each start, so a count of 1 shows that the duplicate submits did not
            // start the node again.
            assertThat(Collections.frequency(TestNode.RUNS, id)).isEqualTo(1);
        }
    }

    @Test
    void nodePastItsTimeoutIsKilledAndNoTimeoutIsNoLimit() throws Exception {
        // Three 120 s runs are started with a 1 s timeout, a 0 timeout and no timeout, and only
        // the first should be ended early.
        long timed = insertTask("TestNode", params("sleep", 120), 1L, "INIT", DateUtil.currentSeconds());
        long zero = insertTask("TestNode", params("sleep", 120), 0L, "INIT", DateUtil.currentSeconds());
        long none = insertTask("TestNode", params("sleep", 120), null, "INIT", DateUtil.currentSeconds());
        run(timed);
        run(zero);
        run(none);

        Map<String, Object> std = awaitStd(timed, "EXCEPTION", 80);
        assertThat(std.get("status")).isEqualTo("EXCEPTION");
        // The node sleeps uninterruptibly, so this checks the recorded outcome and not whether the
        // thread stopped.
        assertThat(std.get("status_detail")).isEqualTo("timeout, killed by system");
        // The zero and missing timeouts still show RUNNING by then, so both mean no limit.
        assertThat(std(zero).get("status")).isEqualTo("RUNNING");
        assertThat(std(none).get("status")).isEqualTo("RUNNING");
        // Over 30 s old and unended, but running in this process: the ReBuilder left it alone.
        assertThat(Collections.frequency(TestNode.RUNS, none)).isEqualTo(1);
    }

    @Test
    void reBuilderRunsOrphanedUnendedTasksOnlyAndOutlivesADatabaseError() throws Exception {
        // One ReBuilder run at least fails while the table is away.
        jdbcTemplate.execute("ALTER TABLE dag_inst_node_std RENAME TO dag_inst_node_std_away");
        // For 11 s every query on the table fails. Renaming it back restores it before the inserts
        // below.
        Thread.sleep(11000);
        jdbcTemplate.execute("ALTER TABLE dag_inst_node_std_away RENAME TO dag_inst_node_std");
        // A gmt_create 40 s in the past makes these rows over 30 s old, and they are never
        // submitted here.
        long orphanInit = insertTask("TestNode", params("in", "input"), null, "INIT", DateUtil.currentSeconds() - 40);
        long orphanRunning = insertTask("TestNode", params("in", "input"), null, "RUNNING", DateUtil.currentSeconds() - 40);
        // An ended row of the same age must be left as it is and never run.
        long ended = insertTask("TestNode", params("in", "input"), null, "EXCEPTION", DateUtil.currentSeconds() - 40);

        // Allows 25 s for a later pass to pick the rows up once the table is back.
        assertThat(awaitStd(orphanInit, "SUCCESS", 25).get("status")).isEqualTo("SUCCESS");
        assertThat(awaitStd(orphanRunning, "SUCCESS", 25).get("status")).isEqualTo("SUCCESS");
        assertThat(std(ended).get("status")).isEqualTo("EXCEPTION");
        assertThat(TestNode.RUNS).doesNotContain(ended);
    }

    private static JSONObject params(String key, Object value) {
        return new JSONObject().fluentPut(key, value);
    }

    private static JSONObject globalParams() {
        return new JSONObject().fluentPut("g", "global").fluentPut("in", "overridden");
    }

    /**
     * Inserts an instance, its node "node" and one std row, all under the returned id.
     */
    private long insertTask(String nodeName, JSONObject inputParams, Long runTimeout, String status, long gmtCreate) {
        long id = IDS.incrementAndGet();
        // fastjson leaves null values out of toJSONString by default, so a null runTimeout means
        // the definition has no runTimeout key. detail.name names the node class to run.
        JSONObject dagNode = new JSONObject().fluentPut("runTimeout", runTimeout).fluentPut("inputParams", inputParams)
            .fluentPut("detail", params("name", nodeName));
        jdbcTemplate.update("INSERT INTO dag_inst (id, global_params) VALUES (?, ?)", id, globalParams().toJSONString());
        // node_id is always "node", and the node row starts as RUNNING.
        jdbcTemplate.update("INSERT INTO dag_inst_node (id, dag_inst_id, node_id, status, dag_node) VALUES (?, ?, ?, ?, ?)",
            id, id, "node", "RUNNING", dagNode.toJSONString());
        jdbcTemplate.update("INSERT INTO dag_inst_node_std (id, dag_inst_id, dag_inst_node_id, status, gmt_create) "
            + "VALUES (?, ?, ?, ?, ?)", id, id, id, status, gmtCreate);
        return id;
    }

    /**
     * Submits with taskId set to the std row's id.
     */
    private void run(long id) {
        localTaskService.doLocalTask(LocalTaskDO.builder().dagInstId(id).nodeId("node").taskId(id).build());
    }

    private Map<String, Object> std(long id) {
        return jdbcTemplate.queryForMap("SELECT * FROM dag_inst_node_std WHERE id = ?", id);
    }

    private String nodeStatus(long id) {
        return jdbcTemplate.queryForObject("SELECT status FROM dag_inst_node WHERE id = ?", String.class, id);
    }

    private Map<String, Object> awaitStd(long id, String status, int seconds) throws InterruptedException {
        // Polls every 100 ms for at most seconds × 10 tries, so 10 s gives 100 polls. The row is
        // returned whether or not the status was reached.
        for (int i = 0; i < seconds * 10 && !status.equals(std(id).get("status")); i++) {
            Thread.sleep(100);
        }
        return std(id);
    }
}
