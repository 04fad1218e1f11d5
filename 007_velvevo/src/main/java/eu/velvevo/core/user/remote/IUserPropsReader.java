/*
 * Contract for reading user properties from a remote response of type S and passing them to an
 * updater.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.user.IUsersUpdater;

public interface IUserPropsReader<S> {
  void readProps(S pSource, IUsersUpdater pUserUpdater);
}
