package eu.velvevo.wsp.pack;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.initapp.ScVersion;

/** A workspace type (or option) declared by a pack: its wsptype.xml. */
public interface IWspTypeDef {

  /**
   * Together with getLang and getVersion, this is what IPackMgr.findWspTypeDef matches on.
   */
  String getKey();

  String getLang();

  ScVersion getVersion();

  /** True for an option, false for a root workspace type. */
  boolean isOption();

  /** The wsptype.xml. */
  ISrcContent getWspTypeContent();
}
