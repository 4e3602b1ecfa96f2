/*
 * Evaluates a condition expression with BeanShell and requires a boolean result.
 */
package com.e3.workflow.node.sub;

import bsh.EvalError;
import bsh.Interpreter;

import com.e3.workflow.WorkflowException;

/**
 * 条件脚本的执行: 字段已替换为值的条件表达式(Java 语法, 如 "a".equals("a") &amp;&amp; 150 &gt; 100)由 BeanShell 求值
 */
public class ScriptExecutor {

	/**
	 * @return 条件表达式的值
	 * @throws WorkflowException 表达式有误或其值不是布尔值
	 */
	public boolean execScript(String script) throws WorkflowException {
		Object result;
		try {
			// A new Interpreter per call keeps variables from one script out of the next.
			result = new Interpreter().eval(script);
		} catch (EvalError e) {
			throw new WorkflowException("条件表达式有误: " + script, e);
		}
		// A null result also fails this check.
		if (!(result instanceof Boolean)) {
			throw new WorkflowException("条件表达式的值不是布尔值: " + script, null);
		}
		return ((Boolean) result).booleanValue();
	}
}
