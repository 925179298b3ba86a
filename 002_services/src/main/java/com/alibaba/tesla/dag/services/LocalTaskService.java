/*
 * Runs local DAG node tasks on an in-process thread pool and keeps their step records in the
 * database up to date. doLocalTask submits a LocalTask wrapper and stores its Future by local task
 * id. LocalTask builds the node object through newInstance, marks the record RUNNING, runs the
 * node, writes SUCCESS or EXCEPTION and then reports back through jobCallBack. Two maps keyed by
 * local task id are shared by all of this: the Future map blocks double submission, and the node
 * map feeds the timeout check. initScheduled starts two sweeps: one cancels tasks that run past
 * their node's timeout, and one resubmits unfinished database tasks that this process holds no
 * Future for.
 */
package com.alibaba.tesla.dag.services;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.tesla.dag.common.Tools;
import com.alibaba.tesla.dag.local.AbstractLocalNodeBase;
import com.alibaba.tesla.dag.local.ClassService;
import com.alibaba.tesla.dag.local.LocalTaskDO;
import com.alibaba.tesla.dag.model.domain.dagnode.DagInstNodeRunRet;
import com.alibaba.tesla.dag.model.domain.dagnode.DagNodeDetailLocal;
import com.alibaba.tesla.dag.repository.dao.DagInstDAO;
import com.alibaba.tesla.dag.repository.dao.DagInstNodeDAO;
import com.alibaba.tesla.dag.repository.dao.DagInstNodeStdDAO;
import com.alibaba.tesla.dag.repository.domain.DagInstDO;
import com.alibaba.tesla.dag.repository.domain.DagInstNodeDO;
import com.alibaba.tesla.dag.repository.domain.DagInstNodeStdDO;
import com.alibaba.tesla.dag.repository.domain.DagNodeDO;
import com.alibaba.tesla.dag.schedule.task.TaskStatus;
import com.alibaba.tesla.dag.util.DateUtil;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 本地节点服务
 */
@Service
@Slf4j
public class LocalTaskService {

    @Autowired
    private DagInstNodeStdDAO dagInstNodeStdDAO;

    @Autowired
    private DagInstNodeDAO dagInstNodeDAO;

    @Autowired
    private DagInstDAO dagInstDAO;

    @Autowired
    private ClassService classService;

    @Autowired
    private DagInstNodeNewService dagInstNodeNewService;

    /**
     * Pool size, default 100, used as both the core and the maximum thread count.
     */
    @Value("${dag.local.thread-pool-size:100}")
    private int localThreadPoolSize;

    /**
     * 本地任务线程池
     */
    private ThreadPoolExecutor localTaskThreadPoolExecutor;

    /**
     * 定时任务触发器
     */
    private ScheduledExecutorService scheduledService = Executors.newScheduledThreadPool(5);

    /**
     * 与任务 ID 相关联的任务 Future
     */
    private Map<Long, Future> localTaskId2FutureMap = new ConcurrentHashMap<>(1000);

    /**
     * 与任务 ID 相关联的本地节点实例
     */
    private Map<Long, AbstractLocalNodeBase> localTaskId2NodeMap = new ConcurrentHashMap<>(1000);

