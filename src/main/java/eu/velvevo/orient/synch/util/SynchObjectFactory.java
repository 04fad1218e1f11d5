/*
 * Routes synch work to sub-factories keyed by code. fillVocabulary lets each registered factory
 * add its names in registration order. synchEntity reads the code attribute of the current input
 * element and passes the whole entity to that factory.
 */
package eu.velvevo.orient.synch.util;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.synch.ISynchObjectFactory;
import eu.velvevo.orient.synch.vocab.CommonVocab;
import eu.velvevo.xml.fastinfoset.Vocabulary;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The factories of a synch service by code; an entity goes to the factory named by its attribute
 * code.
 */
public class SynchObjectFactory implements ISynchObjectFactory {

  /**
   * Insertion-ordered, so fillVocabulary calls the factories in the order they were put; putting
   * an existing code replaces its factory.
   */
  protected final Map<String, ISynchObjectFactory> fFactories = new LinkedHashMap<>();

  public void putFactory(String pCode, ISynchObjectFactory pFactory) {
    fFactories.put(pCode, pFactory);
  }

  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    for(ISynchObjectFactory vFactory : fFactories.values()) {
      vFactory.fillVocabulary(pVocab, pVersion);
    }
  }

  @Override
  public void synchEntity(String pAction, SynchInput pIn, SynchOutput pOut, IDatabase pDb) throws Exception {
    String vCode = pIn.getAttributeValue(null, CommonVocab.ATT_CODE);
    ISynchObjectFactory vFactory = fFactories.get(vCode);
    // A null or unregistered code stops the synch with an exception naming that code.
    if(vFactory == null) throw LogMgr.newException("Unknown synch object: " + vCode);
    vFactory.synchEntity(pAction, pIn, pOut, pDb);
  }
}
