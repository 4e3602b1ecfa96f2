package com.e3.model.workflow;

/**
 * 可视化流程设置代理: 流程设计器所用的流程设置代理
 */
public class VisualizationFlowSetProxy extends FlowSetProxy {

}
