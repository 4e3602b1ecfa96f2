/*
 * Extends FlowFormProxy with helpers that resolve the current user's id from the E3Server session
 * manager and a user's name from HrCache.
 */
package com.e3.manage.workflow;

import com.e3.E3Server;
import com.e3.model.hr.HrCache;
import com.e3.model.workflow.FlowFormProxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FlowFormExtendProxy extends FlowFormProxy {
	
	/**
	 * 获取当前操作用户的ID
	 *
	 * @param request
	 * @return
	 */
	public String getCurrentUserId(HttpServletRequest request){
		HttpSession session = request.getSession();
		String currentUserId=E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		return currentUserId;
	}
	
	/**
	 * 获取用户的名称
	 *
	 * @param userId
	 * @return
	 */
	public String getCurrentUserName(String userId){
		String userName="";
		try{
		// Any lookup failure is printed and the name stays "", so callers never get null from it.
		userName=HrCache.getInstance().getUser(userId).getFname();
		}catch(Exception e){
			e.printStackTrace();
		}
		return userName;
	}
}
