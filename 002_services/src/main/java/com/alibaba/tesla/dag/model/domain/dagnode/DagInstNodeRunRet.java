package com.alibaba.tesla.dag.model.domain.dagnode;

/**
 * 本地节点的运行结果, 节点可用子类携带输出
 */
public class DagInstNodeRunRet {
}
