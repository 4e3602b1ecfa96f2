/*
 * Service layer for enumeration data used by EnumAction. Each method obtains a session from
 * E3HibernateUtil, runs EnumDao or E3CommonDao work on it and calls closeSession in finally, so no
 * session is held between calls. saveEnumItem, saveEnums and updateEnums use getTransactSession,
 * commit at the end, and roll back and rethrow on any exception, so their writes apply together or
 * not at all.
 */
package com.e3.manage.enums;

import com.e3.db.CommonDao;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.EnumBase;
import com.e3.orm.e3.EnumItem;

import java.util.List;

import org.hibernate.Session;

public class EnumProxy {
	
	/**
	 * Writes through E3CommonDao without opening a session in this class.
	 */
	public void saveObject(Object obj) {
		CommonDao commonDao = new E3CommonDao();
		commonDao.saveObject(obj);
	}
	
	public void updateObject(Object obj) {
		CommonDao commonDao = new E3CommonDao();
		commonDao.updateObject(obj);
	}
	
	public List<EnumBase> getSysEnumBaseList() {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			return edao.getSysEnumBaseList();
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public int getSysEnumBaseCount() {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			return edao.getSysEnumBaseListCount();
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<EnumBase> getEnumBaseList() {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			return edao.getEnumBaseList();
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Soft delete: the set is loaded in one session, flagged isDel, then written back in a second
	 * session. An unknown fid does nothing.
	 */
	public void delEnumBase(String fid) {
		EnumBase enumBase = getEnumBaseByid(fid);
		
		if(enumBase!= null) {
			enumBase.setIsDel(true);
			try {				
				Session session = E3HibernateUtil.getSession();				
				EnumDao edao = new EnumDao(session);
				edao.updatesEnumBase(enumBase);
				
			} finally {
				E3HibernateUtil.closeSession();
			}
		}
	}
	
	public EnumBase getEnumBaseByid(String fid) {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			return edao.getEnumBaseByfid(fid);
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	
	}
	
	public EnumBase getEnumBaseByName(String fname) {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			return edao.getEnumBaseByName(fname);
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<EnumItem> getEnumItemListByEnumId(String enumId) {		
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			return edao.getEnumItemListByEnumId(enumId);
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	
	}

	public void saveEnumItem(List<EnumItem> enumItems) throws Exception {
		
		try {
			// All items are saved in one transaction; the rollback in the catch undoes any rows
			// already saved before the failure.
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao dao = new E3CommonDao();
			for (EnumItem enumItem : enumItems)
				dao.saveObjectForTranscation(enumItem, session);
			
			E3HibernateUtil.commitTransaction();
			
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		
	}
	
	public void saveEnums(List<EnumItem> enumItems,EnumBase enumBase) throws Exception {
		
		try {
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao dao = new E3CommonDao();
			for (EnumItem enumItem : enumItems)
				dao.saveObjectForTranscation(enumItem, session);
			// The set row is saved after its items but before the single commit.
			dao.saveObjectForTranscation(enumBase,session);
			E3HibernateUtil.commitTransaction();
			
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		
	}
	
	public void updateEnums(List<EnumItem> enumItems,EnumBase enumBase) throws Exception {
		
		try {
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao dao = new E3CommonDao();
			EnumDao edao = new EnumDao(session);
			// Old items are removed before the new list is inserted, inside the same transaction,
			// so a rollback restores them.
			edao.delEnumItem(enumBase.getFid());
			for (EnumItem enumItem : enumItems)
				dao.saveObjectForTranscation(enumItem, session);
			dao.updateObjectForTranscation(enumBase, session);
			E3HibernateUtil.commitTransaction();
			
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		
	}
	
	public void saveEnumBase(EnumBase enumBase) {	
		try {				
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			edao.saveObject(enumBase);
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
		
	public void updateEnumBase(EnumBase enumBase) {	
		try {				
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			edao.updatesEnumBase(enumBase);				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	public void delEnumItem(String enumId) {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			edao.delEnumItem(enumId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Joins the set's values in iIndex order with "|" and trims the trailing separator.
	 * ["red","green"] becomes "red|green", and an empty list gives "".
	 */
	public  String getEnumItemStrByEnumId(String enumId) {
		String val ="";		
		List<EnumItem> enumItems;
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			enumItems = edao.getEnumItemListByEnumId(enumId);
			for(EnumItem enumItem : enumItems) {
				val+=enumItem.getEnumValue()+"|";
			}
		} finally {
			E3HibernateUtil.closeSession();
		}	
		if(val.endsWith("|"))
			val = val.substring(0,val.length()-1);
		return val;
	}

	public List<EnumBase> getSysEnumBaseList(int startRow, int iRowCount) {
		try {
			Session session = E3HibernateUtil.getSession();				
			EnumDao edao = new EnumDao(session);
			// startRow is a zero-based offset and iRowCount is the largest number of rows to
			// return.
			return edao.getSysEnumBaseList(startRow,iRowCount);
				
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

}
