/*
 * Creates, renames or updates a user group from the /saveGroup form, for admins only. The
 * request's flags are normalised first: rating and download need access, and admin grants all
 * three. Name rules are checked before any change, and a rename first moves every member to the
 * new name and saves the user store, then drops the old group. Each successful path ends by
 * building a fresh Group from the request and saving the group store.
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.Group;
import rennoren.accounts.User;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class SaveGroupHandler extends JsonHandler {

        @Override
        public String getPattern() {
            return "/saveGroup";
        }

        @Override
        public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
            String name_old = null;
            String name = null;
            try {
                // UTF-8 is a charset every Java platform supports, so this catch is not expected
                // to run.
                name_old = URLDecoder.decode(request.getParameter("name_old"), "UTF-8");
                name = URLDecoder.decode(request.getParameter("name"), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }

            logInfo(request, "Saving group \"" + name_old + "\"");
            if (!user.getGroup().isAdmin()) {
                logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
                return new JsonReply(ReplyCode.UNAUTHORIZED);
            }

            boolean isNew = request.getParameter("isNew").equals("1");
            boolean isAnonymous = request.getParameter("isAnonymous").equals("1");
            boolean isAdmin = request.getParameter("isAdmin").equals("1");
            boolean hasAccess = request.getParameter("hasAccess").equals("1");
            // Without access, rating and download are forced off whatever the form sent, so
            // canRate=1 with hasAccess=0 gives false.
            boolean canRate = request.getParameter("canRate").equals("1") && hasAccess;
            boolean canDownload = request.getParameter("canDownload").equals("1") && hasAccess;

            // The anonymous flag is accepted only on the group named exactly Anonymous.
            if (isAnonymous && !name.equals("Anonymous")) {
                logAtLevel(request, "Invalid request", Level.WARN_INT);
                return new JsonReply(ReplyCode.ERROR);
            }

            if (!isNew) {
                // An edit without a rename only requires the group to exist. With a rename, the
                // new name must be free and the old one must exist.
                if (name.equals(name_old)) {
                    if (RennoRenApp.groupStore.getGroup(name) == null) {
                        logAtLevel(request, "Group doesn't exist", Level.WARN_INT);
                        return new JsonReply(ReplyCode.ERROR, "Group doesn't exist");
                    }
                } else if (RennoRenApp.groupStore.getGroup(name) != null) {
                    logAtLevel(request, "There is already another group with this name", Level.WARN_INT);
                    return new JsonReply(ReplyCode.ERROR2, "There is already another group with this name. Please change it");
                } else if (RennoRenApp.groupStore.getGroup(name_old) == null) {
                    logAtLevel(request, "Group doesn't exist", Level.WARN_INT);
                    return new JsonReply(ReplyCode.ERROR, "Group doesn't exist");
                } else {
                    // Members are pointed at the new name before the old group is removed, and the
                    // user store is saved so the new group name persists.
                    for (User member : RennoRenApp.groupStore.getGroup(name_old).getUsers()) {
                        member.setGroupName(name);
                    }

                    RennoRenApp.userStore.save();

                    RennoRenApp.groupStore.removeGroup(name_old);
                }
            } else {
                // Anonymous and Superadmin are reserved even when no stored group has those names.
                if (RennoRenApp.groupStore.getGroup(name) != null ||
                        name.equals("Anonymous") ||
                        name.equals("Superadmin")) {
                    logAtLevel(request, "There is already another group with this name", Level.WARN_INT);
                    return new JsonReply(ReplyCode.ERROR2, "There is already another group with this name. Please change it");
                }
            }

            Group newGroup = new Group(name);
            newGroup.setAdmin(isAdmin);
            // Admin groups always get access, rating and download, regardless of the other flags.
            newGroup.setAccess(isAdmin ? true : hasAccess);
            newGroup.setCanRate(isAdmin ? true : canRate);
            newGroup.setCanDownload(isAdmin ? true : canDownload);

            List<String> accessPersistentIds = new ArrayList<>();
            // Without access the list stays empty. With access it is null for admins or when the
            // form sends the text null, and otherwise it holds the comma-separated ids, so "a,b"
            // gives [a, b]. StringUtils.split drops empty tokens, so "a,,b" gives the same list.
            if (hasAccess) {
                String accessPersistentIdsList = request.getParameter("access_playlists");
                if (!isAdmin && !accessPersistentIdsList.equals("null")) {
                    accessPersistentIds = Arrays.asList(StringUtils.split(accessPersistentIdsList, ','));
                }  else {
                    accessPersistentIds = null;
                }
            }
            newGroup.setAccessPlaylists(accessPersistentIds);

            RennoRenApp.groupStore.addGroup(newGroup);
            RennoRenApp.groupStore.save();

            return new JsonReply(ReplyCode.OK);
        }

}
