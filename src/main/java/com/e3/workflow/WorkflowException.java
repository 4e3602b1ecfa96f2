/*
 * Checked exception for workflow processing errors, holding a message and a possibly null cause.
 */
package com.e3.workflow;

/**
 * 流程处理(如条件脚本的执行)出错
 */
public class WorkflowException extends Exception {
	private static final long serialVersionUID = 1L;

	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
