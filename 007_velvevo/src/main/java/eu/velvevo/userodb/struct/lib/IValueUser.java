/*
 * Exposes the account string of a user-like value through one accessor.
 */
package eu.velvevo.userodb.struct.lib;

public interface IValueUser {

  public String getAccount();
}
