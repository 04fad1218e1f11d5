package eu.velvevo.xml.fastinfoset;

/**
 * A {@link Vocabulary} referenced by its URI from FastInfoset documents (field {@link #URI}).
 */
public class ExternalVocabulary extends org.jvnet.fastinfoset.ExternalVocabulary {

  /**
   * pUri is the URI by which documents refer to pVocabulary.
   */
  public ExternalVocabulary(String pUri, Vocabulary pVocabulary) {
    super(pUri, pVocabulary);
  }
}
