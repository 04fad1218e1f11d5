package eu.velvevo.wspodb.struct;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.IValueLink;

import java.util.Map;

/**
 * A node of a source tree kept in the database: its name, status, last modification, content, the
 * links to its children and its extensions (values keyed by their struct, see {@link IValue#getExtension}).
 */
public interface IValueSrcContent<T> extends IValue<T> {

  /**
   * ValueSrcContent gives an empty string when no name is set.
   */
  String getContentName();

  void setContentName(String pName);

  /** 1 file, 2 folder. */
  int getContentStatus();

  /**
   * ValueSrcContent gives -1 when the date is unknown.
   */
  long getLastModif();

  /** The content of a file, null for a folder (or a node without content). */
  IBlob getContent();

  /** Account of the user who last changed the node, null if unknown. */
  String getLastUser();

  /**
   * Only sets the value; nothing here saves the record.
   */
  void setLastUser(String pAccount);

  /** The children by name, null for a leaf. */
  Map<String, IValueLink> getChildrenLinkMap();

  /** Same as {@link #getExtension}, creating the extension if needed. */
  <E extends IValue> E getOrCreateExtension(IStruct<E> pStruct);

  /** Sets the extension pValue, a value of pStruct. */
  void putExtension(IStruct<?> pStruct, IValue<?> pValue);

  /** The record holding this value. */
  IRecordStruct<?> getOwnerRecord();
}
