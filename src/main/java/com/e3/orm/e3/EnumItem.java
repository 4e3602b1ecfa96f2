/*
 * One value inside an enumeration set, tied to the set by enumId and placed by iIndex.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 枚举项 (ENUM_ITEM)
 */
public class EnumItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String enumId;
	private String enumValue;
	private int iIndex;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getEnumId() {
		return enumId;
	}

	public void setEnumId(String enumId) {
		this.enumId = enumId;
	}

	public String getEnumValue() {
		return enumValue;
	}

	public void setEnumValue(String enumValue) {
		this.enumValue = enumValue;
	}

	/**
	 * The getter name getiIndex keeps the introspected property name as iIndex; an unset position
	 * reads as 0.
	 */
	public int getiIndex() {
		return iIndex;
	}

	public void setiIndex(int iIndex) {
		this.iIndex = iIndex;
	}
}
