package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Déclaration d'un stamp sur un serveur de synchro (propriété {@link ValueStamp#getServerStamp(int)})
 */
public interface IValueServerStamp extends IValue<IValueServerStamp> {
  
  
  /**
   * Id inter-système du serveur de synchro.
   */
  public int getSynchServerId();
  
  /**
   * Le numéro connu de transaction pour ce champ perso sur le serveur.
   */
  public long getServerStamp();
  /**
   * Setting a stamp marks the entry as no longer synch-dirty, so call it only once the server is
   * known to match.
   */
  public void setServerStamp(long pTouchStamp);
  
  /**
   * L'état de modification des données pour le serveur.
   * Si vrai on ne peut pas conclure à une egalite entre ce serveur et les donnees de la synchro
   */
  public boolean isSynchDirty();
  /**
   * Set to true on every entry whenever the field's touchStamp increases.
   */
  public void setSynchDirty(boolean pSynchDirty);
  
  /**
   * Les données de synchro.<p/>
   * Elles représentent :<ul><li>Un état du champ à un moment T
   * <li>La mémoire d'un éventuel conflit dans le passé.
   * <li>Tout autre info nécessaire à la synchro.
   * </ul>
   */
  public IValue<?> getSynchDatas();
  /**
   * Replacing the datas also makes the previously persisted datas receive a removal at the next
   * persist.
   */
  public void setSynchDatas(IValue<?> pSynchDatas);
  
  
}
