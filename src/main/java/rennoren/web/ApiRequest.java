/*
 * Adapts one relayed request, given as a Json with uri, params, headers, remoteAddr and clientId,
 * to the HttpServletRequest interface so that servlet-style code can read it. Only the request
 * URI, the parameters, the headers and the remote address are read from that Json; most other
 * methods return null, zero, false or empty values. Sessions live in a static map shared by every
 * request. getSession finds a session from the rennoren_session cookie or creates one, and
 * getSetCookie then gives the cookie value for the caller to send back.
 */
package rennoren.web;

import java.io.BufferedReader;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import app.error.Json;
import app.error.WrappedException;

/**
 * One browser request as the relay hands it over: uri, params, headers (names in lower case) and
 * the client's address. Sessions are kept in memory and found by the rennoren_session cookie.
 */
public class ApiRequest implements HttpServletRequest {
    private static final String SESSION_COOKIE = "rennoren_session";
    /**
     * Shared by all requests while the program runs; the shown code adds entries and never removes
     * them. ConcurrentHashMap lets requests on different threads look up and add sessions at the
     * same time.
     */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /**
     * Supplies the two random longs that make up each new session id.
     */
    private static final SecureRandom random = new SecureRandom();

    private final Json json;
    private final Json params;
    private final Json headers;
    private final String clientId;
    private Session session;
    /**
     * Set only when getSession creates a session during this request; otherwise it stays null.
     */
    private String setCookie;

    public ApiRequest(Json json) throws WrappedException {
        this.json = json;
        // A missing key gives null for clientId and an empty Json for params and headers, so the
        // lookups below never see a null object; a value that is present but not a string or not
        // an object throws WrappedException.
        clientId = json.has("clientId") ? json.getString("clientId") : null;
        params = json.has("params") ? json.getObject("params") : new Json();
        headers = json.has("headers") ? json.getObject("headers") : new Json();
    }

    public String getClientId() {
        return clientId;
    }

    public Json getJson() {
        return json;
    }

    /**
     * The Set-Cookie value naming a session this request created, or null.
     */
    public String getSetCookie() {
        return setCookie;
    }

