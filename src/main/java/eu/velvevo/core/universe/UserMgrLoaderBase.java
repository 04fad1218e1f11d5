package eu.velvevo.core.universe;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;

/**
 * Base of the loaders of user managers: the universe loader hands such a loader its "userMgr"
 * element, and the user manager it builds becomes the universe's one.
 */
public abstract class UserMgrLoaderBase extends UniverseSubLoaderBase implements IObjectLoader<IUserMgr> {

}
