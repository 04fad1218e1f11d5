package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.initapp.ScVersion;

/** What identifies a workspace type: its key, language and version. */
public interface IWspType {

  /**
   * Together with the language and version, this identifies the type.
   */
  String getKey();

  String getLang();

  ScVersion getWspVersion();
}
