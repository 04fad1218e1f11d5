package eu.velvevo.wsp.item;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.wsp.objecttype.IItemType;

/** A node of a workspace: the workspace root, a space, an item or a resource of an item. */
public interface IWspSrc extends ISrcNode {

  enum WspNodeType {
    wsp, space, item, resource
  }

  /**
   * The boolean flag is true only for the item and item type aspects. Its meaning is set by
   * SrcAspectDef.
   */
  ISrcAspectDef<IWspSrc> WSPSRC_ASPECT_TYPE = new SrcAspectDef<>("wspSrc", false);
  ISrcAspectDef<IHWorkspace> WORKSPACE_ASPECT_TYPE = new SrcAspectDef<>("workspace", false);
  /** The item of an item node (with its content problems...). */
  ISrcAspectDef<IItem> ITEM_ASPECT_TYPE = new SrcAspectDef<>("item", true);
  ISrcAspectDef<IItemDef> ITEMDEF_ASPECT_TYPE = new SrcAspectDef<>("itemDef", false);
  ISrcAspectDef<IItemType> ITEMTYPE_ASPECT_TYPE = new SrcAspectDef<>("itemType", true);

  WspNodeType getWspNodeType();

  IHWorkspace getWorkspace();

  /** The node of the sources the workspace node stands for. */
  ISrcNode getSubSrcNode();
}
