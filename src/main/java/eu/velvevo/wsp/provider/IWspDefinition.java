package eu.velvevo.wsp.provider;

import com.velvevo.src.ISrcNode;

import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;

/**
 * Definition of a workspace kept by an {@link IWspProvider}: its code, its properties, its
 * workspace type (meta) and the root of its sources.
 */
public interface IWspDefinition {

  /** The permissions applying on a workspace. */
  String PERM_APPLY_ON = "wsp";

  /**
   * FsWspProvider uses the code as the name of the workspace folder.
   */
  String getWspCode();

  /** Another code the workspace is known by, or null. */
  String getWspAliasCode();

  String getWspTitle();

  /**
   * The provider that listed or created this workspace.
   */
  IWspProvider getWspProvider();

  /** True when the references between the nodes are made by srcId. */
  boolean isIdAware();

  /** Parses the workspace type of the workspace with pHandler. */
  void readWspMeta(WspTypeContentHandler pHandler) throws Exception;

  /** Records pWspType as the workspace type of the workspace. */
  void writeWspMeta(WspType pWspType) throws Exception;

  /** A property of the workspace: code, alias, title; null for another key. */
  default Object getWspParam(String pKey) {
    // pKey must not be null: a switch on a null String throws NullPointerException.
    switch (pKey) {
      case "code": return getWspCode();
      case "alias": return getWspAliasCode();
      case "title": return getWspTitle();
      default: return null;
    }
  }

  /** Root of the sources of the workspace. */
  ISrcNode getSrcRootContent() throws Exception;
}
