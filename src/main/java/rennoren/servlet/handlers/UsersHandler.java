/*
 * Lists usernames for admin callers under a "users" array, taken from the keys of the user store's
 * map. Users whose group is superadmin are skipped. Callers whose group is not admin get
 * UNAUTHORIZED and a warning log.
 */
package rennoren.servlet.handlers;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.Json;
import app.error.JsonArray;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.User;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * JSON service to retrieve a list of existing users.
 */
@SuppressWarnings("serial")
public class UsersHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getUsers";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		if (!user.getGroup().isAdmin()) {
			logAtLevel(request, "Unauthorized operation: getting users list", Level.WARN_INT);
			return new JsonReply(ReplyCode.UNAUTHORIZED);
		}

		Map<String, User> users = RennoRenApp.userStore.getUsers();
		// "users" is seeded with an empty array, so the field is present even when the map is
		// empty or every user is skipped.
		Json responseJSON = new Json().put("users", new JsonArray());

		for (Map.Entry<String, User> userEntry : users.entrySet()) {
			// Each name comes from the map key, and membership in a superadmin group hides the
			// user.
			if (userEntry.getValue().getGroup().isSuperadmin()) continue;
			responseJSON.add("users", userEntry.getKey());
		}

		return new JsonReply(ReplyCode.OK, responseJSON);
	}
}
