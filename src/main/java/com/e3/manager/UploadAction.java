/*
 * One action handles both directions: a request with accessoryId is a download, anything else is
 * parsed as a multipart upload. Both record an operation log entry with code 30, and upload
 * failures are answered through ResponseUtil.writeFailed.
 */
package com.e3.manager;

import com.e3.config.ServerConfig;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 附件上传(/upload.do, multipart): 字段 fid 为所属对象 id(如高级表单 id), 文件字段 file;
 * 由 UploadProxy 存入 home 的 uploads 并记录附件, 返回 {"fid":附件 id}。
 * 附件下载(/upload.do?accessoryId=附件 id): 以原文件名发送该附件
 */
public class UploadAction extends Action {
	private static final Log log = LogFactory.getLog(UploadAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String accessoryId = request.getParameter("accessoryId");
		if (accessoryId != null) {
			AccessoryBase accessory = new UploadProxy().getAccessoryById(accessoryId);
			if (accessory == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return null;
			}
			response.setContentType("application/x-msdownload");
			// The UTF-8 bytes of the name are re-read as ISO8859-1, so the header carries the raw
			// UTF-8 bytes. A Chinese character's three bytes pass through unchanged.
			response.setHeader("Content-Disposition", "attachment; filename=\""
					+ new String(accessory.getLogicName().getBytes("UTF-8"), "ISO8859-1") + "\"");
			// The stored file path is appended directly to HOMEPATH. The download is logged only
			// after the copy finishes, and a copy failure escapes the action.
			FileUtils.copyFile(new File(ServerConfig.HOMEPATH + accessory.getFilePath()), response.getOutputStream());
			OperateLogManager.addOperation(request, "下载附件", true, 30);
			return null;
		}
		try {
			List<?> items = new DiskFileUpload().parseRequest(request);
			String ownerId = null;
			FileItem file = null;
			// If fid or file appears more than once, the last one wins; other fields are ignored.
			for (Object o : items) {
				FileItem item = (FileItem) o;
				if (item.isFormField() && "fid".equals(item.getFieldName())) {
					ownerId = item.getString("UTF-8");
				} else if (!item.isFormField() && "file".equals(item.getFieldName())) {
					file = item;
				}
			}
			// With no file field, file is null and the exception is caught below, giving a failure
			// response. A missing fid passes null as the owner id.
			InputStream in = file.getInputStream();
			try {
				AccessoryBase accessory = new UploadProxy().upload(ownerId, file.getName(), in);
				JSONObject json = new JSONObject();
				json.put("fid", accessory.getFid());
				ResponseUtil.write(response, json.toString());
			} finally {
				// The upload stream is closed whether or not the upload succeeds.
				in.close();
			}
			// Success is logged only after the JSON reply has been written.
			OperateLogManager.addOperation(request, "上传附件", true, 30);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "上传附件", false, 30);
		}
		return null;
	}
}
