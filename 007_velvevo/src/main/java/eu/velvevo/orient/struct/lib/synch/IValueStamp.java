package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Déclaration d'un stamp de synchro (un simple entier).
 * <ul>
 * <li>Le touchStamp est obtenu via le {@link eu.velvevo.orient.manager.transacnumber.ITransacNumberMgr} du driver courant.
 * <li>Le {@link IValueServerStamp} stocke le touchStamp connu sur les autres serveurs.
 * </ul>
 */
public interface IValueStamp extends IValue<Long> { 

   /**
    * Event name that can be passed to onEvent, which is dispatched to every server stamp.
    */
   public final static String EVENT_UPDATE_TOUCH_STAMP = "updateTouchStamp";
   /**
    * Initial touchStamp, so that any real transaction number counts as greater and is accepted by
    * setTouchStamp.
    */
   public final static Long MIN_VALUE = Long.MIN_VALUE;
   
   /**
    * Le touchStamp du champ.
    */
   public long getTouchStamp();
   
   /**
    * Met à jour le touchStamp du champ. Par appel à {@link eu.velvevo.orient.manager.transacnumber.ITransacNumberMgr#getCurrentTransacNumber()} du driver portant le champ.
    */
   public Long updateTouchStamp();
   
   /**
    * Force la valeur du touchStamp du champ (seulement si elle est supérieure à la valeur courante).
    */
   public void setTouchStamp(Long pTouchStamp);
   
   
   /**
    * Retourne le touchStamp connu sur le serveur de synchro identifié par pServerId.
    */
   public IValueServerStamp getServerStamp(int pServerId);
   
   /**
    * Identique à {@link #getServerStamp} mais cree le serverStamp s'il n'existe pas encore.
    */
   public IValueServerStamp getOrCreateServerStamp(int pServerId);   
}
