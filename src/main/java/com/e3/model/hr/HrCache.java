/*
 * Keeps process-wide maps of HrUser and HrUnit by id, filled lazily from Hibernate the first time
 * each id is asked for. Both getters go through one generic load that checks the map and, when the
 * id is absent, reads the row in a short-lived session. Only found objects are cached, because a
 * ConcurrentHashMap cannot hold null, so a missing id is queried again on every call.
 */
package com.e3.model.hr;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;

/**
 * 人员与部门的缓存: 首次取用时从 HR_USER / HR_UNIT / HR_UNIT_USER 读入
 */
public class HrCache {
	private static final HrCache instance = new HrCache();
	private final Map<String, HrUser> users = new ConcurrentHashMap<String, HrUser>();
	private final Map<String, HrUnit> units = new ConcurrentHashMap<String, HrUnit>();

	public static HrCache getInstance() {
		return instance;
	}

	/**
	 * @return 该 id 的人员(含其部门), 没有为 null
	 */
	public HrUser getUser(String id) {
		return id == null ? null : load(HrUser.class, id, users);
	}

	/**
	 * @return 该 id 的部门, 没有为 null
	 */
	public HrUnit getUnit(String id) {
		return id == null ? null : load(HrUnit.class, id, units);
	}

	private <T> T load(Class<T> clazz, String id, Map<String, T> cache) {
		T value = cache.get(id);
		if (value == null) {
			try {
				Session session = E3HibernateUtil.getSession();
				value = clazz.cast(session.get(clazz, id));
			} finally {
				E3HibernateUtil.closeSession();
			}
			if (value != null) {
				cache.put(id, value);
			}
		}
		return value;
	}
}
