/*
 * Node of an organisation tree in which each unit carries its own ids, name, code and master user
 * id, plus lists of child units and member users, so a whole hierarchy hangs from one root unit.
 */
package com.e3.console.pubsub;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织单位（含下级单位和人员）
 */
public class Unit {
	private String fId;
	private String fName;
	private String fCode;
	private String reportUnitId;
	private String showUpperid;
	private String masterUserId;
	/**
	 * Both child lists are created eagerly and handed out by the getters as the same list objects,
	 * with no setters. Callers build the tree by adding directly to getChildUnits() and
	 * getChildPersons(), and an unfilled unit gives empty lists, never null.
	 */
	private List<Unit> childUnits = new ArrayList<Unit>();
	private List<User> childPersons = new ArrayList<User>();

	public String getfId() {
		return fId;
	}

	public void setfId(String fId) {
		this.fId = fId;
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = fName;
	}

	public String getfCode() {
		return fCode;
	}

	public void setfCode(String fCode) {
		this.fCode = fCode;
	}

	public String getReportUnitId() {
		return reportUnitId;
	}

	public void setReportUnitId(String reportUnitId) {
		this.reportUnitId = reportUnitId;
	}

	public String getShowUpperid() {
		return showUpperid;
	}

	public void setShowUpperid(String showUpperid) {
		this.showUpperid = showUpperid;
	}

	public String getMasterUserId() {
		return masterUserId;
	}

	public void setMasterUserId(String masterUserId) {
		this.masterUserId = masterUserId;
	}

	public List<Unit> getChildUnits() {
		return childUnits;
	}

	public List<User> getChildPersons() {
		return childPersons;
	}
}
