package eu.velvevo.wspodb.struct;

import eu.velvevo.wspodb.struct.lib.ValueScId;

/** A node with an scId. */
public interface IValueSrcContentId<T> extends IValueSrcContent<T> {

  /** The scId extension, null if the node has none. */
  ValueScId getScId();

  /** The scId shown outside (the same as the physical one: no node hides another here). */
  String getPublicScId();
}
