/*
 * Declares the struct types of the synch values, each binding an extended struct id to its value
 * class; SynchConfig calls init so these static fields are built before a driver is used.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.lib.bigable.StructBigableCollection;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.StructLink;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

public class SynchTypes {


  // Stamp =========================================================================================================
  public static final Struct<ValueStamp> STAMP = new Struct<ValueStamp>(new ExtendedStructId(11), ValueStamp.class, "stamp");
  
  public static final Struct<ValueSynchServer> SYNCH_SERVER = new Struct<ValueSynchServer>(new ExtendedStructId(35), ValueSynchServer.class);
  
  public static final Struct<ValueServerStamp> SYNCH_SERVERSTAMP = new Struct<ValueServerStamp>(new ExtendedStructId(36), ValueServerStamp.class);

  /**
   * Must stay above LINK_HASSYNCHSERVER: static fields are initialized in textual order, and the
   * link reads this field when it is built.
   */
  public static final StructBigableCollection<ValueRevLinksMUBsp<?>> REVLINKS_HASSYNCHSERVER = new StructBigableCollection<>(new ExtendedStructId(37), ValueRevLinksMUBsp.class, "revLinks_hasSynchServer");
  /**
   * Bidirectional link whose reverse side is the collection above, set with the removeLinkValue
   * policy for when the linked record is deleted; ValueSynchDomainRoot creates its server link
   * from it.
   */
  public static final IStructLink<ValueLinkTiny> LINK_HASSYNCHSERVER = new StructLink<ValueLinkTiny>(new ExtendedStructId(38), ValueLinkTiny.class, "hasSynchServer")
      .setBidirLink(REVLINKS_HASSYNCHSERVER, IValueLink.OnLinkedDeletion.removeLinkValue);
  
  public static final Struct<ValueSynchDomainRoot> SYNCH_CONTEXTROOT = new Struct<ValueSynchDomainRoot>(new ExtendedStructId(39), ValueSynchDomainRoot.class);
  
  /**
   * Force le chargement de la classe, et donc la déclaration des Structs.
   */
  public static void init(){
    
  }

}
