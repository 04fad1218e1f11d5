package eu.velvevo.wspodb.struct.lib.histovers;

import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.link.IValueLink;

/**
 * The history extension of a live node: the link to its newest history entry, each entry linking
 * to the next older one ({@link eu.velvevo.wspodb.config.WspOdbTypes#LINK_OLDER_HISTO}).
 */
public class ValueHistoRoot extends ValueLinkTiny {

  /**
   * The root is itself the link to the newest entry, so it is the first link of the chain to
   * follow.
   */
  public IValueLink getOlderEntry() {
    return this;
  }
}
