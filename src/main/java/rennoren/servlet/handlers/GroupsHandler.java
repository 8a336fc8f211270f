/*
 * Lists group names for admin callers as a JSON object whose "groups" entry collects the keys of
 * the group store's map. Groups whose isSuperadmin() is true are skipped. Callers whose group is
 * not admin get UNAUTHORIZED and a warning log.
 */
package rennoren.servlet.handlers;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.Group;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

/**
 * JSON service to retrieve a list of existing groups.
 */
@SuppressWarnings("serial")
public class GroupsHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/getGroups";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
		if (!user.getGroup().isAdmin()) {
			logAtLevel(request, "Unauthorized operation: getting groups list", Level.WARN_INT);
			return new JsonReply(ReplyCode.UNAUTHORIZED);
		}

		Map<String, Group> groups = RennoRenApp.groupStore.getGroups();
		// Unlike UsersHandler, no empty array is put under the key first; entries are only added
		// in the loop.
		Json groupsJSON = new Json();

		for (Map.Entry<String, Group> groupEntry : groups.entrySet()) {
			// Superadmin groups are left out, and each name comes from the map key rather than
			// from the group object.
			if (groupEntry.getValue().isSuperadmin()) continue;
			groupsJSON.add("groups", groupEntry.getKey());
		}

		return new JsonReply(ReplyCode.OK, groupsJSON);
	}

}
