package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * <p>
 * Un contexte associé à un {@link IDialog exécution de procédure} et à sa session. Principalement utilisé par les modules qui ont besoin d'un tampon en mémoire, d'une
 * session, ou de connaître l'utilisateur qui lance la procédure.
 * </p>
 *
 * <p>
 * <b>Liste des champs intégrés&nbsp;:</b>
 * </p>
 *
 * <ul>
 * <li>{@link #KEY_LANG}
 * <li>{@link #KEY_CONTEXTCODE}
 * <li>{@link #KEY_EXECFRAME}
 * <li>{@link #KEY_UNIVERSE}
 * <li>{@link #KEY_USER}
 * </ul>
 */
public interface IContext extends IAdaptable {

   /** Clé pour obtenir l'utilisateur */
   public static final String KEY_USER = "user";

   /** Clé pour obtenir le code langue */
   public static final String KEY_LANG = "lang";

   /** Clé pour obtenir le code du contexte */
   public static final String KEY_CONTEXTCODE = "contextCode";

   /** Clé pour obtenir l'ExecFrame */
   public static final String KEY_EXECFRAME = "execFrame";

   /** Clé pour obtenir l'Universe */
   public static final String KEY_UNIVERSE = "universe";

   /**
    * Retourne le code de contexte de la procédure.
    *
    * <p>
    * Le code de contexte est propre à une situation d'exécution et permet de distinguer les contextes. Il peut s'agir de l'url de la page, ou selon le contexte un
    * autre identifiant correspondant à des points Web d'entrée publiée vers les usagers (par exemple le nom d'un process Bpm, un mot clé pour un classifier, ...).
    * </p>
    */
   String getContextCode();

   /**
    * Définit le code de contexte de la procédure.
    *
    * <p>
    * Le code de contexte est propre à une situation d'exécution et permet de distinguer les contextes. Il peut s'agir de l'url de la page, ou selon le contexte un
    * autre identifiant correspondant à des points Web d'entrée publiée vers les usagers (par exemple le nom d'un process Bpm, un mot clé pour un classifier, ...).
    * </p>
    */
   void setContextCode(String pCode);

   /**
    * Retourne la valeur d'une clé de contexte de la procédure.
    * <p>
    * <b>Pour la clé nulle</b> cette méthode retourne null.
    * </p>
    */
   Object getContextProperty(String pKey);

   /**
    * Retourne l'{@link IExecFrame} à laquelle est attaché le contexte de questionnaire.
    */
   IExecFrame getContextExecFrame();

   /**
    * Retourne l'Universe lié au contexte.
    */
   IUniverse getUniverse();

   /**
    * Définit l'{@link IExecFrame} à laquelle est attaché le contexte de questionnaire.
    */
   void setContextExecFrame(IExecFrame pExecFrame);

   /**
    * Retourne l'utilisateur pour lequel la procédure a été créée.
    */
   IUser getContextUser();

   /**
    * Définit l'utilisateur pour lequel la procédure a été créée.
    */
   void setContextUser(IUser pUser);

   /**
    * Retourne la langue pour laquelle la procédure a été créée (code iso de la langue en minuscule, par exemple "fr", "en")
    */
   String getContextLang();

   /**
    * Définit la langue pour laquelle la procédure a été créée (code iso de la langue en minuscule, par exemple "fr", "en")
    */
   void setContextLang(String pLang);

   /**
    * <p>
    * Met un objet dans un tampon associé au contexte.
    * </p>
    *
    * @param pKeyBuffer La clé du tampon.
    * @param pBuffer L'objet tampon.
    */
  void putBuffer(String pKeyBuffer, Object pBuffer);

   /**
    * <p>
    * Retire un objet associé à une clé de tampon contexte.
    * </p>
    *
    * @param pKeyBuffer La clé du tampon.
    */
   Object removeBuffer(String pKeyBuffer);

   /**
    * <p>
    * Récupère un objet conservé dans un tampon avec une clé.
    * </p>
    *
    * @param pKeyBuffer La clé du tampon.
    */
   Object getBuffer(String pKeyBuffer);

   /**
    * <p>
    * Lit une entrée dans un tampon (c'est à dire une collection, une map ou un Appendable).
    * Pour une collection retourne Boolean.TRUE si l'entrée est présente, Boolean.FALSE sinon.
    * Pour une map retourne la valeur associée à l'entrée.
    * Pour un Appendable retourne son contenu textuel.
    * Si l'entrée est null, retourne le tampon lui-même.
    * </p>
    *
    * @param pKeyBuffer La clé du tampon.
    * @param pEntry l'entrée à lire.
    */
   Object getEntryBuffer(String pKeyBuffer, Object pEntry);


   /**
    * <p>
    * Place une entry dans un tampon (c'est à dire une collection, une map ou un Appendable)
    * </p>
    *
    * @param pKeyBuffer La clé du tampon.
    */
   boolean setEntryBuffer(String pKeyBuffer, Object pEntry, Object pEntryValue) throws Exception;
}
