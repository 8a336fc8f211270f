/*
 * Deletes a named group for an admin caller. It refuses when the group is missing, is the
 * anonymous group, or still has users, and it saves the group store after removal. Each refusal is
 * logged as a warning and has its own reply code.
 */
package rennoren.servlet.handlers;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.Group;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class DeleteGroupHandler extends JsonHandler {

	@Override
	public String getPattern() {
		return "/deleteGroup";
	}

	@Override
	public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
	    // The one-argument decode uses the platform default charset.
	    String groupName = URLDecoder.decode(request.getParameter("group"));

        logInfo(request, "Deleting group \"" + groupName + "\"");
        if (!user.getGroup().isAdmin()) {
            logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
            return new JsonReply(ReplyCode.UNAUTHORIZED);
        }
        // A null result means no group has that name, for example one already deleted by another
        // request.
        Group group = RennoRenApp.groupStore.getGroup(groupName);
        if (group == null) {
            logAtLevel(request, "Group no longer exists", Level.WARN_INT);
            return new JsonReply(ReplyCode.ERROR, "Error: this group no longer exists");
        }
        // The anonymous group cannot be deleted; it gets a plain ERROR with no message.
        if (group.isAnonymous()) {
            logAtLevel(request, "Invalid request", Level.WARN_INT);
            return new JsonReply(ReplyCode.ERROR);
        }
	    // ERROR2 lets the client tell this case apart from the missing-group ERROR.
	    if (group.getUsers().size() > 0) {
            logAtLevel(request, "Group can't ve deleted because there still are users belonging to it",
                    Level.WARN_INT);
	        return new JsonReply(ReplyCode.ERROR2, "This groups can't be deleted because there still are users belonging to it");
	    }
		RennoRenApp.groupStore.removeGroup(group.getName());
		// Runs after the removal so the saved store no longer holds the group.
		RennoRenApp.groupStore.save();
		return new JsonReply(ReplyCode.OK, "Group has been deleted");
	}

}
