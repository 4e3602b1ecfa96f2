package com.e3.manage.workflow;

import com.e3.model.workflow.VisualizationFlowSetProxy;

/**
 * 流程设置代理。
 */
public class WorkFlowSetProxy extends VisualizationFlowSetProxy{

}
