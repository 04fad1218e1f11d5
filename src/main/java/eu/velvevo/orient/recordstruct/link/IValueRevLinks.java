package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IValue;

import java.util.Collection;

/**
 * Reverse links collection of a record: the links pointing to it, for one link struct.
 */
public interface IValueRevLinks<T> extends IValue<T> {

  /**
   * Records a link that points to this record.
   */
  void addRevLink(ILink pLink);

  /**
   * Takes off a link recorded by addRevLink.
   */
  void removeRevLink(ILink pLink);

  /**
   * @return the RIDs of the linker records.
   */
  Collection<ORID> getLinkerIds();

  /**
   * Removes all the links (before they are recorded again from the link values).
   */
  void clearRevLinks();
}
