package eu.velvevo.wsp.wspsvc.skinset;

import java.util.List;

/** The skins offered to the generations of a workspace. */
public interface ISkinSet {

  /**
   * Codes come in declared order. The list is empty when no skin is declared.
   */
  List<String> getSkinCodes();
}
