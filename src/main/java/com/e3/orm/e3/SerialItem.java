/*
 * One part of a serial-number rule, linked by serialId and placed by iIndex. It holds the part's
 * kind, length, current, minimum and maximum values, and a memo.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 流水号项 (SERIAL_ITEM)
 */
public class SerialItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String serialId;
	/** -1 固定值, 0 分隔符, 1 年, 2 月, 3 日, 4 时, 5 分, 6-8 计数, 9 唯一标识 */
	private Integer snType;
	/**
	 * Integer, null until set; nothing here pads or trims a value to this length.
	 */
	private Integer snLength;
	/**
	 * Counter values are kept as strings, so comparing them as text orders "9" after "10"; numeric
	 * checks against min and max need parsing first.
	 */
	private String currentValue;
	private String maxValue;
	private String minValue;
	private String fmemo;
	/**
	 * Primitive int, 0 when unset; the getter name getiIndex keeps the property name as iIndex.
	 */
	private int iIndex;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public Integer getSnType() {
		return snType;
	}

	public void setSnType(Integer snType) {
		this.snType = snType;
	}

	public Integer getSnLength() {
		return snLength;
	}

	public void setSnLength(Integer snLength) {
		this.snLength = snLength;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public int getiIndex() {
		return iIndex;
	}

	public void setiIndex(int iIndex) {
		this.iIndex = iIndex;
	}
}
