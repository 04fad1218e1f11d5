package eu.velvevo.orient.synch.server.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchObjectFactory;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.orient.synch.vocab.CommonVocab;

/**
 * Server side of the synch: executes a request (stream {@link CommonVocab}) on the database of the
 * service, all its entities in one transaction, each by the factory of its code.
 */
public class SSynchEngine {

  protected IDbDriver fDbDriver;
  protected SynchObjectFactory fObjectFactory;

  public void initEngine(IUniverse pUniverse, IDbDriver pDbDriver, SynchObjectFactory pObjectFactory) {
    fDbDriver = pDbDriver;
    fObjectFactory = pObjectFactory;
  }

  /**
   * Reads the request from pInput and writes the response in pOutput. A failure rolls the
   * transaction back and is answered by an element &lt;error msg=""/&gt; after the elements of
   * the entities answered before it, which it closes.
   */
  public void executeRequest(SynchInput pInput, SynchOutput pOutput) throws Exception {
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    boolean vOwnDb = vDb == null;
    if(vOwnDb) vDb = fDbDriver.acquireDatabase();
    pOutput.writeStartDocument();
    pOutput.writeStartElement(CommonVocab.TAG_SYNCH);
    try {
      vDb.begin();
      try {
        pInput.nextTag(); // <synch>
        while(pInput.nextStartOrEnd()) {
          String vAction = pInput.getAttributeValue(null, CommonVocab.ATT_ACTION);
          pOutput.writeStartElement(CommonVocab.TAG_ENTITY);
          pOutput.writeAttribute(CommonVocab.ATT_CODE, pInput.getAttributeValue(null, CommonVocab.ATT_CODE));
          fObjectFactory.synchEntity(vAction, pInput, pOutput, vDb);
          pOutput.writeEndElement();
        }
        vDb.commit();
      } catch(Exception e) {
        vDb.rollback();
        LogMgr.publishException(e);
        while(pOutput.getDepth() > 0) pOutput.writeEndElement();
        pOutput.writeStartElement(CommonVocab.TAG_ERROR);
        pOutput.writeAttribute(CommonVocab.ATT_MSG, String.valueOf(e.getMessage()));
        pOutput.writeEndElement();
      }
    } finally {
      if(vOwnDb) vDb.close();
    }
    pOutput.writeEndDocument();
    pOutput.flush();
  }
}
