/*
 * Holds the state shared by request handlers. The app, base path, message bundle, current user and
 * URL match groups are injected through setters before handle runs. Subclasses override the
 * defaults: HTML content type, authentication required, no caching and no link ids. The logging
 * helpers prefix each message with the user's name, or with "Anonymous" and the client address for
 * anonymous-group users.
 */
package rennoren.servlet.handlers;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

import rennoren.Log;
import rennoren.RennoRenApp;
import rennoren.accounts.User;
import rennoren.dto.AppAware;
import rennoren.dto.MatcherGroups;

public abstract class BaseHandler implements AppAware, RequestHandler {
    protected RennoRenApp app;
    protected String baseDir;
    protected ResourceBundle bundle;
    /**
     * Read by describeUser, so it must be set before any logging; a null user makes logging throw
     * NullPointerException.
     */
    protected User user;
    /**
     * Match groups of the request path against getPattern; handlers read captures with
     * matcher.group(n).
     */
    protected MatcherGroups matcher;

    public RennoRenApp getApp() {
        return app;
    }

    @Override
    public void init(RennoRenApp app) {
        this.app = app;
    }

    @Override
    public void setBasePath(String baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public void setMessages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void setUrlGroups(MatcherGroups matcher) {
        this.matcher = matcher;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public String getContentType() {
        return "text/html; charset=UTF-8";
    }

    /**
     * Authentication is required by default; public endpoints override this with false.
     */
    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    public boolean noCache() {
        return true;
    }

    @Override
    public String getLinkPlaylistId() {
        return null;
    }

    @Override
    public String getLinkSongId() {
        return null;
    }

    protected void logInfo(HttpServletRequest request, String message) {
        Log.logInfo(describeUser(request) + ": "
                + message);
    }

    /**
     * level takes log4j's int constants, and only DEBUG, INFO, WARN and FATAL are routed.
     */
    protected void logAtLevel(HttpServletRequest request, String message,
            int level) {
        switch (level) {
        case Level.DEBUG_INT:
            Log.logDebug(
                    describeUser(request) + ": "
                            + message);
            break;
        case Level.INFO_INT:
            Log.logInfo(describeUser(request) + ": "
                    + message);
            break;
        case Level.WARN_INT:
            Log.logWarn(describeUser(request) + ": "
                    + message);
            break;
        case Level.FATAL_INT:
            Log.logFatal(describeUser(request) + ": "
                    + message);
            break;
        default:
            // Any other level, such as Level.ERROR_INT, ends here with an AssertionError.
            throw new AssertionError();
        }
    }

    private String describeUser(HttpServletRequest request) {
        if (user.getGroup().isAnonymous()) {
            return "Anonymous (" + request.getRemoteAddr() + ")";
        } else {
            return user.getUsername();
        }
    }
}
