/*
 * Serves the browser login page and processes its form post. A GET puts an empty LunaToken into
 * the model under "token" for the login view. A POST hands the bound token's IP address, username
 * and password to Security.login and then asks Shiro for the current subject. Only a successful
 * login whose subject has the Admin role leads to the admin menu view. Every failure and every
 * non-admin login returns the login view.
 */
package com.selmevia.security.web;

import com.selmevia.security.LunaToken;
import com.selmevia.security.server.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LoginController {
	
	protected final Log logger = LogFactory.getLog(getClass());

	private Security security;
	
	/**
	 * Stops a request parameter named id from being bound onto the LunaToken.
	 */
	@InitBinder
    public void setDisallowedFields(WebDataBinder dataBinder) {
        dataBinder.setDisallowedFields("id");
    }

	@RequestMapping(value = "/login", method = RequestMethod.GET)	
	public String setupForm(Model model) {
		model.addAttribute("token", new LunaToken());
		return "login";
	}
	
	@RequestMapping(value = "/login", method = RequestMethod.POST)
	public String processSubmit(LunaToken token, BindingResult result, Model model) {
		try {
			security.login(token.getIpAddress(), token.getUsername(), token.getPassword());
			// The subject is read only after login has returned, so the role check sees the user
			// who has just logged in.
			Subject subject = SecurityUtils.getSubject();
			if(subject.hasRole("Admin")){
				return "admin/menu";
			}
		} catch(UnknownAccountException ex) {
			logger.info("username provided was not found. username = " + token.getUsername());
			return "login";
		} catch(IncorrectCredentialsException ex) {
			logger.info("password provided did not match.");
			return "login";
		} catch(Exception ex) {
			ex.printStackTrace();
			return "login";
		}
		return "login";
	}

	public void setSecurity(Security security) {
		this.security = security;
	}
	
}
