package eu.velvevo.commons.user;

/**
 * The user the current thread works for (set by the front doors for each request).
 */
public class ThreadUser {

  protected static final ThreadLocal<IUser> sUser = new ThreadLocal<>();

  /** The user of the current thread, null if none. */
  public static IUser getUser() {
    return sUser.get();
  }

  /** Sets the user of the current thread, null to clear it. */
  public static void setUser(IUser pUser) {
    // Null calls remove() rather than set(null), so the thread drops its entry. Pooled threads
    // must be cleared after each request, or the next request on that thread sees this user.
    if (pUser != null)
      sUser.set(pUser);
    else
      sUser.remove();
  }

  /** The account of the user of the current thread, null if none. */
  public static String getUserAccount() {
    IUser vUser = sUser.get();
    return vUser != null ? vUser.getAccount() : null;
  }
}
