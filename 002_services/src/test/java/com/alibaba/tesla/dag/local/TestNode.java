package com.alibaba.tesla.dag.local;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.tesla.dag.model.domain.dagnode.DagInstNodeRunRet;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Local node for the tests: params "sleep" (seconds, not cut short by an interrupt), "fail" and
 * "delete" choose what it does.
 */
public class TestNode extends AbstractLocalNodeBase {

    /**
     * The dagInstId of every run, in the order they started.
     */
    public static final List<Long> RUNS = new CopyOnWriteArrayList<>();

    @Override
    public DagInstNodeRunRet run() throws Exception {
        RUNS.add(dagInstId);
        Uninterruptibles.sleepUninterruptibly(params.getIntValue("sleep"), TimeUnit.SECONDS);
        if (params.getBooleanValue("fail")) {
            throw new IllegalStateException("node failed");
        }
        globalParams.put("seen", params.getString("in"));
        isDeleteParams = params.getBooleanValue("delete");
        return new Ret(params);
    }

    @Getter
    @AllArgsConstructor
    public static class Ret extends DagInstNodeRunRet {
        private JSONObject params;
    }
}
