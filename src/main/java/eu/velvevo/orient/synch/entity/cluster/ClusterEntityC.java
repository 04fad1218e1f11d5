package eu.velvevo.orient.synch.entity.cluster;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.orient.synch.client.ISynchEntityC;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.orient.synch.vocab.CommonVocab;

/**
 * Client side of {@link ClusterSynchFactory} (code "cluster"): a cluster of the client database,
 * mirrored from the server by update, to the server by commit.
 */
public class ClusterEntityC implements ISynchEntityC {

  public static final String CODE = "cluster";

  protected final String fCluster;

  public ClusterEntityC(String pCluster) {
    fCluster = pCluster;
  }

  @Override
  public String getSynchObjectCode() {
    return CODE;
  }

  @Override
  public void writeRequest(String pAction, SynchOutput pOut, ICSynchEngine pEngine) throws Exception {
    pOut.writeAttribute(ClusterSynchFactory.ATT_CLUSTER, fCluster);
    if(CommonVocab.ACTION_COMMIT.equals(pAction)) {
      IDatabase vDb = pEngine.getDbDriver().acquireDatabase();
      try {
        ClusterSynchFactory.writeRecords(vDb, fCluster, pOut);
      } finally {
        vDb.close();
      }
    }
  }

  @Override
  public void readResponse(String pAction, SynchInput pIn, ICSynchEngine pEngine) throws Exception {
    if(!CommonVocab.ACTION_UPDATE.equals(pAction)) {
      pIn.nextTag();
      return;
    }
    IDbDriver vDriver = pEngine.getDbDriver();
    IDatabase vDb = vDriver.acquireDatabase();
    try {
      vDb.begin();
      try {
        ClusterSynchFactory.replaceRecords(vDb, fCluster, pIn);
        vDb.commit();
      } catch(Exception e) {
        vDb.rollback();
        throw e;
      }
    } finally {
      vDb.close();
    }
  }
}
