/*
 * Stores uploaded files under the uploads folder of the server home and tracks each one as an
 * AccessoryBase row. upload writes the bytes first and then builds and saves the row, whose
 * filePath is appended to ServerConfig.HOMEPATH to find the file again. The two getters read rows
 * back by owner or by id.
 */
package com.e3.model.manager;

import com.e3.config.ServerConfig;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AccessoryBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 附件代理: 上传的文件存于 E3 home 的 uploads 目录, 每个文件一条 ACCESSORY_BASE 记录,
 * 其 filePath 相对 home(以分隔符开头)。
 */
public class UploadProxy {

	/**
	 * @param ownerId 所属对象 id
	 * @return 该对象的附件, 最近上传的在前; 没有为 null
	 */
	public List<AccessoryBase> getAccessorys(String ownerId) {
		try {
			List<AccessoryBase> list = E3HibernateUtil.getSession()
					.createQuery("from AccessoryBase where ownerId = :ownerId order by uploadDate desc")
					.setString("ownerId", ownerId).list();
			// An empty result comes back as null, so callers must test for null rather than for an
			// empty list.
			return list.isEmpty() ? null : list;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 该 id 的附件, 没有为 null
	 */
	public AccessoryBase getAccessoryById(String fid) {
		return (AccessoryBase) new E3CommonDao().getObjectById(AccessoryBase.class, fid);
	}

	/**
	 * 上传: 把文件存为 home/uploads/&lt;新 id&gt;.&lt;原扩展名&gt; 并记录附件
	 * 
	 * @param ownerId 所属对象 id
	 * @param fileName 上传时的文件名(可带客户端路径)
	 * @param in 文件内容
	 * @return 新附件
	 */
	public AccessoryBase upload(String ownerId, String fileName, InputStream in) throws IOException {
		// Backslashes become slashes before getName so Windows client paths are cut too:
		// "C:\docs\a.PDF" gives logicName "a.PDF", extension "PDF" and a path of separator,
		// "uploads", separator, fid and ".PDF". A name without a dot gets no extension.
		String logicName = FilenameUtils.getName(StringUtils.replace(fileName, "\\", "/"));
		String fid = UUID.randomUUID().toString();
		String ext = FilenameUtils.getExtension(logicName);
		String path = File.separator + "uploads" + File.separator + fid + (ext.length() > 0 ? "." + ext : "");
		File file = new File(ServerConfig.HOMEPATH + path);
		FileUtils.copyInputStreamToFile(in, file);
		AccessoryBase accessory = new AccessoryBase();
		accessory.setFid(fid);
		accessory.setOwnerId(ownerId);
		accessory.setLogicName(logicName);
		accessory.setFilePath(path);
		// byteCountToDisplaySize stores a rounded, readable size text such as "1 MB" rather than
		// the byte count.
		accessory.setFsize(FileUtils.byteCountToDisplaySize(file.length()));
		accessory.setUploadDate(new Date());
		new E3CommonDao().saveObject(accessory);
		return accessory;
	}
}
