/*
 * Returns the username, group name, full name and email of one user named in the URL. Admins may
 * read any user, while others may read only their own record. A missing user yields an ERROR reply
 * built from localized strings.
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.User;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * JSON service to retrieve the data from an existing user.
 */
@SuppressWarnings("serial")
public class UserDataHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getUserData/(\\S+)";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		String userName;
		try {
			// Decoding comes before the permission check, so an encoded name such as "a%20b" is
			// compared as "a b".
			userName = URLDecoder.decode(matcher.group(1), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
		// The self-check is an exact, case-sensitive match against the caller's username.
		if (!user.getGroup().isAdmin() && !userName.equals(user.getUsername())) {
			logAtLevel(request, "Unauthorized operation: getting user data", Level.WARN_INT);
			return new JsonReply(ReplyCode.UNAUTHORIZED);
		}

		User requestedUser = RennoRenApp.userStore.getUser(userName);

		if (requestedUser == null) {
			logAtLevel(request, "Getting user data: user \"" + userName + "\" no longer exists", Level.WARN_INT);
			// The message is the localized "Error" text, a colon and a space, then the localized
			// "UserMissing" text.
			return new JsonReply(ReplyCode.ERROR, bundle.getString("Error") + ": " + bundle.getString("UserMissing"));
		}

		Json responseJSON = new Json();
		responseJSON.put("username", requestedUser.getUsername());
		responseJSON.put("group", requestedUser.getGroupName());
		responseJSON.put("fullname", requestedUser.getFullName());
		responseJSON.put("email", requestedUser.getEmail());

		return new JsonReply(ReplyCode.OK, responseJSON);
	}

}
