/*
 * A person with a set of departments and a single role, both held as object references rather than
 * id strings.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 人员 (HR_USER), 其部门取自 HR_UNIT_USER
 */
public class HrUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	/**
	 * Starts as an empty set, so getUnits is non-null unless setUnits is given null; the setter
	 * stores the passed set itself.
	 */
	private Set<HrUnit> units = new HashSet<HrUnit>();
	private HrRoler roler;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public Set<HrUnit> getUnits() {
		return units;
	}

	public void setUnits(Set<HrUnit> units) {
		this.units = units;
	}

	public HrRoler getRoler() {
		return roler;
	}

	public void setRoler(HrRoler roler) {
		this.roler = roler;
	}
}
