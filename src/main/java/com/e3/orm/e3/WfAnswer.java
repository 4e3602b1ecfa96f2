/*
 * One approval answer option: an answer type, the item title, and two Boolean flags, ispass and
 * isanswer.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 审批意见选项 (WF_ANSWER)
 */
public class WfAnswer implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String answertype;
	private String itemtitle;
	/**
	 * Both flags are wrappers, so a fresh object reads null for each rather than false; testing
	 * them directly in an if statement throws on unboxing.
	 */
	private Boolean ispass;
	private Boolean isanswer;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getAnswertype() {
		return answertype;
	}

	public void setAnswertype(String answertype) {
		this.answertype = answertype;
	}

	public String getItemtitle() {
		return itemtitle;
	}

	public void setItemtitle(String itemtitle) {
		this.itemtitle = itemtitle;
	}

	public Boolean getIspass() {
		return ispass;
	}

	public void setIspass(Boolean ispass) {
		this.ispass = ispass;
	}

	public Boolean getIsanswer() {
		return isanswer;
	}

	public void setIsanswer(Boolean isanswer) {
		this.isanswer = isanswer;
	}
}
