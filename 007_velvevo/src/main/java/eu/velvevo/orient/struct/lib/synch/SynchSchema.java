/*
 * Names shared by the synch code: a cluster name and two driver manager keys.
 */
package eu.velvevo.orient.struct.lib.synch;

public class SynchSchema {
  public static final String CLUSTER_SYNCHRO="synchro";
  public static final String MGRKEY_TOUCHSTAMPFACTORY="touchStampFactory";
  public static final String MGRKEY_SYNCHSERVERIDFACTORY="synchServerIdFactory";
}
