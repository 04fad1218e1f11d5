package eu.velvevo.core.service.usersyncs;

import eu.velvevo.commons.user.IUsersSyncS;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.core.service.ISvcDialog;

/**
 * Dialog of a service serving the changes of the users of a user manager ({@link IUsersSyncS}) to
 * the stores that synchronize from it: <code>GET …/Sync/{cursor}</code> answers
 * <code>{"hasMore":…, "nextCursor":"…", "users":[…]}</code>.
 */
public interface ISvcUserSyncSDialog extends ISvcDialog {

  /**
   * Options of {@link eu.velvevo.commons.user.IUser#writeToJson} for a user sent to another store:
   * with its password digest and its creation date.
   */
  Object[] SERIALIZE_USER_OPTIONS = { UserAbstract.PROP_digestPwd, true, UserAbstract.PROP_userCreationDt, true };

  /** The changes after the cursor given as param (all the users without cursor). */
  String CDACTION_Sync = "Sync";

  /**
   * The changes read by the action Sync.
   */
  IUsersSyncS.UserSyncData getSyncData();

}
