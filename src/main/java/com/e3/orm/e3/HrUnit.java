/*
 * A department that holds its direct subordinate departments as objects, with a method that
 * flattens the whole subtree below it.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 部门 (HR_UNIT)
 */
public class HrUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	/** 直接下属部门(HR_UNIT.REPORTUNITID 为本部门的) */
	private Set<HrUnit> reportChildren = new HashSet<HrUnit>();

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

	public Set<HrUnit> getReportChildren() {
		return reportChildren;
	}

	public void setReportChildren(Set<HrUnit> reportChildren) {
		this.reportChildren = reportChildren;
	}

	/**
	 * @return 全部下属部门(含下属的下属)
	 */
	public List<HrUnit> getReportChildrenUnits() {
		List<HrUnit> units = new ArrayList<HrUnit>();
		// Depth-first: each child is followed by all of its descendants, so with A→{B} and B→{C},
		// A returns [B, C]. Order among siblings follows HashSet iteration, and a cycle recurses
		// until StackOverflowError.
		for (HrUnit child : reportChildren) {
			units.add(child);
			units.addAll(child.getReportChildrenUnits());
		}
		return units;
	}
}
