package eu.velvevo.orient.synch.entity.cluster;

import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.synch.ISynchObjectFactory;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.orient.synch.vocab.CommonVocab;
import eu.velvevo.xml.fastinfoset.Vocabulary;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Synch object "a cluster of records", mirrored as a whole: update sends the records of the cluster
 * of the server to the client, commit replaces those of the server by the client's. Element
 * &lt;entity cluster="name"&gt; holding one &lt;rec&gt; (the bytes of the record in base 64) per
 * record.
 */
public class ClusterSynchFactory implements ISynchObjectFactory {

  public static final String ATT_CLUSTER = "cluster";
  public static final String TAG_REC = "rec";

  @SuppressWarnings("unchecked")
  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    pVocab.localNames.add(ATT_CLUSTER);
    pVocab.localNames.add(TAG_REC);
  }

  @Override
  public void synchEntity(String pAction, SynchInput pIn, SynchOutput pOut, IDatabase pDb) throws Exception {
    String vCluster = pIn.getAttributeValue(null, ATT_CLUSTER);
    if(CommonVocab.ACTION_COMMIT.equals(pAction)) {
      replaceRecords(pDb, vCluster, pIn);
    } else {
      writeRecords(pDb, vCluster, pOut);
      pIn.nextTag();
    }
  }

  /**
   * Writes a &lt;rec&gt; per record of the cluster (none if it does not exist).
   */
  public static void writeRecords(IDatabase pDb, String pCluster, SynchOutput pOut) throws Exception {
    if(pDb.getClusterIdByName(pCluster) < 0) return;
    for(ORecordInternal<?> vRec : pDb.<ORecordInternal<?>> browseCluster(pCluster)) {
      if(vRec instanceof IRecordStruct<?>) {
        pOut.writeStartElement(TAG_REC);
        pOut.writeCharacters(Base64.getEncoder().encodeToString(vRec.toStream()));
        pOut.writeEndElement();
      }
    }
  }

  /**
   * Replaces the records of the cluster (created if needed) by those of the elements &lt;rec&gt;
   * read up to the end element of the current element.
   */
  public static void replaceRecords(IDatabase pDb, String pCluster, SynchInput pIn) throws Exception {
    if(pDb.getClusterIdByName(pCluster) < 0) {
      pDb.addCluster(pCluster, OStorage.CLUSTER_TYPE.PHYSICAL);
    }
    List<ORecordInternal<?>> vOld = new ArrayList<>();
    for(ORecordInternal<?> vRec : pDb.<ORecordInternal<?>> browseCluster(pCluster)) {
      vOld.add(vRec);
    }
    for(ORecordInternal<?> vRec : vOld) {
      pDb.delete(vRec);
    }
    while(pIn.nextStartOrEnd()) {
      byte[] vBytes = Base64.getDecoder().decode(pIn.getElementText());
      IRecordStruct<?> vRec = pDb.newRecord(pCluster);
      vRec.fromStream(vBytes);
      vRec.setDirty();
      pDb.save(vRec);
    }
  }
}
