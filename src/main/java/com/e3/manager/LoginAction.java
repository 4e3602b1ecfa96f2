/*
 * Struts action that runs the account query on a thread session, closes the session before
 * comparing, and on the first matching row stores a UserSession in the HTTP session.
 */
package com.e3.manager;

import com.e3.E3Server;
import com.e3.db.E3HibernateUtil;
import com.e3.utils.EncodeUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

/**
 * Stand-in for the product's sign-in, which this code does not hold: the smallest sign-in that lets the web app run.
 * 登录: 按 ACCOUNT_BASE 的帐号核对口令(库中存 Base64), 通过后把用户放入会话管理器。
 * 未提交帐号时显示登录页(forward login), 登录成功转到 forward success。
 */
public class LoginAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String account = request.getParameter("account");
		// Only an absent parameter shows the form; an empty account that is submitted is looked up
		// like any other.
		if (account == null) {
			return mapping.findForward("login");
		}
		// A missing password is treated as "".
		String password = StringUtils.defaultString(request.getParameter("password"));
		List<?> rows;
		try {
			Session session = E3HibernateUtil.getSession();
			rows = session.createSQLQuery("select userid,passwd from ACCOUNT_BASE where account=?")
					.setString(0, account).list();
		} finally {
			E3HibernateUtil.closeSession();
		}
		// The password is encoded once and compared with every row for this account in turn; the
		// first match wins and its userid is the one stored.
		String encoded = EncodeUtil.encodeBase64(password);
		for (Object row : rows) {
			Object[] cols = (Object[]) row;
			// equals() is called on the encoded input, so a null stored password is simply a
			// mismatch.
			if (encoded.equals(cols[1])) {
				E3Server.getInstance().getSessionManager().addSession(request.getSession(),
						new UserSession((String) cols[0], account));
				return mapping.findForward("success");
			}
		}
		// The same message is used for an unknown account and a wrong password.
		request.setAttribute("message", "帐号或口令错误");
		return mapping.findForward("login");
	}
}
