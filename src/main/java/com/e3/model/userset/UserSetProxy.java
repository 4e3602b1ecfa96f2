/*
 * Lists the T6 account sets stored as T6Param rows, ordered by account id and then year, using the
 * thread's Hibernate session and then closing it.
 */
package com.e3.model.userset;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.T6Param;

import java.util.List;

/**
 * 用户设置代理
 */
public class UserSetProxy {

	/**
	 * @return 控制台初始化 T6 时登记的帐套 (T6_PARAM), 按帐套号和年度
	 */
	@SuppressWarnings("unchecked")
	public List<T6Param> getT6Param() throws Exception {
		try {
			return E3HibernateUtil.getSession().createQuery("from T6Param order by acctId, acctYear").list();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
