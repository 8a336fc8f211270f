/*
 * Saves a user account for two routes matched by one pattern. saveUser lets an admin create or
 * edit any user and choose the group, while saveProfile lets a user edit only their own existing
 * account and keeps their current group. After the name checks, an edited user is removed, and a
 * new User built from the form is added and the store saved. The old password hash is carried over
 * when the form leaves the password blank.
 */
package rennoren.servlet.handlers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.accounts.User;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class SaveUserHandler extends JsonHandler {

    @Override
    public String getPattern() {
        return "/(saveUser|saveProfile)";
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        String groupName = null;

        String username_old = null;
        try {
            username_old = URLDecoder.decode(request.getParameter("username_old"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        logInfo(request, "Saving user " + username_old);

        // verify authorization
        if (matcher.group(1).equals("saveUser")) {
            if (!user.getGroup().isAdmin()) {
                logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
                return new JsonReply(ReplyCode.UNAUTHORIZED);
            }

            try {
                groupName = URLDecoder.decode(request.getParameter("group"), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        } else if (matcher.group(1).equals("saveProfile")) {
            // A profile save is refused when it targets another username or asks to create a user.
            if (!username_old.equals(user.getUsername()) || request.getParameter("isNew").equals("1")) {
                logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
                return new JsonReply(ReplyCode.UNAUTHORIZED);
            }

            groupName = user.getGroupName();
        } else {
            // Group 1 of the pattern can only be saveUser or saveProfile, so this branch is not
            // reached.
            throw new AssertionError();
        }

        Boolean isNew = request.getParameter("isNew").equals("1");

        String username = null;
        String fullname = null;
        String email = null;
        String password = null;
        try {
            username = URLDecoder.decode(request.getParameter("username"), "UTF-8");
            fullname = URLDecoder.decode(request.getParameter("fullname"), "UTF-8");
            email = URLDecoder.decode(request.getParameter("email"), "UTF-8");
            password = URLDecoder.decode(request.getParameter("password"), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        // Stays null for new users, who always get their password from the form.
        String oldEncryptedPassword = null;
        if (!isNew) {
            // If the username is unchanged, the user must exist. On a rename such as ann to anna,
            // anna must be free and ann must exist.
            if (username.equals(username_old)) {
                if (RennoRenApp.userStore.getUser(username) == null) {
                    logAtLevel(request, "User doesn't exist", Level.WARN_INT);
                    return new JsonReply(ReplyCode.ERROR, "User doesn't exist");
                }
            } else if (RennoRenApp.userStore.getUser(username) != null) {
                logAtLevel(request, "There is already another user with this username", Level.WARN_INT);
                return new JsonReply(ReplyCode.ERROR2, "There is already another user with this username. Please change it");
            }

            User oldUser = RennoRenApp.userStore.getUser(username_old);
            if (oldUser == null) {
                logAtLevel(request, "User doesn't exist", Level.WARN_INT);
                return new JsonReply(ReplyCode.ERROR, "User doesn't exist");
            }
            // Only the password hash is kept from the old record, while name, e-mail and group all
            // come from this request.
            oldEncryptedPassword = oldUser.getPasswordHash();

            // The old entry is removed here and the rebuilt one is added below, which is also how
            // a rename takes effect.
            RennoRenApp.userStore.removeUser(username_old);
        } else if (RennoRenApp.userStore.getUser(username) != null) {
            logAtLevel(request, "There is already another user with this username", Level.WARN_INT);
            return new JsonReply(ReplyCode.ERROR2, "There is already another user with this username. Please change it");
        }

        User targetUser = new User();
        targetUser.setUsername(username);
        targetUser.setFullName(fullname);
        targetUser.setGroupName(groupName);
        targetUser.setEmail(email);
        if (!isNew) {
            // An empty password on edit means the existing hash is kept. setPasswordHash stores
            // the hash as it is, while setPassword receives the plain text from the form.
            if (password.equals("")) {
                targetUser.setPasswordHash(oldEncryptedPassword);
            } else {
                targetUser.setPassword(password);
            }
        } else {
            targetUser.setPassword(password);
        }

        RennoRenApp.userStore.addUser(targetUser);
        RennoRenApp.userStore.save();

        return new JsonReply(ReplyCode.OK);
    }

}
