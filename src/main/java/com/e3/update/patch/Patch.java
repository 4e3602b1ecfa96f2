/*
 * Lifecycle contract each patch class gives the installer: setup, run, cleanup, rollback, an init
 * flag and a progress text.
 */
package com.e3.update.patch;

/**
 * 补丁：补丁包 files/mainPatch.jar 中的类实现本接口，由 patch.xml 的 patch 元素列出。
 * UpdateProcessor 依次调用 init、exec，最后总是调用 dispose；安装失败时对 hadInit 为真的补丁调用 callback 回滚。
 */
public interface Patch {

	void init() throws Exception;

	void exec() throws Exception;

	void dispose() throws Exception;

	/**
	 * 回滚本补丁所做的修改
	 */
	void callback() throws Exception;

	boolean hadInit();

	/**
	 * @return 当前操作说明
	 */
	String getCurrState();
}
