package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.mutation.IMutationModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.wsp.item.IItem;

/** The type of the items: its modules (save, rename...) and the names of its items. */
public interface IItemType extends IObjectType {

  /**
   * What module loaders get while loading into an item type.
   */
  interface IItemTypeInternal extends IItemType, IObjectType.IObjectTypeInternal {
  }

  /** The item declaring this type. */
  IItem getItemHolder();

  /** 1: the items are files, 2: folders (an item with resources). */
  int getItemContentStatus();

  /** true when an item named pItemName is of this type. */
  boolean isTypeOf(String pItemName);

  /**
   * null when the type declares no save module.
   */
  IHModuleSave getModuleSave();

  /** null when the references in the items are not renamed. */
  IHModuleRename getModuleRename();

  /** null when the resources of the items are not mutated. */
  IMutationModule getModuleMutation();
}
