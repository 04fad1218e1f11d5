package eu.velvevo.wsp.repos.hooks;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.wspsvc.lifecycle.UpdateOrigin;

/** Called by a workspace before it records the update of an item. */
public interface IUpdateItemHook {

  /**
   * Runs before the update is recorded; pOrigin tells what caused it.
   */
  void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin);
}
