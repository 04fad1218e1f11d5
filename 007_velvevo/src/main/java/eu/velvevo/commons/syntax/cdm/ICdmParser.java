package eu.velvevo.commons.syntax.cdm;

public interface ICdmParser {
  /**
   * Status values are distinct bits so that they can be combined into masks such as MIX_NEWDATA.
   */
  int STATUS_START = 1;
  int STATUS_END = 2;
  int STATUS_OBJECT_START = 4;
  int STATUS_OBJECT_END = 8;
  int STATUS_PROPERTY = 16;
  int STATUS_FAILED = 32;
  int STATUS_ARRAY_START = 64;
  int STATUS_ARRAY_END = 128;

  /**
   * Statuses that begin a new data item: an object, an array or a property.
   */
  int MIX_NEWDATA = STATUS_OBJECT_START | STATUS_PROPERTY | STATUS_ARRAY_START;

  /**
   * Parse la séquence en notifiant le handler des objets, tableaux et propriétés rencontrés.
   * @param pSeq séquence à parser
   * @param pHandler handler correspondant au callback
   * @throws Exception si erreur du handler ou erreur de parsing de la séquence
   */
  void parse(CharSequence pSeq, ICdmHandler pHandler) throws Exception;

  /**
   * Modifie la séquence à parser par le parseur.
   * @param pSeq
   */
  void setSource(CharSequence pSeq);

  /***
   * Retourne la séquence à parser par le parseur tel que définie précédemment par {@link #setSource(CharSequence)}.
   * @return la séquence à parser
   */
  CharSequence getSource();

  /**
   * Passe à la donnée suivante de la séquence.
   * @return le statut de la nouvelle donnée courante
   */
  int gotoNextData();

  /**
   * Passe à la donnée suivante de même niveau, en sautant le contenu de l'objet ou du tableau courant.
   * @return le statut de la nouvelle donnée courante
   */
  int gotoNextSiblingData();

  /**
   * Passe à la première donnée enfant de l'objet ou du tableau courant, ou à la première donnée de la séquence si le parcours n'a pas
   * commencé.
   * @return le statut de la nouvelle donnée courante
   */
  int gotoFirstChildData();

  /**
   * Place le parseur sur la fin du groupe englobant la donnée courante. Lève une exception au niveau racine.
   * @return STATUS_OBJECT_END
   */
  int gotoEnd();

  /**
   * Revient avant la donnée courante (objet, tableau ou propriété).
   */
  void rewindBeforeCurrentData();

  /**
   * Retourne le nom de la donnée courante.
   * @return le nom de la donnée courante
   */
  CharSequence getCurrName();

  /**
   * Retourne la valeur de la dernière propriété lue.
   * @return la valeur de la dernière propriété lue
   */
  CharSequence getCurrValue();

  /**
   * Status of the current data item, one of the STATUS_ constants.
   */
  int getCurrStatus();

  /**
   * Number of groups currently open around the current position.
   */
  int getCurrDepth();

  /**
   * Offset where the next search will start: past the current value for a property, otherwise past
   * the current name token. It is 0 before the first move.
   */
  int getCurrOffset();

}
