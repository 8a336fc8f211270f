/*
 * Stores and reads the logged-in User under one session attribute, and logs out by invalidating
 * the whole session.
 */
package rennoren.web2;

import javax.servlet.http.HttpServletRequest;

import rennoren.accounts.User;

public final class UserSession {
  private static final String USER_ATTRIBUTE = "user";
  private UserSession() {
  }
  
  public static User getUser(HttpServletRequest request) {
    // getSession() creates a session if needed; with no user stored, this returns null.
    return (User) request.getSession().getAttribute(USER_ATTRIBUTE);
  }
  
  public static void setUser(HttpServletRequest request,User user) {
    request.getSession().setAttribute(USER_ATTRIBUTE,user);
  }
  
  public static void logout(HttpServletRequest request) {
    request.getSession().invalidate();
  }
}
