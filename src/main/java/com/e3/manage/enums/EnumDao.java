/*
 * Hibernate queries and writes for enumeration sets and their items, run on the session handed to
 * the constructor, which the caller opens and closes. Set queries filter on isDel=0, so
 * soft-deleted sets are hidden, and list and count queries split sets by isSys=1 or isSys=0. Item
 * queries return values in iIndex order.
 */
package com.e3.manage.enums;

import com.e3.db.E3CommonDao;
import com.e3.orm.e3.EnumBase;
import com.e3.orm.e3.EnumItem;
import com.e3.db.ProxyDao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class EnumDao extends ProxyDao {
	
	public EnumDao(Session session) {
		super(session);
	}
	
	public void updateObject(Object obj) {
		session.update(obj);
	}

	public void saveObject(Object obj) {
		session.save(obj);
	}
	
	/**
	 * Does not use this DAO's session; it goes through a new E3CommonDao instead.
	 */
	public void updatesEnumBase(EnumBase enumBase) {
		E3CommonDao dao = new E3CommonDao(); 
		dao.updateObject(enumBase);
	}
	
	public void delEnumItem(String enumId) {
		StringBuffer hql = new StringBuffer();
		// A bulk HQL delete that removes every item of the set in one statement, bypassing
		// entities already loaded in the session.
		hql.append("delete from EnumItem a where enumId=:enumId");
		Query query = session.createQuery(hql.toString());
		query.setString("enumId", enumId);
		query.executeUpdate();
	
	}
	
	public List<EnumBase> getSysEnumBaseList() {
		StringBuffer hql = new StringBuffer();
		hql.append("from EnumBase a where isDel=0 and isSys=1");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	
	public int getSysEnumBaseListCount() {
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*) from EnumBase a where isDel=0 and isSys=1");
		Query query = session.createQuery(hql.toString());
		// count(*) comes back as a numeric object, and its string form is parsed into the returned
		// int.
		return new Integer(query.uniqueResult().toString());
	}
	
	public List<EnumBase> getEnumBaseList() {
		StringBuffer hql = new StringBuffer();
		hql.append("from EnumBase a where isDel=0 and isSys=0");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}
	
	public int getEnumBaseListCount() {
		StringBuffer hql = new StringBuffer();
		hql.append("select count(*) from EnumBase a where isDel=0 and isSys=0");
		Query query = session.createQuery(hql.toString());
		return new Integer(query.uniqueResult().toString());
	}
	
	public List<EnumItem> getEnumItemListByEnumId(String enumId) {
		StringBuffer hql = new StringBuffer();
		hql.append("from EnumItem a where enumId=:enumId order by iIndex");
		Query query = session.createQuery(hql.toString());
		query.setString("enumId", enumId);
		return query.list();
	}
	
	public EnumBase getEnumBaseByfid(String fid) {
		// session.get returns null when no row has this id. Soft-deleted sets are returned too,
		// since isDel is not checked here.
		Object obj = session.get(EnumBase.class, fid);
			
		if (obj!= null) {
			return (EnumBase) obj;
		}
		
		return null;
	}
	
	public EnumBase getEnumBaseByName(String fname) {
		StringBuffer hql = new StringBuffer();
		hql.append("from EnumBase a where isDel=0 and fname=:fname");
		
		Query query = session.createQuery(hql.toString());
		query.setString("fname", fname);
		// When a match exists the query runs a second time, and the first row is returned. Without
		// an order by, which duplicate comes first is not fixed.
		if(query.list().size()>0)
			return (EnumBase)query.list().get(0);
		else
			return null;
		
	}

	public List<EnumBase> getSysEnumBaseList(int startRow, int maxRow) {
		StringBuffer hql = new StringBuffer();
		hql.append("from EnumBase a where isDel=0 and isSys=1");
		Query query = session.createQuery(hql.toString());
		// The page is cut in the database: with startRow 20 and maxRow 10, rows 21 to 30 of the
		// result are returned.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}
}