    /**
     * 初始化定时任务
     */
    @PostConstruct
    public void initScheduled() {
        log.info(">>>localTaskService|initScheduled|enter|localThreadPoolSize={}", localThreadPoolSize);
        // Core equals max and the queue is unbounded, so capacity never causes a rejection. Extra
        // tasks wait in the queue, and their timeout clock has not started yet because
        // actRunTimestamp is set only when a worker picks them up.
        localTaskThreadPoolExecutor = new ThreadPoolExecutor(localThreadPoolSize, localThreadPoolSize, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        // The timeout sweep first runs after 60 seconds and then every 5 seconds. With
        // scheduleAtFixedRate, an exception escaping a run would stop all later runs, which is why
        // each run catches everything.
        scheduledService.scheduleAtFixedRate(new TimeoutHandler(), 60, 5, TimeUnit.SECONDS);
        // The rebuild sweep first runs after 10 seconds and then every 10 seconds, on the same
        // 5-thread scheduler.
        scheduledService.scheduleAtFixedRate(new ReBuilder(), 10, 10, TimeUnit.SECONDS);
    }

    public ThreadPoolExecutor getLocalTaskThreadPoolExecutor() {
        return localTaskThreadPoolExecutor;
    }

    /**
     * 超时处理
     */
    private class TimeoutHandler implements Runnable {

        @Override
        public void run() {
            try {
                // Copies the ids first, so removals made inside the loop or by finishing workers
                // do not affect the iteration.
                List<Long> localTaskIdList = localTaskId2FutureMap.keySet().stream().collect(Collectors.toList());
                for (Long localTaskId : localTaskIdList) {
                    if (isTimeout(localTaskId)) {
                        log.info(">>>timeoutHandler|task is timeout|localTaskId={}", localTaskId);
                        // The record is marked EXCEPTION before the Future is cancelled, so it
                        // shows the kill even if the node code ignores the interrupt and keeps
                        // running.
                        dagInstNodeStdDAO.updateStatusWithDetail(localTaskId,
                            TaskStatus.EXCEPTION, "timeout, killed by system");
                        Future future = localTaskId2FutureMap.remove(localTaskId);
                        if (Objects.nonNull(future)) {
                            // cancel(true) interrupts the worker thread; stopping depends on the
                            // node code reacting to the interrupt.
                            future.cancel(true);
                        }
                        localTaskId2NodeMap.remove(localTaskId);
                    }
                }
            } catch (Exception e) {
                // Logged and swallowed so the fixed-rate schedule keeps firing.
                log.error(">>>timeoutHandler|scheduleAtFixedRate|Err={}", e.toString(), e);
            }
        }
    }

    /**
     * 任务重新构建
     */
    private class ReBuilder implements Runnable {

        @Override
        public void run() {
            try {
                // The window ends 30 seconds ago and starts 60 DateUtil.MINUTE units before that.
                // For example, at 1000 seconds end is 970. listTimeOut chooses which records in
                // that window are returned.
                Long end = DateUtil.currentSeconds() - 30;
                Long begin = end - 60 * DateUtil.MINUTE;
                List<DagInstNodeStdDO> timeOutList = dagInstNodeStdDAO.listTimeOut(begin, end);
                if (CollectionUtils.isNotEmpty(timeOutList)) {
                    for (DagInstNodeStdDO dagInstNodeStdDO : timeOutList) {
                        Long localTaskId = dagInstNodeStdDO.getId();
                        // Ids with a Future here are already running or queued in this process.
                        // Only the others are candidates for resubmission.
                        if (!localTaskId2FutureMap.containsKey(localTaskId)) {
                            // Returns null for a missing record or one whose status is no longer
                            // unfinished, so finished tasks are not run again.
                            DagInstNodeDO dagInstNodeDO = queryByLocalTaskId(localTaskId);
                            if (Objects.nonNull(dagInstNodeDO)) {
                                Long dagInstId = dagInstNodeDO.getDagInstId();
                                String nodeId = dagInstNodeDO.getNodeId();
                                log.info(">>>reBuilder|task is rebuild|dagInstId={}, nodeId={}, localTaskId={}",
                                    dagInstId, nodeId, localTaskId);
                                // doLocalTask checks the Future map again under its lock, so a
                                // race with another submit of the same id ends in its "task is
                                // exist" branch.
                                doLocalTask(LocalTaskDO.builder().dagInstId(dagInstId).nodeId(nodeId).taskId(localTaskId).build());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(">>>reBuilder|scheduleAtFixedRate|Err={}", e.toString(), e);
            }
        }
    }

    /**
     * 本地任务包装类
     */
    private class LocalTask implements Runnable {

        private LocalTaskDO localTaskDO;

        public LocalTask(LocalTaskDO localTaskDO) {
            this.localTaskDO = localTaskDO;
        }

        @Override
        public void run() {
            log.info(">>>localTaskService|localTask run enter|localTaskDO={}", localTaskDO);
            Long dagInstId = localTaskDO.getDagInstId();
            String nodeId = localTaskDO.getNodeId();
            Long localTaskId = localTaskDO.getTaskId();

            try {
                // Built with only the id. Status, ip and params are set on it before each of the
                // two updates below.
                DagInstNodeStdDO dagInstNodeStdDO = DagInstNodeStdDO.builder().id(localTaskId).build();
                DagInstNodeDO dagInstNode = dagInstNodeDAO.getDagInstNode(dagInstId, nodeId);

                // Returns the cached node if one is already registered for this id; otherwise it
                // builds and registers one.
                AbstractLocalNodeBase localNode = newInstance(localTaskId, dagInstNode);
                // Starting the clock here, not at submit time, means time spent waiting in the
                // queue does not count towards realRunTimeout.
                localNode.actRunTimestamp = DateUtil.currentSeconds();
                dagInstNodeStdDO.setStatus(TaskStatus.RUNNING.toString());
                dagInstNodeStdDO.setIp(Tools.localIp);
                // initGlobalParams keeps the params as they were before the run; globalParams
                // below holds them after the run.
                dagInstNodeStdDO.setInitGlobalParams(JSONObject.toJSONString(localNode.globalParams));
                dagInstNodeStdDAO.update(dagInstNodeStdDO);

                log.info(">>>localTask|run|enter|dagInstId={}, nodeId={}, localTaskId={}",
                    dagInstId, nodeId, localTaskId);
                // Any exception from the node, or from the earlier setup steps, goes to the catch,
                // which marks the task EXCEPTION.
                DagInstNodeRunRet ret = localNode.run();
                dagInstNodeStdDO.setStatus(TaskStatus.SUCCESS.name());
                dagInstNodeStdDO.setStdout(JSONObject.toJSONString(ret));
                // When the node sets isDeleteParams, the marker "__DEL__" is stored instead of the
                // params JSON.
                dagInstNodeStdDO.setGlobalParams(localNode.isDeleteParams ? "__DEL__" : JSONObject.toJSONString(localNode.globalParams));
                dagInstNodeStdDAO.update(dagInstNodeStdDO);
                log.info(">>>localTask|run|exit|dagInstId={}, nodeId={}, localTaskId={}",
                    dagInstId, nodeId, localTaskId);

                // An exception thrown by this callback also lands in the catch below. That catch
                // rewrites the record to EXCEPTION and calls back again with EXCEPTION.
                dagInstNodeNewService.jobCallBack(dagInstId, nodeId, localTaskId, TaskStatus.SUCCESS,
                    "");
            } catch (Exception e) {
                log.error(">>>localTask|run|Err|dagInstId={}, nodeId={}, localTaskId={}, Err={}",
                    dagInstId, nodeId, localTaskId, e.toString(), e);
                // The stack trace is written to the record first. The callback has its own try so
                // that a failure in it is only logged and the finally still runs.
                dagInstNodeStdDAO.updateStatusWithDetail(localTaskId, TaskStatus.EXCEPTION,
                    Throwables.getStackTraceAsString(e));

                try {
                    dagInstNodeNewService.jobCallBack(dagInstId, nodeId, localTaskId, TaskStatus.EXCEPTION,
                        Throwables.getStackTraceAsString(e));
                } catch (Exception e1) {
                    log.error(">>>localTask|jobCallBack|Err|dagInstId={}, nodeId={}, localTaskId={}, Err={}",
                        dagInstId, nodeId, localTaskId, e1.toString(), e1);
                }
            } finally {
                // Freeing the id here lets doLocalTask and ReBuilder accept the same task again. The
                // lock waits for doLocalTask to have stored this task's Future first.
                synchronized (LocalTaskService.this) {
                    localTaskId2FutureMap.remove(localTaskId);
                    // Dropping the node too means a later resubmission builds a new node with
                    // fresh params rather than reusing this one.
                    localTaskId2NodeMap.remove(localTaskId);
                }
            }
        }
    }

    /**
     * Maps a std record id to its node instance, but only while the record's status is still in
     * UN_END_STATUS_LIST.
     */
    private DagInstNodeDO queryByLocalTaskId(Long localTaskId) {
        DagInstNodeStdDO dagInstNodeStdDO = dagInstNodeStdDAO.getDagInstNodeStdById(localTaskId);
        if (Objects.isNull(dagInstNodeStdDO)) {
            log.warn(">>>localTaskService|run|local task does not exist|localTaskId={}", localTaskId);
            return null;
        }
        String currentStatus = dagInstNodeStdDO.getStatus();
        if (DagInstNodeStdDAO.UN_END_STATUS_LIST.contains(currentStatus)) {
            return dagInstNodeDAO.getDagInstNode(dagInstNodeStdDO.getDagInstNodeId());
        } else {
            log.warn(">>>localTaskService|queryByLocalTaskId|double check|dagInstId={}, nodeId={}, localTaskId={}, currentStatus={}",
                    dagInstNodeStdDO.getDagInstId(), dagInstNodeStdDO.getDagInstNodeId(), localTaskId, currentStatus);
            return null;
        }
    }

    /**
     * 判断任务是否已经超时
     *
     * @param localTaskId 本地任务 ID
     * @return true / false
     */
    private boolean isTimeout(Long localTaskId) {
        // A task with no registered node, or with a timeout of 0, never times out.
        AbstractLocalNodeBase localNode = localTaskId2NodeMap.get(localTaskId);
        if (Objects.isNull(localNode) || localNode.realRunTimeout == 0) {
            return false;
        }
        // Both values are in seconds. Example: actRunTimestamp 1000, now 1130, realRunTimeout 120
        // gives 130 > 120, which is a timeout. At exactly 120 seconds it is not yet a timeout.
        long runSeconds = DateUtil.currentSeconds() - localNode.actRunTimestamp;
        if (runSeconds > localNode.realRunTimeout) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 执行本地任务逻辑
     *
     * @param localTaskDO 本地任务
     */
    public synchronized void doLocalTask(LocalTaskDO localTaskDO) {
        // Synchronized on the service, the same monitor LocalTask's finally uses. Check, submit
        // and put therefore happen as one step with respect to that removal.
        Long dagInstId = localTaskDO.getDagInstId();
        String nodeId = localTaskDO.getNodeId();
        Long localTaskId = localTaskDO.getTaskId();
        try {
            // A duplicate id only logs a warning and returns. No record update and no callback
            // happen.
            if (localTaskId2FutureMap.containsKey(localTaskDO.getTaskId())) {
                log.warn(">>>localTaskService|doLocalTask|task is exist|dagInstId={}, nodeId={}, localTaskId={}",
                    dagInstId, nodeId, localTaskId);
                return;
            }
            // The worker may finish before the put below runs. Its finally blocks on this lock
            // until the put is done, so the Future is removed after it is stored, not left behind
            // to block the id.
            Future future = localTaskThreadPoolExecutor.submit(new LocalTask(localTaskDO));
            localTaskId2FutureMap.put(localTaskDO.getTaskId(), future);
        } catch (Throwable e) {
            log.error(">>>localTaskService|doLocalTask|Err|dagInstId={}, nodeId={}, localTaskId={}, Err={}",
                dagInstId, nodeId, localTaskId, e.toString(), e);

            dagInstNodeStdDAO.updateStatusWithDetail(localTaskId, TaskStatus.EXCEPTION,
                Throwables.getStackTraceAsString(e));
            try {
                dagInstNodeNewService.jobCallBack(dagInstId, nodeId, localTaskId,
                    TaskStatus.EXCEPTION, Throwables.getStackTraceAsString(e));
            } catch (Exception e1) {
                log.error(">>>localTaskService|jobCallBack|Err|dagInstId={}, nodeId={}, localTaskId={}, Err={}",
                    dagInstId, nodeId, localTaskId, e1.toString(), e1);
            }
        }
    }

    /**
     * 新建本地任务对应的本地节点实例
     *
     * @param localTaskId  本地任务 ID
     * @param dagInstNode  节点实例实体
     * @return 实际的本地节点类实例
     */
    public AbstractLocalNodeBase newInstance(Long localTaskId, DagInstNodeDO dagInstNode) throws Exception {
        // On a cache hit the existing node is returned as it is, without reloading params or
        // timeouts.
        if (localTaskId2NodeMap.containsKey(localTaskId)) {
            return localTaskId2NodeMap.get(localTaskId);
        }

        DagInstDO dagInstDO = dagInstDAO.getDagInstById(dagInstNode.getDagInstId());
        DagNodeDO dagNodeDO = dagInstNode.fetchDagNode();
        DagNodeDetailLocal dagNodeDetailLocal = dagNodeDO.fetchDetailInterface();
        String dagNodeName = dagNodeDetailLocal.getName();
        JSONObject params = AbstractActionNewService.inputParams(dagInstDO, dagInstNode);
        // The node class is looked up by the name in the node's local detail and created through
        // its public no-argument constructor. Any failure propagates to the caller.
        Class nodeClass = classService.nodeMap.get(dagNodeName);
        AbstractLocalNodeBase localNode = (AbstractLocalNodeBase) nodeClass.getConstructor().newInstance();

        log.info(">>>localTaskService|newInstance|dagInstId={}, taskId={}, dagNodeName={}, nodeClass={}",
                dagInstDO.getId(), localTaskId, dagNodeName, nodeClass);

        localNode.dagInstId = dagInstDO.getId();
        localNode.dagInstNodeId = dagInstNode.getId();
        localNode.params = params;
        localNode.globalParams = dagInstDO.fetchGlobalParamsJson();
        localNode.lastGlobalVariableTimestamp = DateUtil.currentSeconds();
        localNode.globalVariable = dagInstDO.fetchGlobalVariableJson();
        localNode.globalResult = dagInstDO.fetchGlobalResultJson();
        localNode.nodeId = dagInstNode.getNodeId();
        localNode.fatherNodeId = dagInstDO.fetchRelationNodeId();
        // A null retry count becomes 0.
        localNode.retryTimes = Objects.isNull(dagInstNode.getRetryTimes()) ? 0 : dagInstNode.getRetryTimes();
        localNode.instanceCreateTimestamp = DateUtil.currentSeconds();
        // A null run timeout becomes 0, which isTimeout treats as no limit.
        localNode.realRunTimeout = Objects.isNull(dagNodeDO.getRunTimeout()) ? 0 : dagNodeDO.getRunTimeout();
        // The node is registered only after every field is set, so TimeoutHandler never sees a
        // half-filled node.
        localTaskId2NodeMap.put(localTaskId, localNode);
        return localNode;
    }
}
