package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import java.util.Iterator;

/**
 *
 * <p>
 * Un dialogue est un espace d'échange entre l'usager et le moteur.
 * </p>
 * <p>
 * Le dialogue sert à coordonner la borne Web et le moteur pour l'échange des ressources sous forme d'une suite d'actions et de sous-cinématiques.
 * </p>
 * <p>
 * Il peut aussi être mis à jour dans une frame de traitement pour demander au moteur de réaliser une action.
 * </p>
 */
public interface IDialog {

   /** Clé du paramètre indiquant l'action */
   public static final String PARAM_CDACTION   = "cdaction";

   /** Clé du paramètre indiquant un paramètre */
   public static final String PARAM_PARAM      = "param";

   /** Code de l'action "Aller à" */
   public static final String CDACTION_GOTO    = "GoTo";

   /**
    * Fait exécuter la classe (nécessaire pour séparer l'initialisation de l'exécution).
    */
   IDialog executeDialog() throws Exception;

   /**
    * Retourne l'univers.
    */
   IUniverse getUniverse();

   /**
    * Retourne le contexte d'exécution.
    */
   IContext getContext();

   /** Retourne l'utilisateur courant */
   IUser getContextUser();

   /**
    * Retourne l'action courante
    */
   String getCdAction();

   /**
    * Retourne le paramètre donné au dialogue
    */
   String getParam();

   /**
    * Retourne la requête réduite à sa plus simple expression : sous forme canonique, c'est à dire le minimum pour identifier le dialogue actuel
    */
   String getCanonicalUrl() throws Exception;

   /**
    * Ecrit dans un buffer la requête réduite à sa plus simple expression : sous forme canonique, c'est à dire le minimum pour identifier le
    * dialogue actuel.
    *
    * @param pRefBuffer Le buffer dans lequel écrire. Par exemple un {@link StringBuilder}.
    */
   void writeCanonicalUrl(Appendable pRefBuffer) throws Exception;

   /**
    * Returns the dialog this one follows, as given to setPreviousDialog, or null when none was
    * set.
    */
   IDialog getPreviousDialog();

   /**
    * Retourne le producteur du dialogue.
    */
   Object getProducer();

   /**
    * <p>
    * Retourne une constante de dialog.
    * </p>
    */
   Object getVar(String pKey);

   /**
    * Retourne un itérateur sur les couples (KEY,object) de la liste des constantes du dialogue.
    */
   Iterator getVars();

   /**
    * Définit une constante dans la liste des propriétés du dialogue pour la clé et l'objet donnés.
    */
   void setVar(String pKey, Object pObjValue);

   /**
    * Retourne l'objet de l'initialisateur de paramètres déclarés lors d'une exécution de pExecFrame.
    *
    * @param pExecFrame contexte d'exécution.
    * @param pDeclaredInExecFrame paramètre initialisé dans un ExecFrame.
    */
   Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame);

   /**
    * Retourne le résultat du dialog après la fin du dernier ExecFrame.
    *
    * @param pExecFrame l'ExecFrame produit par le Dialog, au retour de l'exécution.
    * @param pParamData la donnée passée au retour de l'exécution.
    */
   Object getDialogResult(IExecFrame pExecFrame, Object pParamData);

   /**
    * Fournit le dialog suivant dans le processus de gestion d'actions.
    */
   IDialog goToDialog(String pCdAction) throws Exception;

   /**
    * Initialise un dialogue suivant les paramètres d'un autre dialogue.
    */
   void initFromPreviousDialog(IDialog pDialogPrec);

   /**
    * Initialise le dialogue en utilisant une chaîne de caractère contenant une query contenant des noms et valeurs de propriétés.
    *
    */
   void initFromQueryString(String p_Query) throws Exception;

   /**
    * In DialogBase a null or empty code stores the default action, so getCdAction never returns
    * the empty string from this call.
    */
   void setCdAction(String pCdAction);

   /**
    * Only records the link; copying state from that dialog is the role of initFromPreviousDialog.
    */
   void setPreviousDialog(IDialog pDialogPrec);

   /**
    * DialogBase reads the user and universe through this context, so it must be set before
    * getContextUser or getUniverse is called.
    */
   void setContext(IContext pContext);

   /**
    * Free-form parameter returned as is by getParam.
    */
   void setParam(String pParam);

   /**
    * Retourne l'élément à l'index donné de la pile d'exécution, ou null s'il n'existe pas.
    *
    */
   Object execStackGet(int pIndex);

   /**
    * Permet de connaître le nombre d'éléments empilés dans la pile d'exécution du dialogue.
    */
   int execStackSize();

   /**
    * Supprime l'objet au sommet de la pile d'exécution. Equivalent au pop().
    */
   void execStackPop();

   /**
    * Empile l'objet pObject à la fin de la pile d'exécution. Equivalent au push().
    *
    * @param pObject l'objet à empiler
    */
   void execStackPush(Object pObject);

}
