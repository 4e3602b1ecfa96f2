/*
 * Reads and writes SerialBase and SerialItem rows with Hibernate, using the session handed to
 * ProxyDao for queries, deletes and the generic save and update. Base queries count only rows with
 * isDel=0; items are found by their serialId. The single-row save and update methods go through a
 * new E3CommonDao rather than this session.
 */
package com.e3.manage.serial;

import com.e3.db.E3CommonDao;
import com.e3.db.ProxyDao;
import com.e3.orm.e3.SerialBase;
import com.e3.orm.e3.SerialItem;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 流水号管理Dao层
 */
public class SerialDao extends ProxyDao {
	
	public SerialDao(Session session) {
		super(session);
	}
	
	/**
	 * Passes the object to the Hibernate session as given, with no type check.
	 */
	public void updateObject(Object obj) {
		session.update(obj);
	}

	public void saveObject(Object obj) {
		session.save(obj);
	}
	
	/**
	 * 获取所有流水号
	 */
	public List<SerialBase> getSerialBaseList() {
		// 构建hql
		StringBuffer hql = new StringBuffer();
		hql.append("from SerialBase a where isDel=0 ");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	
	/**
	 * 获取流水号总数
	 */
	public int getSerialBaseListCount() {
		// 构建hql
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*) from SerialBase a where isDel=0 ");
		Query query = session.createQuery(hql.toString());
		// The count comes back as an object whose text is parsed into an int.
		return new Integer(query.uniqueResult().toString());  
	}
	
	/**
	 * 流水号基本属性
	 */
	public SerialBase getSerialBaseByfid(String fid) {
		// Looks up by primary key, so a fid with no row gives null.
		Object obj = session.get(SerialBase.class, fid);
		if (obj != null) {
			return (SerialBase)obj;
		} else {
			return null;
		}
	}
	
	/**
	 * 流水号项列表
	 */
	public List<SerialItem> getSerialItemList(String fid) {
		// 构建hql
		StringBuffer hql = new StringBuffer();
		// Items are ordered by iIndex, the position they had in the request that saved them.
		hql.append("from SerialItem a where serialId=:fid order by iIndex ");
		Query query = session.createQuery(hql.toString());
		query.setString("fid", fid);
		return query.list();
	}
	
	/**
	 * 插入流水号
	 */
	public void saveSerialBase(SerialBase serialBase) {
		// Each call makes its own E3CommonDao, so this write does not go through this instance's
		// session.
		E3CommonDao dao = new E3CommonDao();
		dao.saveObject(serialBase);
	}
	
	/**
	 * 插入流水号项
	 */
	public void saveSerialItem(SerialItem serialItem) {
		E3CommonDao dao = new E3CommonDao();
		dao.saveObject(serialItem);
	}
	
	/**
	 * 更新流水号
	 */
	public void updateSerialBase(SerialBase serialBase) {
		E3CommonDao dao = new E3CommonDao();
		dao.updateObject(serialBase);
	}
	
	/**
	 * 更新流水号项
	 */
	public void updateSerialItem(SerialItem serialItem) {
		E3CommonDao dao = new E3CommonDao();
		dao.updateObject(serialItem);
	}
	
	/**
	 * 删除流水号项
	 */
	public void delSerialItem(String serialId) {
		// 构建hql
		String hql = "delete from SerialItem where serialId = :serialId";
		// A bulk HQL delete removes every item of the serial in one statement without loading them
		// first.
		Query query = session.createQuery(hql);
		query.setString("serialId", serialId);
		query.executeUpdate();
	}
	
	/**
	 * 分页获取流水号
	 */
	@SuppressWarnings("unchecked")
	public List<SerialBase> getSerialBaseList(int startRow, int maxRow) {
		// 构建hql
		List<SerialBase> sbs = new ArrayList<SerialBase>();
		StringBuffer hql = new StringBuffer();
		hql.append("from SerialBase a where isDel=0 ");
		Query query = session.createQuery(hql.toString());
		// The offset is 0-based and maxRow caps the page size, e.g. 20 and 10 return rows 21 to
		// 30.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		sbs = query.list();
		return sbs;
	}
	
	/**
	 * 按名称获取流水号
	 */
	@SuppressWarnings("unchecked")
	public SerialBase getSerialBaseByName(String fname) {
		// 构建hql	
		StringBuffer hql = new StringBuffer();
		hql.append("from SerialBase a where  isDel=0 and  fname=:fname ");
		Query query = session.createQuery(hql.toString());
		query.setString("fname", fname);
		// Returns the first non-deleted base with this exact name, or null when there is none.
		if ((query.list().size())>0) {
			return (SerialBase)query.list().get(0);
		} else {
			return null;
		}
	}
}
