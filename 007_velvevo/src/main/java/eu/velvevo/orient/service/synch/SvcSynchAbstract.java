package eu.velvevo.orient.service.synch;

import eu.velvevo.orient.service.SvcDbDriverBase;
import eu.velvevo.orient.synch.ISynchObjectFactory;
import eu.velvevo.orient.synch.util.SynchObjectFactory;
import eu.velvevo.orient.synch.vocab.CommonVocab;
import eu.velvevo.xml.fastinfoset.ExternalVocabulary;
import eu.velvevo.xml.fastinfoset.Vocabulary;

/**
 * Service de gestion de la synchronisation des macros structure dont {@link eu.velvevo.orient.service.synchc.SvcSynchC} est une spécialisation.
 */
public abstract class SvcSynchAbstract extends SvcDbDriverBase {

  /**
   * Uri complète du schéma du vocabulaire utilisateur.
   */
  protected String fVocabUri;

  /**
   * Fabrique d'objects qui sérialisent les valeurs des objects synchro
   */
  protected SynchObjectFactory fObjectFactory = new SynchObjectFactory();

  /**
   * Vocabulaire utilisateur à utiliser dans les flux de synchro utilisant sxml
   */
  protected ExternalVocabulary fVocab;

  /**
   * Initialise le cache du vocabulaire externe utilisateur
   */
  protected void initVocab(){
    // Without a vocabulary URI no external vocabulary is built and fVocab stays null for the
    // synchro streams.
    if(fVocabUri != null){
      Vocabulary vVocab = new Vocabulary();
      CommonVocab.fillAll_v1(vVocab);
      // The common entries are added first, then those of the object factory.
      fObjectFactory.fillVocabulary(vVocab, 1);
      fVocab = new ExternalVocabulary(fVocabUri, vVocab);
    } else {
      fVocab = null;
    }
  }

  public ISynchObjectFactory getObjectFactory() {
    return fObjectFactory;
  }

  public void setVocabUri(String pVocabUri) {
    this.fVocabUri = pVocabUri;
  }

  public void addSynchObjectFactory(String pLocalName, ISynchObjectFactory pFactory) {
    fObjectFactory.putFactory(pLocalName, pFactory);
  }
}
