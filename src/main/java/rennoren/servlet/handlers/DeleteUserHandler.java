/*
 * Removes a user by name for admin callers. It replies with a localized error when no such user
 * exists and saves the user store after the removal.
 */
package rennoren.servlet.handlers;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.User;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class DeleteUserHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/deleteUser";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
	    // A request without a "user" parameter makes decode throw NullPointerException.
	    String username = URLDecoder.decode(request.getParameter("user"));

        logInfo(request, "Deleting user \"" + username + "\"");
        if (!user.getGroup().isAdmin()) {
            logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
            return new JsonReply(ReplyCode.UNAUTHORIZED);
        }
        // Looked up first so a missing user gets an ERROR reply rather than a silent success.
        User deletedUser = RennoRenApp.userStore.getUser(username);
        if (deletedUser == null) {
            logAtLevel(request, "User no longer exists", Level.WARN_INT);
            // Built from two bundle keys: the "Error" text, then ": ", then the "UserMissing"
            // text.
            return new JsonReply(ReplyCode.ERROR, bundle.getString("Error") + ": "
                    + bundle.getString("UserMissing"));
        }
		// Removes by the stored user's own username rather than by the decoded parameter.
		RennoRenApp.userStore.removeUser(deletedUser.getUsername());
		RennoRenApp.userStore.save();
		return new JsonReply(ReplyCode.OK, "User has been deleted");
	}

}
