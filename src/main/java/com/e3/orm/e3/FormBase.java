/*
 * Flow form definition row: name, catalog, memo, builder and build time, then four separate HTML
 * bodies for the PC page, phone page, report view and print view, plus the print page size. Each
 * HTML variant is stored on its own, so editing one leaves the others unchanged. Keeping them
 * consistent is up to the code that saves the form.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程表单 (FORM_BASE): 所属分类 catalogid, PC 端、手机端、报表与打印的 HTML; isdel 为逻辑删除
 */
public class FormBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	private String catalogid;
	private String memo;
	private String builder;
	/**
	 * Date is mutable and the getter returns the stored instance, so callers that change the
	 * returned value change this object.
	 */
	private Date buiddate;
	private Boolean isdel;
	private String html;
	private String phonehtml;
	private String reporthtml;
	private String printhtml;
	/**
	 * Both print sizes are Integer and null until set; the class holds no unit or default, so a
	 * renderer must supply one when they are null.
	 */
	private Integer printwidth;
	private Integer printheight;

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

	public String getCatalogid() {
		return catalogid;
	}

	public void setCatalogid(String catalogid) {
		this.catalogid = catalogid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getBuilder() {
		return builder;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public Date getBuiddate() {
		return buiddate;
	}

	public void setBuiddate(Date buiddate) {
		this.buiddate = buiddate;
	}

	public Boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(Boolean isdel) {
		this.isdel = isdel;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getPhonehtml() {
		return phonehtml;
	}

	public void setPhonehtml(String phonehtml) {
		this.phonehtml = phonehtml;
	}

	public String getReporthtml() {
		return reporthtml;
	}

	public void setReporthtml(String reporthtml) {
		this.reporthtml = reporthtml;
	}

	public String getPrinthtml() {
		return printhtml;
	}

	public void setPrinthtml(String printhtml) {
		this.printhtml = printhtml;
	}

	public Integer getPrintwidth() {
		return printwidth;
	}

	public void setPrintwidth(Integer printwidth) {
		this.printwidth = printwidth;
	}

	public Integer getPrintheight() {
		return printheight;
	}

	public void setPrintheight(Integer printheight) {
		this.printheight = printheight;
	}
}
