/*
 * Runs one synch exchange with a server for a list of client entities. It writes a FastInfoset
 * request holding one entity element per entity, each tagged with the entity's factory code and
 * the action, hands the bytes to its connection, then walks the response elements in order and
 * passes each to the entity at the same index. setConnection must be called before initEngine,
 * which links the connection back to this engine.
 */
package eu.velvevo.orient.synch.client.engine;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.struct.lib.synch.ValueSynchServer;
import eu.velvevo.orient.synch.client.ICSynchConnection;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.orient.synch.client.ISynchEntityC;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchObjectFactory;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.orient.synch.vocab.CommonVocab;
import eu.velvevo.xml.fastinfoset.ExternalVocabulary;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Client engine of one server: writes the request of a list of entities (stream
 * {@link CommonVocab}), sends it through its connection and gives each entity its part of the
 * response.
 */
public class CSynchEngine implements ICSynchEngine {

  protected ValueSynchServer fServer;
  protected IDbDriver fDbDriver;
  protected ExternalVocabulary fVocab;
  protected ICSynchConnection fConnection;

  public void setConnection(ICSynchConnection pConnection) {
    fConnection = pConnection;
  }

  public void initEngine(ValueSynchServer pServer, IUniverse pUniverse, IDbDriver pDbDriver, SynchObjectFactory pObjectFactory, ExternalVocabulary pVocab) {
    fServer = pServer;
    fDbDriver = pDbDriver;
    fVocab = pVocab;
    // fConnection is dereferenced here, so it must already be set; the connection gets this engine
    // to reach the server record, such as its url.
    fConnection.initConnection(this);
  }

  @Override
  public ValueSynchServer getSynchServerProperties() {
    return fServer;
  }

  @Override
  public ICSynchConnection getConnection() {
    return fConnection;
  }

  @Override
  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  @Override
  public void update(List<? extends ISynchEntityC> pEntities) throws Exception {
    synch(CommonVocab.ACTION_UPDATE, pEntities);
  }

  @Override
  public void commit(List<? extends ISynchEntityC> pEntities) throws Exception {
    synch(CommonVocab.ACTION_COMMIT, pEntities);
  }

  protected void synch(String pAction, List<? extends ISynchEntityC> pEntities) throws Exception {
    ByteArrayOutputStream vRequest = new ByteArrayOutputStream();
    SynchOutput vOut = new SynchOutput();
    // The same external vocabulary, when present, is set on the request writer and, keyed by its
    // URI, on the response reader, so both sides share its names.
    if(fVocab != null) vOut.setExternalVocabulary(fVocab);
    vOut.setOutputStream(vRequest);
    vOut.writeStartDocument();
    vOut.writeStartElement(CommonVocab.TAG_SYNCH);
    for(ISynchEntityC vEntity : pEntities) {
      vOut.writeStartElement(CommonVocab.TAG_ENTITY);
      vOut.writeAttribute(CommonVocab.ATT_CODE, vEntity.getSynchObjectCode());
      vOut.writeAttribute(CommonVocab.ATT_ACTION, pAction);
      vEntity.writeRequest(pAction, vOut, this);
      vOut.writeEndElement();
    }
    vOut.writeEndElement();
    vOut.writeEndDocument();
    // The request is built entirely in memory and flushed before sending, since the connection
    // takes a complete byte array.
    vOut.flush();

    // try-with-resources closes the response stream even when an entity's readResponse or the
    // error check throws.
    try (InputStream vResponse = fConnection.sendSynch(vRequest.toByteArray())) {
      SynchInput vIn = new SynchInput();
      if(fVocab != null) vIn.setExternalVocabularies(Collections.singletonMap(fVocab.URI, fVocab));
      vIn.setInputStream(vResponse);
      vIn.nextTag(); // <synch>
      int vIdx = 0;
      // The response must hold one child element per entity, in request order: the n-th element
      // goes to the n-th entity. An error element at any point throws with its msg attribute, and
      // the entities after it read nothing.
      while(vIn.nextStartOrEnd()) {
        if(CommonVocab.TAG_ERROR.equals(vIn.getLocalName())) {
          throw LogMgr.newException("Synch refused by server " + fServer.getUrl() + ": " + vIn.getAttributeValue(null, CommonVocab.ATT_MSG));
        }
        pEntities.get(vIdx++).readResponse(pAction, vIn, this);
      }
    }
  }
}
