/*
 * Handles GET /logout by passing the servlet request to Security.logout and then rendering the
 * logout view.
 */
package com.selmevia.security.web;

import com.selmevia.security.server.Security;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LogoutController {
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	private Security security;
	
	@RequestMapping(value = "/logout", method = RequestMethod.GET)
	public String logout(Model model, HttpServletRequest request) {
		security.logout(request);
		return "logout";
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

}
