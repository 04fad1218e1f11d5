package eu.velvevo.wspodb.struct;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.IValueLink;

import java.util.Map;

/** A node of a source tree kept in the database: its name, its extensions and the links to its children. */
public interface IValueSrcContent<T> extends IValue<T> {

  String getContentName();

  /** The children by name, null for a leaf. */
  Map<String, IValueLink> getChildrenLinkMap();

  /** An extension of the node (e.g. {@link eu.velvevo.wspodb.config.WspOdbTypes#SCID}), null if absent. */
  Object getExtension(Object pKey);
}
