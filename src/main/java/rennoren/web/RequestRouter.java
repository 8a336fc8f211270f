/*
 * Maps request URIs to handlers by full-string regex match, trying patterns in registration order.
 * On a match, it makes sure a user is attached to the session, falling back to the anonymous user
 * when none is set or user management is off. It then loads per-request state into the shared
 * handler: base path, language bundle and URL groups. A handler that needs authentication, for a
 * user whose group lacks access, gets a 303 JSON reply pointing at /login. An unmatched URI raises
 * RennoRenException.
 */
package rennoren.web;

import static rennoren.web.JsonReply.ReplyCode.SEE_OTHER;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.error.Json;
import app.error.WrappedException;
import rennoren.RennoRenApp;
import rennoren.RennoRenException;
import rennoren.Settings;
import rennoren.accounts.User;
import rennoren.dto.MatcherGroups;
import rennoren.servlet.handlers.RequestHandler;
import rennoren.web2.UserSession;

public class RequestRouter {

    /**
     * Pattern keys compare by identity, so two handlers with the same pattern text are both kept,
     * and the one registered first wins.
     */
    private Map<Pattern, RequestHandler> actions = new LinkedHashMap<Pattern,
        RequestHandler>();

    public void register(RequestHandler action) {
        actions.put(Pattern.compile(action.getPattern()), action);
    }

    public void dispatch(final ApiRequest request, ClientResponse response,
        boolean inContainer) throws IOException, RennoRenException {
        String requestURI = request.getRequestURI();
        for (Pattern pattern : actions.keySet()) {
            Matcher matcher = pattern.matcher(requestURI);
            if (matcher.matches()) {
                User user = UserSession.getUser(request);
                // Any setting value other than "true" forces the anonymous user, even for a
                // logged-in session.
                if (user == null || !Settings.getSetting(Settings.Directive.USER_MANAGEMENT_ENABLED).equals(
                    "true")) {
                    User anonymous = RennoRenApp.userStore.getAnonymousUser();
                    UserSession.setUser(request, anonymous);
                    user = anonymous;
                }
                RequestHandler action = actions.get(pattern);
                // The handler's pattern already matched the whole URI, so this always matches, at
                // least with an empty prefix. The greedy prefix takes the longest start after
                // which the pattern still matches: for "/playlists/(\S+)" and
                // "/playlists/a/playlists/b", the base path is "/playlists/a".
                Pattern fullURI = Pattern.compile("(.*)(" + action.getPattern() + ")");
                Matcher fullURImatcher = fullURI.matcher(requestURI);
                if (fullURImatcher.matches()) {
                    action.setBasePath(fullURImatcher.group(1));
                } else {
                    throw new AssertionError();
                }
                action.setMessages(ResourceBundle.getBundle(
                    "rennoren/resources/languages/language"));
                // Handlers read their URL parts through this wrapper by the group numbers of their
                // own pattern.
                action.setUrlGroups(new MatcherGroups(matcher));

                // user cannot be null here, because the fallback above sets the anonymous user.
                if (action.requiresAuthentication() && !user.getGroup().hasAccess()) {
                    Json reply = new JsonReply(SEE_OTHER).toJson();
                    try {
                        reply.put("clientId", request.getClientId());
                        reply.put("redirect", "/login");
                        reply.write(response.getWriter());
                        return;
                    } catch (WrappedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                invokeAction(request, response, action);
                return;
            }
        }
        throw new RennoRenException();
    }

    public void invokeAction(ApiRequest request, ClientResponse response,
        RequestHandler action) throws IOException {
        // Headers that keep the browser from caching the response
        if (action.noCache()) {
            // The Last-Modified and ETag values are fixed strings, identical on every no-cache
            // response.
            response.addHeader("Cache-Control", "no-store, no-cache, private");
            response.addHeader("Last-Modified", "Thu, 25 Jun 2007 02:41:20 GMT");
            response.addHeader("Pragma", "no-cache");
            response.addHeader("ETag", "\"" + "0" + "-" + "110" + "-" +
                "46831fd0" + "\"");
        }

        if (action.getContentType() != null) {
            response.setContentType(action.getContentType());
        }

        if (request.getSetCookie() != null) {
            response.addHeader("Set-Cookie", request.getSetCookie());
        }

        // Re-reads the session user, which dispatch has already set to the anonymous user when
        // needed.
        action.setUser(UserSession.getUser(request));
        action.handle(request, response);
    }
}
