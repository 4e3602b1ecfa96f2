/*
 * Stand-in for the CAB decoder library's file entry (com.ms.util.cab), which no registry serves:
 * only the member AdvanceFormAction calls.
 */
package com.ms.util.cab;

/**
 * 压缩包(CAB)内的一个文件
 */
public class CabFileEntry {
	private final String name;

	public CabFileEntry(String name) {
		this.name = name;
	}

	/**
	 * @return 文件在压缩包内的名称(子目录以 / 分隔)
	 */
	public String getName() {
		return name;
	}
}
