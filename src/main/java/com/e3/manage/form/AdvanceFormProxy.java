/*
 * Service layer over Hibernate for advanced forms: a form record, its fields, its rights groups,
 * and a rights row per field per group. Each write method opens a transactional session from
 * E3HibernateUtil and works through that session or an AdvanceFormDao bound to it. It commits on
 * success. On failure it rolls back and rethrows, and it always closes the session in finally.
 * Read methods open a plain session, delegate to AdvanceFormDao and close it. When a form is
 * edited, batchSave gives every field a new id and then rewrites the rights, the field
 * descriptions (using match) and the form HTML (using changeFormField) so they still point at the
 * right fields.
 */
package com.e3.manage.form;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.AdvanceFormRights;
import com.e3.orm.e3.AdvanceFormRightsGroup;
import com.e3.pubsub.Sort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AdvanceFormProxy {

	
	/**
	 * 通过Id取某个对象
	 * 
	 * @param clazz
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Object getObjectById(Class clazz, Serializable id)
			throws Exception {
		// A new E3CommonDao is built per call, and no session or transaction is handled here; that
		// is left to the DAO.
		E3CommonDao dao = new E3CommonDao();

		return dao.getObjectById(clazz, id);
	}

	/**
	 * 保存权限列表和组列表
	 * 
	 * @param group
	 * @return
	 * @throws Exception
	 */
	public List<AdvanceFormRights> saveRightGroup(
			AdvanceFormRightsGroup group) throws Exception {

		// The group is saved first, so by the time group.getFid() is read for the rights it is a
		// persistent object in this same transaction.
		Session session = E3HibernateUtil.getTransactSession();
		List<AdvanceFormRights> result = new ArrayList<AdvanceFormRights>();

		try {
			session.save(group);
			
			// Every field of the form gets one rights row for the new group with rightdes "1", the
			// same default batchSave gives non-"发起" groups. A form with 3 fields yields 3 saved
			// and returned rows.
			String defaultValue = "1";
			AdvanceFormDao formDao = new AdvanceFormDao(session);
			List<AdvanceFormField> list = formDao
					.getAdvanceFormFieldListByFormId(group.getFormId());
			

			AdvanceFormRights adRight = null;
			for (AdvanceFormField advanceFormField : list) {
				adRight = new AdvanceFormRights();

				adRight.setFid(UUID.randomUUID().toString());
				adRight.setFieldId(advanceFormField.getFid());
				adRight.setFormId(group.getFormId());
				adRight.setGroupId(group.getFid());
				adRight.setRightdes(defaultValue);

				session.save(adRight);
				result.add(adRight);
			}

			// Commit happens before returning, so the returned rows are already stored.
			E3HibernateUtil.commitTransaction();

			return result;

		} catch (Exception e) {
			// Every transactional method here follows this pattern: print, roll back, rethrow.
			// Callers therefore see the original exception and no partial writes.
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Removes a rights group and every rights row tied to it in one transaction, so neither delete
	 * survives without the other.
	 */
	public void deleteRightGroup(String groupId) throws Exception {

		Session session = E3HibernateUtil.getTransactSession();

		try {
			AdvanceFormDao aDao = new AdvanceFormDao(session);
			aDao.deleteRightsGroupByGroupId(groupId);
			aDao.deleteRightsByGroupId(groupId);

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * A soft delete that only sets isDel; fields, groups and rights rows stay. An unknown fid
	 * makes session.get return null, so the next line throws and the transaction is rolled back.
	 */
	public void deleteForm(String fid) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();

		try {
			AdvanceFormBase advanceFormBase = (AdvanceFormBase) session.get(
					AdvanceFormBase.class, fid);

			advanceFormBase.setIsDel(true);
			session.update(advanceFormBase);
			

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {

			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Stores caller-built copies exactly as given, in order: form, fields, groups, rights. No ids
	 * are generated or rewired here, so the copies must already carry fresh fids and matching
	 * formId, fieldId and groupId values.
	 */
	public void saveCopy(AdvanceFormBase advanceFormBase,
			List<AdvanceFormField> fields,
			List<AdvanceFormRightsGroup> groups, List<AdvanceFormRights> rights)
			throws Exception {

		Session session = E3HibernateUtil.getTransactSession();
		try {

			session.save(advanceFormBase);

			for (AdvanceFormField field : fields) {
				session.save(field);
			}

			for (AdvanceFormRightsGroup group : groups) {
				session.save(group);
			}

			for (AdvanceFormRights right : rights) {
				session.save(right);
			}

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Replaces all rights of one form. The form is taken from the first element, its old rows are
	 * deleted, and each element is saved under a newly generated fid.
	 */
	public void saveRights(List<AdvanceFormRights> list) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();

		try {

			String formId = "";
			// For an empty list, formId stays "" and nothing is saved. A null list passes this
			// check but fails at the loop below, which rolls back.
			if (list != null && list.size() > 0) {
				formId = list.get(0).getFormId();
			}

			AdvanceFormDao aDao = new AdvanceFormDao(session);
			aDao.deleteRightsByFormId(formId);

			for (AdvanceFormRights right : list) {
				right.setFid(UUID.randomUUID().toString());
				session.save(right);
			}

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * With isCreate, saves the form plus two groups, "发起" and "审批". Each field then gets two
	 * rights rows: "2" for 发起 and "1" for 审批. For 4 fields that is 1 form, 2 groups, 4 fields and
	 * 8 rights.
	 */
	public void batchSave(AdvanceFormBase obj, List<AdvanceFormField> list,
			boolean isCreate) throws Exception {

		Session session = E3HibernateUtil.getTransactSession();
		try {

			if (isCreate) {
				session.save(obj);

				String fqFid = UUID.randomUUID().toString();
				String spFid = UUID.randomUUID().toString();

				String fqDefaultValue = "2";
				String spDefaultValue = "1";

				// 保存权限组列表,
				AdvanceFormRightsGroup aFormRightsGroup = new AdvanceFormRightsGroup();
				aFormRightsGroup.setFormId(obj.getFid());
				aFormRightsGroup.setFid(fqFid);
				aFormRightsGroup.setBuildDate(new Date());
				
				aFormRightsGroup.setFname("发起");
				session.save(aFormRightsGroup);

				aFormRightsGroup = new AdvanceFormRightsGroup();
				aFormRightsGroup.setFormId(obj.getFid());
				aFormRightsGroup.setBuildDate(new Date());
				aFormRightsGroup.setFid(spFid);
				aFormRightsGroup.setFname("审批");
				session.save(aFormRightsGroup);

				AdvanceFormRights fqright = null;
				AdvanceFormRights spright = null;
				for (AdvanceFormField advanceFormField : list) {
					session.save(advanceFormField);
					// 保存权限表
					fqright = new AdvanceFormRights();
					fqright.setFid(UUID.randomUUID().toString());
					fqright.setFormId(obj.getFid());
					fqright.setFieldId(advanceFormField.getFid());
					fqright.setGroupId(fqFid);
					fqright.setRightdes(fqDefaultValue);
					session.save(fqright);

					spright = new AdvanceFormRights();
					spright.setFid(UUID.randomUUID().toString());
					spright.setFieldId(advanceFormField.getFid());
					spright.setFormId(obj.getFid());
					spright.setGroupId(spFid);
					spright.setRightdes(spDefaultValue);
					session.save(spright);
				}
			} else {

				// The edit branch drops all stored fields of the form and reinserts the submitted
				// ones below under new ids. With an empty or null list it stops after this: fields
				// are gone, while rights and HTML are unchanged.
				AdvanceFormDao aDao = new AdvanceFormDao(session);
				aDao.deleteFormFieldByFormId(obj.getFid());
				session.update(obj);

				if (list != null && list.size() > 0) {
					boolean isNewTpl = false;
					// a_fieldId 为模板第一个字段FID
					String a_fieldId = list.get(0).getFid();
					
					// If the first submitted field's fid has no rights rows, the form is treated
					// as having no saved rights (isNewTpl). Every field then gets fresh rows for
					// each of the form's groups.
					List<AdvanceFormRights> adRights = aDao
							.getRightsListByFieldId(a_fieldId);

					
					List<AdvanceFormRightsGroup> groupsList = new ArrayList<AdvanceFormRightsGroup>();
					if (adRights == null || adRights.size() == 0) {
						isNewTpl = true;
						groupsList = aDao.getAdvanceFormRightsGroupList(obj
								.getFid());
					}
					
					List<AdvanceFormRights> rights = new ArrayList<AdvanceFormRights>();
					// Passing null as groupId fetches the form's rights across groups.
					// fieldHasNoRight checks each field against this list.
					rights = aDao.getAdvanceFormRightsList(obj.getFid(), null);

					
					// Maps old fid to new fid for every submitted field. The description pass and
					// changeFormField use it after the loop, once all new ids exist.
					Map<String, String> fieldMap = new HashMap<String, String>();
					
					List<AdvanceFormField> formFielddes = new ArrayList<AdvanceFormField>();
					
					for (AdvanceFormField advanceFormField : list) {
					
						// Every field gets a new UUID, even one that already existed.
						String newfieldFid = UUID.randomUUID().toString();
						// 放入Map,替换描述属性的字段ID
						fieldMap.put(advanceFormField.getFid(), newfieldFid);
						

						// isNew means no right points at this field's current fid yet.
						boolean isNew = fieldHasNoRight(rights, advanceFormField);

						// A field that already has rights keeps its rows and their rightdes. Only
						// their fieldId is repointed to the new fid. Any other field gets new rows
						// per group.
						if (!isNewTpl && !isNew) {
							for (AdvanceFormRights afr : rights) {
								if (afr != null && afr.getFieldId() != null
										&& afr.getFieldId().equals(advanceFormField.getFid())) {

									afr.setFieldId(newfieldFid);
									session.update(afr);
								}
							}
						} else {
							
							// Groups are loaded lazily here for a field that has no rights while
							// the form as a whole has them. If the form has no groups, this query
							// reruns for each such field and no rows are created.
							if (groupsList.size() == 0) {
								groupsList = aDao
										.getAdvanceFormRightsGroupList(obj
												.getFid());
							}
							
							AdvanceFormRights right = null;

							for (AdvanceFormRightsGroup group : groupsList) {
								right = new AdvanceFormRights();
								right.setFid(UUID.randomUUID().toString());
								right.setFormId(obj.getFid());
								right.setFieldId(newfieldFid);
								right.setGroupId(group.getFid());
								// Same defaults as creation: the group named "发起" gets "2", any
								// other group gets "1".
								if (group.getFname().equals("发起")) {
									right.setRightdes("2");
								} else {
									right.setRightdes("1");
								}
								session.save(right);
							}
						}

						// Set New FieldId
						advanceFormField.setFid(newfieldFid);

						// 将有描述属性的字段放入List
						if (StringUtils.equalsIgnoreCase(advanceFormField
								.getFtype(), "linkage")
								|| StringUtils.equalsIgnoreCase(
										advanceFormField.getFtype(), "comptext")
								|| StringUtils.equalsIgnoreCase(
										advanceFormField.getFtype(), "voucher")) {
							// Linkage, comptext and voucher fields carry field ids inside
							// fielddes. They are collected, matching type case-insensitively, and
							// rewritten only after every field has its new id.
							formFielddes.add(advanceFormField);
						}

						session.save(advanceFormField);
					}
					
					
					// 根据map信息替换描述属性的字段ID
					for (AdvanceFormField advanceFormField : formFielddes) {
						// 联动字段
						
						if (StringUtils.equals(advanceFormField.getFtype(),
								"linkage")) {
							// A linkage description starts with a 36-character field id, the
							// length of a UUID string. All its occurrences are replaced by the
							// mapped new id. If the id is not in the map, commons-lang replace
							// gets a null replacement and returns the text unchanged.
							String fielddes = advanceFormField.getFielddes();
							String linkId = StringUtils.substring(fielddes, 0, 36);
							String newFielddes = StringUtils.replace(fielddes,
									linkId, fieldMap.get(linkId));
							advanceFormField.setFielddes(newFielddes);

						} else
						// 公式字段

						if (StringUtils.equals(advanceFormField.getFtype(),
								"comptext")) {
							// A comptext formula may reference several fields. match extracts
							// their ids, and each one is replaced in turn.
							String fielddes = advanceFormField.getFielddes();
							List<String> filedList = match(fielddes);
							for (String str : filedList) {
								fielddes = StringUtils.replace(fielddes, str,
										fieldMap.get(str));
							}

							advanceFormField.setFielddes(fielddes);
						} else
						// 凭证字段
						if (StringUtils.equals(advanceFormField.getFtype(),
								"voucher")) {
							// For a voucher, the id is everything after the first "▂". If there is
							// no "▂", indexOf gives -1, so the substring starts at 0 and the whole
							// description is used as the id.
							String fielddes = advanceFormField.getFielddes();
							String oldId = StringUtils.substring(fielddes,
									StringUtils.indexOf(fielddes, "▂") + 1,
									StringUtils.length(fielddes));
							String newFielddes = StringUtils.replace(fielddes,
									oldId, fieldMap.get(oldId));
							advanceFormField.setFielddes(newFielddes);
						}
						session.save(advanceFormField);
					}
					

					// Element ids in the form HTML get the same old-to-new mapping, so the markup
					// still names the stored fields.
					obj.setHtml(changeFormField(fieldMap, obj.getHtml()));
					session.save(obj);

				}
			}

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * Creation matches batchSave. When editing, field fids are kept, the fields are deleted and
	 * re-saved, and rights are added only when the first field has none. Otherwise rights are left
	 * untouched, even for fields that have no rows.
	 */
	public void batchSaveField(AdvanceFormBase obj, List<AdvanceFormField> list,boolean isCreate) throws Exception{
	Session session = E3HibernateUtil.getTransactSession();
		
		try{
			if (isCreate) {			
				session.save(obj);

				String fqFid = UUID.randomUUID().toString();
				String spFid = UUID.randomUUID().toString();

				String fqDefaultValue = "2";
				String spDefaultValue = "1";
				
				//保存权限组列表,
				AdvanceFormRightsGroup aFormRightsGroup = new AdvanceFormRightsGroup();
				aFormRightsGroup.setFormId(obj.getFid());
				aFormRightsGroup.setFid(fqFid);
				aFormRightsGroup.setBuildDate(new Date());
				aFormRightsGroup.setFname("发起");
				session.save(aFormRightsGroup);
				
				aFormRightsGroup = new AdvanceFormRightsGroup();
				aFormRightsGroup.setFormId(obj.getFid());
				aFormRightsGroup.setBuildDate(new Date());
				aFormRightsGroup.setFid(spFid);
				aFormRightsGroup.setFname("审批");	
				session.save(aFormRightsGroup);					
				
				AdvanceFormRights fqright = null;
				AdvanceFormRights spright = null;
				for (AdvanceFormField advanceFormField : list) {												
						session.save(advanceFormField);
						//保存权限表
						fqright  = new AdvanceFormRights();
						fqright.setFid(UUID.randomUUID().toString());
						fqright.setFormId(obj.getFid());
						fqright.setFieldId(advanceFormField.getFid());
						fqright.setGroupId(fqFid);
						fqright.setRightdes(fqDefaultValue);
						session.save(fqright);
						
						spright = new AdvanceFormRights();
						spright.setFid(UUID.randomUUID().toString());
						spright.setFieldId(advanceFormField.getFid());
						spright.setFormId(obj.getFid());
						spright.setGroupId(spFid);
						spright.setRightdes(spDefaultValue);
						session.save(spright);
				}
			}else{
				AdvanceFormDao aDao = new AdvanceFormDao(session);
				aDao.deleteFormFieldByFormId(obj.getFid());
				session.update(obj);			
				
				if (list != null && list.size() > 0) {
					boolean isNewTpl = false;
					//a_fieldId 为模板第一个字段FID
					String a_fieldId = list.get(0).getFid();
					//根据字段ID从权限表中查询数据组,如果没有找到,说明是老模板
					List<AdvanceFormRights> adRights = aDao.getRightsListByFieldId(a_fieldId);
						
					//如果未查到数据则为老模板,未保存权限
					List<AdvanceFormRightsGroup> groupsList = new ArrayList<AdvanceFormRightsGroup>();
					// Here a null or empty result for the first field triggers creating rows for
					// every field in every group.
					if (adRights == null || adRights.size() == 0) {
						isNewTpl = true;
						groupsList = aDao.getAdvanceFormRightsGroupList(obj.getFid());
					}
											
					for (AdvanceFormField advanceFormField : list) {
						//如果是新模板,添加权限
						if (isNewTpl) {
							AdvanceFormRights right = null;
							for (AdvanceFormRightsGroup group : groupsList) {								
								right = new AdvanceFormRights();
								right.setFid(UUID.randomUUID().toString());
								right.setFormId(obj.getFid());
								right.setFieldId(advanceFormField.getFid()); 
								right.setGroupId(group.getFid());
								if (group.getFname().equals("发起")) {
									right.setRightdes("2");
								}else{
									right.setRightdes("1");
								}							
								session.save(right);							
							}
						} 										
						session.save(advanceFormField);
					}				
				}			
			}
			
			E3HibernateUtil.commitTransaction();
		}catch(Exception e){
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();}
	}

	/**
	 * An edit that keeps the submitted field fids, unlike batchSave. No descriptions or HTML are
	 * rewritten.
	 */
	public void batchEditSave(AdvanceFormBase obj, List<AdvanceFormField> list)
			throws Exception {

		Session session = E3HibernateUtil.getTransactSession();
		try {

			AdvanceFormDao aDao = new AdvanceFormDao(session);
			aDao.deleteFormFieldByFormId(obj.getFid());
			session.update(obj);

			if (list != null && list.size() > 0) {
				boolean isNewTpl = false;
				// a_fieldId 为模板第一个字段FID
				String a_fieldId = list.get(0).getFid();
				
				// 根据字段ID从权限表中查询数据组,如果没有找到,说明是老模板
				List<AdvanceFormRights> adRights = aDao
						.getRightsListByFieldId(a_fieldId);

				// 如果未查到数据则为老模板,未保存权限
				List<AdvanceFormRightsGroup> groupsList = new ArrayList<AdvanceFormRightsGroup>();
				// When the first field has no rights, all rights of the form are deleted before
				// rebuilding. Every field then gets one fresh row per group.
				if (adRights == null || adRights.size() == 0) {
					isNewTpl = true;
					aDao.deleteRightsByFormId(obj.getFid());
					groupsList = aDao.getAdvanceFormRightsGroupList(obj.getFid());
				}

				
				List<AdvanceFormRights> rights = new ArrayList<AdvanceFormRights>();
				rights = aDao.getAdvanceFormRightsList(obj.getFid(), null);

				

				// 将有描述属性的字段放入List
				List<AdvanceFormField> formFielddes = new ArrayList<AdvanceFormField>();

				for (AdvanceFormField advanceFormField : list) {
					
					// Here a field that already has rights keeps them unchanged, since fieldId is
					// set to the same fid. A field without rights gets new rows per group.
					boolean isNew = fieldHasNoRight(rights, advanceFormField);

					if (!isNewTpl && !isNew) {
						for (AdvanceFormRights afr : rights) {
							if (afr.getFieldId().equals(advanceFormField.getFid())) {
								afr.setFieldId(advanceFormField.getFid());
								session.update(afr);
							}
						}
					} else {

						if (groupsList.size() == 0) {
							groupsList = aDao.getAdvanceFormRightsGroupList(obj
									.getFid());
						}
					
						AdvanceFormRights right = null;

						for (AdvanceFormRightsGroup group : groupsList) {
							right = new AdvanceFormRights();
							right.setFid(UUID.randomUUID().toString());
							right.setFormId(obj.getFid());
							right.setFieldId(advanceFormField.getFid());
							right.setGroupId(group.getFid());
							if (group.getFname().equals("发起")) {
								right.setRightdes("2");
							} else {
								right.setRightdes("1");
							}
							session.save(right);
						}
					}

					

					if (StringUtils.equals(advanceFormField.getFtype(),
							"linkage")
							|| StringUtils.equals(advanceFormField.getFtype(),
									"comptext")) {
						formFielddes.add(advanceFormField);
					}

					session.save(advanceFormField);
				}

				
				session.save(obj);
				
			}else{
				// An empty or null list also removes all rights of the form, matching the field
				// deletion above.
				aDao.deleteRightsByFormId(obj.getFid());
			}

			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 解析公式的字符串中所有字段id,存入List中返回
	 * 
	 * @param s
	 * @return List<String> 公式里字段ID
	 */
	public static List<String> match(String s) {
		// StringUtils.split treats each of '#' and '^' as a separator and drops empty pieces.
		// Token 0 is always skipped. Each later token contributes its first 36 characters only if
		// it is exactly 36 long. The first token containing "SPAN" ends the scan. For "x#^" + id1
		// + "#^+#^" + id2, the tokens are x, id1, "+", id2, and the result is [id1, id2]. A null s
		// yields an empty list.
		List<String> results = new ArrayList<String>();
		String[] fieldIds = null;

		fieldIds = StringUtils.split(StringUtils.defaultString(s), "#^");

		for (int i = 1; i < fieldIds.length; i++) {
			String fieldId = StringUtils.substring(fieldIds[i], 0, 36);
			if (StringUtils.contains(fieldId, "SPAN"))
				break;
			if (StringUtils.length(fieldId) == 36) {
				results.add(fieldId);
			}
		}
		return results;
	}

	/**
	 * 根据旧字段ID和新字段ID的映射关系,替换HTML中对应元素的ID
	 * 
	 * @return String 新的HTML
	 */
	private String changeFormField(Map<String, String> fieldMap, String html) {
		// For each old id, elements matching "#" + old id get the new id as their id attribute. A
		// null html is returned as is. The result is the whole parsed document re-serialized by
		// jsoup, so a fragment comes back wrapped in html, head and body.
		Document doc = null;

		if (html != null) {
			doc = Jsoup.parse(html, "UTF-8");
			if (doc != null) {
				for (Iterator<Map.Entry<String, String>> iter = fieldMap.entrySet().iterator(); iter
						.hasNext();) {
					Map.Entry<String, String> e = iter.next();
					String key = e.getKey();
					Elements elements = doc.select("#" + key);
					if (elements.size() > 0) {
						for (Element element : elements) {
							element.attr("id", e.getValue());
						}
					}
				}
				html = doc.toString();
				return html;
			}
		}
		return html;
	}
	
	/**
	 * Pairs each stored field with the submitted fields of the same fid. If the type is unchanged,
	 * the stored descriptions, initial value, total setting and order are copied onto the
	 * submitted field. If the type changed, they are cleared, with initValue "0" for lowercurrency
	 * and "" otherwise, and orderBy is left as submitted. Submitted fields with no stored match
	 * are untouched.
	 */
	public void setFormFieldsProperty(List<AdvanceFormField> list, List<AdvanceFormField> dbFormFields)
	  {
	    for (AdvanceFormField dbFormField : dbFormFields)
	    {
	      for (AdvanceFormField formField : list)
	      {
	        if (!StringUtils.equals(dbFormField.getFid(), formField.getFid()))
	          continue;
	        if (StringUtils.equals(dbFormField.getFtype(), formField.getFtype()))
	        {
	          formField.setBinddes(dbFormField.getBinddes());
	          formField.setCalculatedes(dbFormField.getCalculatedes());
	          formField.setFielddes(dbFormField.getFielddes());
	          formField.setInitValue(dbFormField.getInitValue());
	          formField.setToatoldes(dbFormField.getToatoldes());
	          formField.setOrderBy(dbFormField.getOrderBy());
	        }
	        else
	        {
	          formField.setBinddes("");
	          formField.setCalculatedes("");
	          formField.setFielddes("");
	          if (StringUtils.equals(formField.getFtype(), "lowercurrency"))
	            formField.setInitValue("0");
	          else
	            formField.setInitValue("");
	          formField.setToatoldes(Integer.valueOf(0));
	        }
	      }
	    }
	  }
	
	/**
	 * Returns true when no rights row has this field's fid, including when rights is empty.
	 * StringUtils.equals is null-safe, so a null fid matches a row with a null fieldId.
	 */
	private boolean fieldHasNoRight(List<AdvanceFormRights> rights,AdvanceFormField advanceFormField){
		boolean isNew = true;
		for (AdvanceFormRights right : rights) {
			if (StringUtils.equals(advanceFormField.getFid(), right.getFieldId())) {														
				isNew = false;
				break;
			}		
		}
		return isNew;
	}
	
	/**
	 * Plain update of the form and its fields with their current ids. No rights are touched.
	 * Unlike the other writers, it does not print the exception before rolling back.
	 */
	public void batchUpdate(AdvanceFormBase obj,
			List<AdvanceFormField> list) throws Exception{
		Session session = E3HibernateUtil.getTransactSession();

		try {
			session.update(obj);
			for (AdvanceFormField advanceFormField : list) {			
					session.update(advanceFormField);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 保存对象
	 * 
	 * @param obj
	 * @throws Exception
	 */
	public void saveObject(Object obj) throws Exception {
		// Delegates to a new E3CommonDao; this class adds no transaction or session handling of
		// its own.
		E3CommonDao dao = new E3CommonDao();

		dao.saveObject(obj);
	}

	/**
	 * 更新对象
	 * 
	 * @param obj
	 * @throws Exception
	 */
	public void updateObject(Object obj) throws Exception {
		E3CommonDao dao = new E3CommonDao();

		dao.updateObject(obj);
	}

	/**
	 * A hard delete by class and fid through E3CommonDao, unlike the isDel flag set in deleteForm.
	 */
	public void deleteObject(Class clazz, String fid) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.deleteObject(clazz, fid);
	}
	

	public List<AdvanceFormBase> getAdvanceFormList() throws Exception {

		// Read methods use a non-transactional session and close it in finally, so the list is
		// returned only after the session is closed.
		Session session = E3HibernateUtil.getSession();
		AdvanceFormDao formDao = new AdvanceFormDao(session);
		try {
			return formDao.getAdvanceFormList();
		} 
		finally {
			E3HibernateUtil.closeSession();
		}
	}
	

	public List<AdvanceFormField> getAdvanceFormFieldListByFormId(String formId)
			throws Exception {
		Session session = E3HibernateUtil.getSession();

		AdvanceFormDao formDao = new AdvanceFormDao(session);

		try {
			return formDao.getAdvanceFormFieldListByFormId(formId);
		}
		
		finally {
			E3HibernateUtil.closeSession();
		}
	}
	

	public List<AdvanceFormRights> getAdvanceFormRightsList(String formId,
			String groupId) throws Exception {

		Session session = E3HibernateUtil.getSession();
		AdvanceFormDao formDao = new AdvanceFormDao(session);

		try {
			return formDao.getAdvanceFormRightsList(formId, groupId);
		} 
		finally {
			E3HibernateUtil.closeSession();
		}

	}
	

	public List<AdvanceFormRightsGroup> getAdvanceFormRightsGroupList(
			String formId) throws Exception {

		Session session = E3HibernateUtil.getSession();
		AdvanceFormDao formDao = new AdvanceFormDao(session);

		try {
			return formDao.getAdvanceFormRightsGroupList(formId);
		} 
		finally {
			E3HibernateUtil.closeSession();
		}
	}
	

	
	/**
	 * Paged, sorted search; startRow and maxRow are passed to the DAO unchanged.
	 */
	public List<AdvanceFormBase> getAdvanceFormBaseList(String catalogId, String fname,
			int ftype, String builder, String startDate, String endDate,int startRow,int maxRow,
			Sort sort) throws Exception {
		Session session = E3HibernateUtil.getSession();
		List<AdvanceFormBase> formBaseList = new ArrayList<AdvanceFormBase>();

		AdvanceFormDao formDao = new AdvanceFormDao(session);
		try {

			formBaseList = formDao.getAdvanceFormBaseList(catalogId, fname, ftype, builder,
					startDate, endDate,startRow,maxRow,sort);

		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return formBaseList;
	}
	

	/**
	 * Counts with the same filters as getAdvanceFormBaseList minus paging and sort, so the two can
	 * be paired to page through results.
	 */
	public int getAdvanceFormListSearchResultNumber(String catalogId, String fname,
			int ftype, String builder, String startDate, String endDate) throws Exception{
		Session session = E3HibernateUtil.getSession();
		int resultNumber = 0;
		AdvanceFormDao formDao = new AdvanceFormDao(session);
		try {
			resultNumber = formDao.getAdvanceFormListSearchResultNumber(catalogId, fname, ftype,
					builder, startDate, endDate);
		}catch (Exception e) {
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		return resultNumber;
	}
	

	/**
	 * A count that takes notStop and no ftype, delegated to the DAO's not-deleted count.
	 */
	public int getAdvanceFormListNoDelResultNumber(String catalogId, String fname,
			 String builder, String startDate, String endDate, boolean notStop) throws Exception {
		Session session = E3HibernateUtil.getSession();		
		int resultNumber = 0;
		AdvanceFormDao formDao = new AdvanceFormDao(session);
		try {
			resultNumber = formDao.getAdvanceFormListNoDelResultNumber(catalogId, fname, 
					builder, startDate, endDate,notStop);
		}catch (Exception e) {
			throw e;
		}finally{
			E3HibernateUtil.closeSession();
		}
		return resultNumber;
	}


}
