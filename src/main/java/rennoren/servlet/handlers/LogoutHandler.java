/*
 * Ends the caller's session on "/logout": the request is logged, UserSession.logout is given the
 * request, and a fixed OK message is returned, with no permission check.
 */
package rennoren.servlet.handlers;

import javax.servlet.http.HttpServletResponse;

import app.error.WrappedException;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;
import rennoren.web2.UserSession;

/**
 * Simple service to log out the current user.
 */
@SuppressWarnings("serial")
public class LogoutHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/logout";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		// Logged before the logout call, so the entry is written while the session still exists.
		logInfo(request, "Logging out");
		UserSession.logout(request);
		return new JsonReply(ReplyCode.OK, "User has been logged-out");
	}
}
