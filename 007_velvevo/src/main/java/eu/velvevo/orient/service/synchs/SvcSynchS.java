package eu.velvevo.orient.service.synchs;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.orient.service.synch.SvcSynchAbstract;
import eu.velvevo.orient.synch.server.engine.SSynchEngine;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.xml.fastinfoset.ExternalVocabulary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Server-side synch service. It keeps pools of Fastinfoset parsers and serializers that are reused
 * across requests.
 */
public class SvcSynchS extends SvcSynchAbstract {

  protected SSynchEngine fSynchEngine = new SSynchEngine();

  protected Map<String, ExternalVocabulary> fMapVocab;

  /**
   * The pools grow without bound, since every freed instance is kept. Access is synchronized on
   * the list itself.
   */
  protected List<SynchInput> fPoolParsers = new ArrayList<>();
  protected List<SynchOutput> fPoolSerializers = new ArrayList<>();

  /**
   * Cette méthode est appelée en fin de lecture du document xml pour
   * finaliser l'initialisation du service et initier ses liens avec d'autres
   * services. La construction du service étant indépendante de l'ordre
   * de chargement des services, il faut attendre que la totalité des
   * services soient chargés pour procéder à l'initialisation de leurs
   * liens.
   */
  @Override
  public void initAndLinkSvcs() {
    initVocab();
    fSynchEngine.initEngine(getUniverse(), getDbDriver(), fObjectFactory);
  }

  public SSynchEngine getSynchEngine() {
    return fSynchEngine;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcSynchSDialog(this);
  }

  /**
   * Récupère un parser Fastinfoset du pool.
   * Il n'y a pas de système de réservation pour l'instant
   * si le pool est vide, un nouveau parser est instancié.
   * Le pool n'est donc que là pour être utilisé quand les
   * parsers ont fini d'être utilisés.
   * Le parser est initialisé avec le vocabulaire.
   */
  public SynchInput popRequestInput() {
    synchronized (fPoolParsers) {
      // The last freed instance is reused first. Only the removal holds the lock; a new instance
      // is built outside it.
      if (fPoolParsers.size() > 0) return fPoolParsers.remove(fPoolParsers.size() - 1);
    }
    SynchInput vResult = new SynchInput();
    // The vocabulary is set only at creation, so pooled instances keep the one they were built
    // with.
    if (fMapVocab != null) vResult.setExternalVocabularies(fMapVocab);
    return vResult;
  }

  /**
   * Libère un parser, déinitialise le stream et le remet dans le pool prêt pour le réemploi.
   */
  public void freeRequestInput(SynchInput pRequestInput) {
    // The stream is detached before reset so that a pooled parser holds no reference to the
    // previous request body.
    pRequestInput.setInputStream(null);
    pRequestInput.reset();
    synchronized (fPoolParsers) {
      fPoolParsers.add(pRequestInput);
    }
  }

  public SynchOutput popResponseOutput() {
    synchronized (fPoolSerializers) {
      if (fPoolSerializers.size() > 0) return fPoolSerializers.remove(fPoolSerializers.size() - 1);
    }
    SynchOutput vResult = new SynchOutput();
    if (fVocab != null) vResult.setExternalVocabulary(fVocab);
    return vResult;
  }

  public void freeResponseOutput(SynchOutput pResponseOutput) {
    pResponseOutput.reset();
    synchronized (fPoolSerializers) {
      fPoolSerializers.add(pResponseOutput);
    }
  }

  @Override
  protected void initVocab() {
    super.initVocab();
    if (fVocab != null) {
      // SynchInput takes the vocabularies as a map keyed by URI, while SynchOutput takes the
      // single vocabulary. The map is null when no vocabulary is configured.
      fMapVocab = Collections.singletonMap(fVocab.URI, fVocab);
    }
    else {
      fMapVocab = null;
    }
  }

}
