package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;

/**
 * View of a user of the users database (see IUser.getAdapted): the record holding it, so that
 * other records of the database can link to it.
 */
public interface IOdbUserAdapter {

  /**
   * @return the RID of the record of the user (or group).
   */
  ORID getRid();
}
