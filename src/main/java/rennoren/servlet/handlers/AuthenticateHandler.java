/*
 * Checks a username and password from request parameters against the user store. On success it
 * replaces the session's user with the authenticated one; on failure it logs a warning and replies
 * UNAUTHORIZED.
 */
package rennoren.servlet.handlers;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.User;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;
import rennoren.web2.UserSession;

public class AuthenticateHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/authenticate";
	}

	@Override
	public boolean requiresAuthentication() {
		// Must stay open to anonymous callers, since this endpoint is how they log in.
		return false;
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
	    String username = request.getParameter("username");
	    logInfo(request, "Authenticating " + username);
		User authUser = RennoRenApp.userStore.authenticate(username,  request.getParameter("password"));
		if (authUser != null) {
			// Clears the previous session login before the new user is stored.
			UserSession.logout(request);
			UserSession.setUser(request, authUser);
			// Keeps the handler's own user in step with the session for the rest of this request.
			user = authUser;
			return new JsonReply(ReplyCode.OK, "Authenticated");
		}
 
		logAtLevel(request, "Authentication failed",
				Level.WARN_INT);
		
		return new JsonReply(ReplyCode.UNAUTHORIZED, "Authentication failed");
	}

}
