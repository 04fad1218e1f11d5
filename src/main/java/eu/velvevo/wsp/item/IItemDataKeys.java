package eu.velvevo.wsp.item;

/** Keys of the fields of the item nodes (see SrcFeatureFields). */
public interface IItemDataKeys {

  /** The IItem of the node. */
  String DATAKEY_ITEMOBJECT = "itObject";

  /** Code of the item type (String). */
  String DATAKEY_ITEMMODEL = "itModel";

  /** Status of the item: 1 valid, -1 with errors, 0 unknown type (Integer). */
  String DATAKEY_ITEMSTATUS = "itSt";

  /** Messages of the content problems, one a line (String, null if none). */
  String DATAKEY_ITEMPROBLEMS = "itPb";

  /** Uri of the item in the workspace owning it (String). */
  String DATAKEY_ITFULLURIINOWNERWSP = "itFullUriInOwnerWsp";
}