    private static String field(Json object, String key) {
        try {
            return object.has(key) ? object.getString(key) : null;
        } catch (WrappedException ex) {
            // The servlet methods cannot declare the checked WrappedException, so it is rethrown
            // unchecked; a key that holds a non-string value takes this path.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getRequestURI() {
        return field(json, "uri");
    }

    @Override
    public String getParameter(String name) {
        return field(params, name);
    }

    @Override
    public String getHeader(String name) {
        // Header names are stored in lower case, so the lookup name is lowered too; with
        // Locale.ENGLISH, "Cookie" becomes "cookie" under every default locale.
        return field(headers, name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String getRemoteAddr() {
        return field(json, "remoteAddr");
    }

    @Override
    public HttpSession getSession() {
        // The session is found or made once per request and then cached, so repeated calls never
        // create a second session or overwrite setCookie.
        if (session == null) {
            String cookies = getHeader("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    // The limit of 2 keeps any '=' inside the value: " rennoren_session=ab=c"
                    // trims and splits into "rennoren_session" and "ab=c". Only an id already in
                    // sessions is accepted, and if several cookies match, the last one wins.
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                        session = sessions.get(pair[1]);
                    }
                }
            }
            if (session == null) {
                // Each long is written in hex without leading zeros, so the id has at most 32
                // characters and may be shorter; for example, "1f" followed by 16 digits gives 18.
                session = new Session(Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
                sessions.put(session.getId(), session);
                // The caller reads this through getSetCookie; Path=/ makes the browser send the
                // cookie for every path on the host.
                setCookie = SESSION_COOKIE + "=" + session.getId() + "; Path=/";
            }
        }
        return session;
    }

    @Override
    public HttpSession getSession(boolean create) {
        // The flag is not read, so any call may create and register a session just as getSession()
        // does.
        return getSession();
    }

    @Override
    public Object getAttribute(String name) {
        // Request attributes are not kept: setting and removing do nothing, and getting always
        // returns null.
        return null;
    }

    @Override
    public void setAttribute(String name, Object value) {
    }

    @Override
    public void removeAttribute(String name) {
    }

    @Override
    public Enumeration getAttributeNames() {
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        return null;
    }

    @Override
    public long getDateHeader(String name) {
        // -1 is the servlet API's value for an absent header; getDateHeader and getIntHeader never
        // read the relayed headers, so both always return it.
        return -1;
    }

    @Override
    public Enumeration getHeaders(String name) {
        // Only getHeader reads the relayed headers; the enumerating methods always report none.
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public Enumeration getHeaderNames() {
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public int getIntHeader(String name) {
        return -1;
    }

    @Override
    public String getMethod() {
        return null;
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    @Override
    public String getPathTranslated() {
        return null;
    }

    @Override
    public String getContextPath() {
        // An empty string denotes the root context in the servlet API.
        return "";
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public String getRemoteUser() {
        return null;
    }

    @Override
    public boolean isUserInRole(String role) {
        return false;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getRequestedSessionId() {
        return null;
    }

    @Override
    public StringBuffer getRequestURL() {
        return null;
    }

    @Override
    public String getServletPath() {
        return "";
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    @Override
    public String getCharacterEncoding() {
        return null;
    }

    @Override
    public void setCharacterEncoding(String env) {
    }

    @Override
    public int getContentLength() {
        return -1;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public ServletInputStream getInputStream() {
        return null;
    }

    @Override
    public Enumeration getParameterNames() {
        // Parameters can only be read one at a time through getParameter; the names, the values
        // arrays and the map always come back empty or null.
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public String[] getParameterValues(String name) {
        return null;
    }

    @Override
    public Map getParameterMap() {
        return Collections.emptyMap();
    }

    @Override
    public String getProtocol() {
        return null;
    }

    @Override
    public String getScheme() {
        return null;
    }

    @Override
    public String getServerName() {
        return null;
    }

    @Override
    public int getServerPort() {
        return 0;
    }

    @Override
    public BufferedReader getReader() {
        return null;
    }

    @Override
    public String getRemoteHost() {
        return null;
    }

    @Override
    public Locale getLocale() {
        return null;
    }

    @Override
    public Enumeration getLocales() {
        return Collections.enumeration(Collections.emptyList());
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    @Override
    public String getRealPath(String path) {
        return null;
    }

    @Override
    public int getRemotePort() {
        return 0;
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public String getLocalAddr() {
        return null;
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    /**
     * A session lives in memory while the program runs. Invalidating drops its attributes and
     * keeps its id, so a login right after it stays in the same session.
     */
    private static class Session implements HttpSession {
        private final String id;
        /**
         * ConcurrentHashMap rejects null names and values, so setAttribute with a null value
         * throws NullPointerException.
         */
        private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

        Session(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        @Override
        public void invalidate() {
            // The session stays in the static sessions map under the same id, so the client's
            // cookie still finds it afterwards.
            attributes.clear();
        }

        @Override
        public void removeAttribute(String name) {
            attributes.remove(name);
        }

        @Override
        public Enumeration getAttributeNames() {
            return Collections.enumeration(attributes.keySet());
        }

        @Override
        public long getCreationTime() {
            // Times and the inactivity interval are not tracked: these getters report 0 and the
            // setter does nothing.
            return 0;
        }

        @Override
        public long getLastAccessedTime() {
            return 0;
        }

        @Override
        public ServletContext getServletContext() {
            return null;
        }

        @Override
        public void setMaxInactiveInterval(int interval) {
        }

        @Override
        public int getMaxInactiveInterval() {
            return 0;
        }

        @Override
        public HttpSessionContext getSessionContext() {
            return null;
        }

        @Override
        public Object getValue(String name) {
            // The legacy value methods do not reach the attribute map: getValue returns null and
            // putValue stores nothing.
            return null;
        }

        @Override
        public String[] getValueNames() {
            return new String[0];
        }

        @Override
        public void putValue(String name, Object value) {
        }

        @Override
        public void removeValue(String name) {
        }

        @Override
        public boolean isNew() {
            // Always false, even for a session this request has just created; a new session shows
            // only through getSetCookie.
            return false;
        }
    }
}
