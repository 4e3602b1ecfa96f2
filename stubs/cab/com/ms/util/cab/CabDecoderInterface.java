/*
 * Stand-in for the CAB decoder library's callback interface (com.ms.util.cab), which no registry
 * serves: only the callbacks CabDecoder drives for each file.
 */
package com.ms.util.cab;

import java.io.OutputStream;

/**
 * CabDecoder 对压缩包内每个文件的回调
 */
public interface CabDecoderInterface {

	/**
	 * @return 该文件内容的去处; null 为跳过此文件
	 */
	OutputStream openOutputStream(CabFileEntry entry);

	/**
	 * 文件内容已写入 openOutputStream 给出的流(跳过的文件为 null)之后调用, 由实现者关闭该流
	 */
	boolean closeOutputStream(OutputStream out, CabFileEntry entry, boolean alsoNames);
}
