/*
 * Sets the contract every handler implements. getPattern gives the URL regex it answers, the
 * setters supply per-request context (matched groups, base path, message bundle, user), and the
 * remaining methods describe authentication, caching, share-link ids and content type.
 */
package rennoren.servlet.handlers;

import java.io.IOException;
import java.util.ResourceBundle;

import rennoren.accounts.User;
import rennoren.dto.MatcherGroups;
import rennoren.web.ApiRequest;
import rennoren.web.ClientResponse;

public interface RequestHandler {

    public void handle(ApiRequest request, ClientResponse response) throws IOException;

    public void setUrlGroups(MatcherGroups urlGroups);
    public void setBasePath(String basePath);
    public void setMessages(ResourceBundle messages);

    public String getPattern();
    public boolean requiresAuthentication();
    public boolean noCache();
    public String getLinkPlaylistId();
    public String getLinkSongId();
    public String getContentType();

    public void setUser(User user);
}
