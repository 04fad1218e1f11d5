package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.objecttype.IItemType;

/** An item known by its uri in a workspace. */
public interface IItemDef {

  IHWorkspace getWorkspace();

  String getSrcUri();

  /** null when the workspace has no ids. */
  String getSrcId();

  /** The item type (null: unknown). */
  IItemType getItemType();

  /** The node of the item, null if not known yet. */
  IWspSrc getSrcNode();

  /** What tells the kind of the item (the code of its item type), null if unknown. */
  default String getSignature() {
    // Calls getItemType twice, so an implementation that looks the type up, as ItemDef does, does
    // that lookup twice.
    return getItemType() != null ? getItemType().getCode() : null;
  }
}
