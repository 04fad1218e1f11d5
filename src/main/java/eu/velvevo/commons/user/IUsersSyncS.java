package eu.velvevo.commons.user;

import java.util.Iterator;

/**
 * View of a user manager that serves the changes of its users to synchronize another store, from a
 * cursor (see {@link IUserMgr#getAdapted(Class)}).
 */
public interface IUsersSyncS {

  /** A batch of changed users. */
  class UserSyncData {

    /** The cursor the batch was asked from. */
    public final String prevCursor;

    /** The cursor to ask the next batch from. */
    public final String nextCursor;

    /** True if more changes follow nextCursor. */
    public final boolean hasMore;

    /** The users changed after prevCursor, up to nextCursor. */
    public final Iterator<IUser> users;

    /**
     * To read every change, ask again with nextCursor while hasMore is true.
     */
    public UserSyncData(String pPrevCursor, String pNextCursor, boolean pHasMore, Iterator<IUser> pUsers) {
      prevCursor = pPrevCursor;
      nextCursor = pNextCursor;
      hasMore = pHasMore;
      // users is an iterator, so a batch can be walked only once.
      users = pUsers;
    }
  }

  /**
   * @param pCursor the cursor of a previous batch, null to start from the beginning.
   */
  UserSyncData syncUsers(String pCursor);
}
