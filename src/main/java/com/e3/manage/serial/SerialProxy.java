/*
 * Manages serial-number definitions: a SerialBase header with an ordered list of SerialItem parts,
 * each part's snType deciding what it contributes. Reads and simple updates open a Hibernate
 * session through E3HibernateUtil, wrap it in a SerialDao, and always close it in finally.
 * getNextSerialNo renders the current number from the stored items, then advances the counter
 * parts (types 6-8) like an odometer and persists them. The save and update methods that take item
 * lists write through E3CommonDao inside one transaction, committing at the end and rolling back
 * on any exception.
 */
package com.e3.manage.serial;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.SerialBase;
import com.e3.orm.e3.SerialItem;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class SerialProxy {

	/**
	 * Every SerialDao-backed method below follows this shape: the session is closed in finally
	 * even when the DAO throws, so the result is returned after its session is gone.
	 */
	public List<SerialBase> getSerialBaseList() {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			return serialDao.getSerialBaseList();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * startRow and maxRow go to SerialDao unchanged; it decides how they window the list.
	 */
	public List<SerialBase> getSerialBaseList(int startRow, int maxRow) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			return serialDao.getSerialBaseList(startRow, maxRow);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getSerialBaseCount() {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			return serialDao.getSerialBaseListCount();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public SerialBase getSerialBaseByfid(String fid) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			return serialDao.getSerialBaseByfid(fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public SerialBase getSerialBaseByName(String fname) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			return serialDao.getSerialBaseByName(fname);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<SerialItem> getSerialItemList(String fid) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			return serialDao.getSerialItemList(fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Joins the memo of each serial item with "|", using "无" for a blank memo.
	 * 
	 * @param serialItems
	 * @return
	 */
	public String getSerialItem(List<SerialItem> serialItems) {
		// Each memo gets a trailing "|", so the last one is cut off below. Example: memos "A",
		// blank, "B" give "A|无|B|", returned as "A|无|B". An empty list returns "".
		String itemStr = "";
		for (SerialItem serialItem : serialItems) {
			if (!StringUtils.isBlank(serialItem.getFmemo())) {
				itemStr += serialItem.getFmemo() + "|";
			} else {
				itemStr += "无|";
			}
		}
		if (itemStr.length() > 0) {
			itemStr = itemStr.substring(0, itemStr.length() - 1);
		}
		return itemStr;
	}

	public String getSerialFormName(String fid) {
		return "未实现";
	}

	/**
	 * Concatenates one fragment per item, in list order. Types 1-5 format the current time, so two
	 * calls straddling a minute or day boundary can differ. Example: items of types -1 (current
	 * "NO"), 1, 0, 8 (current "007") give "NO2xxx-007" with the year in place of 2xxx.
	 */
	public String getSerialValue(List<SerialItem> serialItems) {
		String itemValue = "";
		String value = "";
		for (SerialItem serialItem : serialItems) {
			switch (serialItem.getSnType().intValue()) {
			case -1:
				itemValue = serialItem.getCurrentValue();
				break;
			case 0:
				itemValue = "-";
				break;
			case 1:
				itemValue = CommonUtils.format(new Date(), "yyyy");
				break;
			case 2:
				itemValue = CommonUtils.format(new Date(), "MM");
				break;
			case 3:
				itemValue = CommonUtils.format(new Date(), "dd");
				break;
			case 4:
				itemValue = CommonUtils.format(new Date(), "HH");
				break;
			case 5:
				itemValue = CommonUtils.format(new Date(), "mm");
				break;
			case 6:
				itemValue = serialItem.getCurrentValue();
				break;
			case 7:
				itemValue = serialItem.getCurrentValue();
				break;
			case 8:
				itemValue = serialItem.getCurrentValue();
				break;
			case 9:
				// A fresh random UUID on every call, so type 9 never repeats and is not stored
				// back by getNextSerialNo.
				itemValue = UUID.randomUUID().toString();
				break;
			default:
				break;
			}
			value += itemValue;
		}

		return value;
	}

	/**
	 * Edits the passed items in place and returns a new list holding the same objects. Fixed types
	 * get a display value, a memo, and length/max/min set to 0. Counter types 6-8 and unknown
	 * types pass through unchanged.
	 */
	public List<SerialItem> getSerialCurrentValue(List<SerialItem> serialItems) {
		List<SerialItem> newSerialItems = new ArrayList<SerialItem>();

		for (SerialItem serialItem : serialItems) {
			switch (serialItem.getSnType().intValue()) {
			case -1:
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 0:
				serialItem.setCurrentValue("-");
				serialItem.setFmemo("分隔符");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 1:
				serialItem.setCurrentValue(CommonUtils.format(new Date(),
						"yyyy"));
				serialItem.setFmemo("当前年度");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 2:
				serialItem
						.setCurrentValue(CommonUtils.format(new Date(), "MM"));
				serialItem.setFmemo("当前月");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 3:
				serialItem
						.setCurrentValue(CommonUtils.format(new Date(), "dd"));
				serialItem.setFmemo("当前日");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 4:
				serialItem
						.setCurrentValue(CommonUtils.format(new Date(), "HH"));
				serialItem.setFmemo("当前小时");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 5:
				serialItem
						.setCurrentValue(CommonUtils.format(new Date(), "mm"));
				serialItem.setFmemo("当前分钟");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			case 9:
				// Stores the literal "UUID" as a placeholder, because getSerialValue makes a new
				// one each time.
				serialItem.setCurrentValue("UUID");
				serialItem.setFmemo("唯一标识");
				serialItem.setSnLength(0);
				serialItem.setMaxValue("0");
				serialItem.setMinValue("0");
				break;
			default:
				break;
			}
			newSerialItems.add(serialItem);
		}

		return newSerialItems;
	}

	/**
	 * Returns the number built from the stored state before any counter moves. The caller gets the
	 * current value, and the stored items already point at the next one.
	 */
	public String getNextSerialNo(String fid) {
		List<SerialItem> serialItems = getSerialItemList(fid);
		String curValue = getSerialValue(serialItems);

		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);

			// advance the rightmost counter item (types 6-8) not yet at its max, resetting those right of it
			// to their min; reset all when none is left
			Boolean hasCur = true;
			// Right-to-left walk. Example: counters [A cur 3 max 9][B cur 9 max 9]. B equals its
			// max, so it resets to min. A is below max, so it becomes 4 and the loop breaks.
			// Non-counter items are skipped.
			for (int i = serialItems.size(); i > 0; i--) {
				SerialItem serialItem = serialItems.get(i - 1);
				if (serialItem.getSnType().intValue() >= 6
						&& serialItem.getSnType().intValue() <= 8) {
					if (!StringUtils.equals(serialItem.getCurrentValue(),
							serialItem.getMaxValue())) {
						serialItem.setCurrentValue(getNextValue(serialItem));
						serialDao.updateSerialItem(serialItem);
						hasCur = true;
						break;
					} else {
						serialItem.setCurrentValue(serialItem.getMinValue());
						serialDao.updateSerialItem(serialItem);
						hasCur = false;
					}
				} else {
					continue;
				}
			}

			// hasCur stays false only when the leftmost counter was at its max, which means every
			// counter wrapped. With no counter items at all it stays true and nothing is reset.
			if (!hasCur) {
				initSerialVal(serialItems);
			}

			return curValue;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Opens and closes its own session, so it also works when called alone.
	 */
	public void initSerialVal(List<SerialItem> serialItems) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			// reset counter items (types 6-8) to their min value
			for (int i = serialItems.size(); i > 0; i--) {
				SerialItem serialItem = serialItems.get(i - 1);
				if (serialItem.getSnType().intValue() >= 6
						&& serialItem.getSnType().intValue() <= 8) {
					serialItem.setCurrentValue(serialItem.getMinValue());
					serialDao.updateSerialItem(serialItem);
				}
			}
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Only called when the current value differs from the max. Types 6 and 7 step character by
	 * character; type 8 steps numerically.
	 */
	private static String getNextValue(SerialItem serialItem) {
		String curValue = serialItem.getCurrentValue();
		String maxValue = serialItem.getMaxValue();
		String minValue = serialItem.getMinValue();
		Integer snType = serialItem.getSnType();

		if (snType.intValue() != 8) {
			char[] curChars = curValue.toCharArray();
			char[] maxChars = maxValue.toCharArray();
			char[] minChars = minValue.toCharArray();

			// Carry from the right. A position below its max char goes up by one and stops; a
			// position at its max takes the min char and carries left. Example: cur "A9", min
			// "A0", max "Z9": '9' resets to '0', 'A' becomes 'B', giving "B0". Each position
			// indexes max and min, so they must be at least as long as cur.
			for (int i = curChars.length - 1; i >= 0; i--) {
				if (curChars[i] < maxChars[i]) {
					curChars[i]++;
					break;
				} else {
					curChars[i] = minChars[i];
				}
			}

			return String.valueOf(curChars);
		} else {
			// Numeric step capped at max, then zero-padded to snLength. Example: cur "007", max
			// "999", snLength 3: 8 becomes "008". A value already longer than snLength is not
			// truncated.
			int intCurValue = Integer.parseInt(curValue);
			int intMaxValue = Integer.parseInt(maxValue);
			if (intCurValue < intMaxValue) {
				intCurValue++;
			}

			String strCurValue = String.valueOf(intCurValue);
			while (strCurValue.length() < serialItem.getSnLength().intValue()) {
				strCurValue = "0" + strCurValue;
			}

			return strCurValue;
		}
	}

	/**
	 * Soft delete: the record stays and only isDel is set. A fid that matches nothing makes
	 * serialBase null here.
	 */
	public void delSerialBase(String fid) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			SerialBase serialBase = serialDao.getSerialBaseByfid(fid);
			serialBase.setIsDel(true);
			serialDao.saveSerialBase(serialBase);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void updateSerialBase(SerialBase serialBase) {
		try {
			Session session = E3HibernateUtil.getSession();
			SerialDao serialDao = new SerialDao(session);
			serialDao.updateSerialBase(serialBase);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * All items are saved in one transaction. Any failure rolls back all of them and the exception
	 * is rethrown to the caller.
	 */
	public void saveSerialItem(List<SerialItem> serialItems) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao dao = new E3CommonDao();
			for (SerialItem serialItem : serialItems) {
				dao.saveObjectForTranscation(serialItem, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void saveSerialBase(SerialBase serialBase) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			SerialDao serialDao = new SerialDao(session);
			serialDao.saveSerialBase(serialBase);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Items are written before the base, and both share one transaction, so a failure on either
	 * leaves neither saved.
	 */
	public void saveSerial(SerialBase serialBase,
			List<SerialItem> serialItems) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao dao = new E3CommonDao();
			for (SerialItem serialItem : serialItems) {
				dao.saveObjectForTranscation(serialItem, session);
			}
			dao.saveObjectForTranscation(serialBase, session);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Replaces the items: all stored items for the base's fid are deleted, the given list is
	 * inserted, and the base is updated. Everything is in one transaction, so a failure also
	 * undoes the delete.
	 */
	public void updateSerial(SerialBase serialBase,
			List<SerialItem> serialItems) throws Exception {
		try {
			Session session = E3HibernateUtil.getTransactSession();
			E3CommonDao dao = new E3CommonDao();
			SerialDao serialDao = new SerialDao(session);
			serialDao.delSerialItem(serialBase.getFid());
			for (SerialItem serialItem : serialItems) {
				dao.saveObjectForTranscation(serialItem, session);
			}
			dao.updateObjectForTranscation(serialBase, session);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
