/*
 * Carries one form definition row: a name, stored HTML with a preview image, a catalog, its
 * builder and build time, and links to an attachment and a serial rule. Those links are bare id
 * strings, and nothing here resolves them, so loading the linked rows is left to the caller.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 高级表单 (ADVANCE_FORM_BASE): ftype 1 草稿, 2 已发布, 3 停用; accessoryId 为上传的 InfoPath 模板(.xsn)附件
 */
public class AdvanceFormBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	/**
	 * Boolean wrapper, so null is possible; unboxing it in a condition throws
	 * NullPointerException.
	 */
	private Boolean isDel;
	private String html;
	/**
	 * Integer, so an unsaved or unset form reports null rather than any of the listed codes.
	 */
	private Integer ftype;
	private String catalogId;
	private String builder;
	private Date builderDate;
	private String htmlImg;
	private String accessoryId;
	private String serialId;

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

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getBuilder() {
		return builder;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public Date getBuilderDate() {
		return builderDate;
	}

	public void setBuilderDate(Date builderDate) {
		this.builderDate = builderDate;
	}

	public String getHtmlImg() {
		return htmlImg;
	}

	public void setHtmlImg(String htmlImg) {
		this.htmlImg = htmlImg;
	}

	public String getAccessoryId() {
		return accessoryId;
	}

	public void setAccessoryId(String accessoryId) {
		this.accessoryId = accessoryId;
	}

	public String getSerialId() {
		return serialId;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}
}
