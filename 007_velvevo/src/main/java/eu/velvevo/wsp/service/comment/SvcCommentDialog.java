package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import org.apache.xml.serialize.DOMSerializer;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import org.apache.xpath.XPathContext;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;
import eu.velvevo.wsp.service.comment.CommentActionsStack.CommentActionList;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A dialog to list, create, update, respond to, close/open and delete comments stored as XML comments in documents.
 * <br><strong>List comments</strong> :<br> List all comments inside the documents given by their refUris.
 * <br><strong>Create comments</strong> :<br> Create a comment at the position given by an OriPath.
 * <br><strong>Update comments</strong> :<br> Update a comment inside an XML node. The comment is found with help of an OriPath.
 * <br><strong>Respond to comments</strong> :<br> Add a comment to a thread. The thread is found with help of an OriPath.
 * <br><strong>Delete comments</strong> :<br> Delete a comment inside an XML node. The comment is found with help of an OriPath.
 * <br><strong>Open/Close comments</strong> :<br> Open or close a thread inside an XML node. The thread is found with help of an OriPath.
 */
public class SvcCommentDialog extends SvcDialogBase {
  /**
   * Values accepted as cdAction; List is the default.
   */
  public static final String CDACTION_LIST = "List";
  public static final String CDACTION_CREATE = "Create";
  public static final String CDACTION_UPDATE = "Update";
  public static final String CDACTION_RESPOND = "Respond";
  public static final String CDACTION_CLOSE = "Close";
  public static final String CDACTION_DELETE = "Delete";

  /**
   * List of refUris of the documents whose comments are handled.
   */
  protected List<String> fParamRefUris = null;
  /**
   * Comment threads found, by refUri.
   */
  protected Map<String, CommentThreadList> fComments = null;
  /**
   * Comment permissions, by refUri.
   */
  protected Map<String, Map<String, Boolean>> fPerms;

  /**
   * Timestamps from which the new comment actions are returned, one per refUri.
   */
  protected List<Long> fParamTimeStamps = null;
  /**
   * XPath patterns of the nodes whose threads are flagged as excluded.
   */
  protected List<XPath> fParamExcludeXPath = null;

  /**
   * Text of the Comment.
   */
  protected String fParamText = null;

  /**
   * OriPath of the comment to be answered. The comment does not necessary exists if comment must be created.
   */
  protected String fParamOriPath = null;
  /**
   * OriPath of the comment to be answered. The comment does not necessary exists if comment must be created.
   */
  protected OriPath fOripath = null;
  /**
   * The workspace containing the documents to know (refUris)
   */
  protected IHWorkspace fWorkspace = null;
  /**
   * The srcNodes of the refuris in refUris.
   */
  protected List<ISrcNode> fSrcNodes = null;
  /**
   * The action history is shared with other dialogs, and its per-document lists serve as locks for
   * every read and write here.
   */
  protected CommentActionsStack fLastActionsTable = null;
  /**
   * Error to return if at soon a problem occur during the execution of the dialog.
   */
  protected ILogMsg fError = null;
  /**
   * true if the response was built from the recorded actions, false if it was built from a full scan of the documents
   */
  protected boolean fSynchronizedReponse = true;
  /**
   * Starts true. Each action's permission check overwrites it, and listing ANDs in the List
   * permission.
   */
  protected boolean fHasPerm = true;
  protected PrefixResolver fPrefixResolver;

  public SvcCommentDialog(IService pService, CommentActionsStack pCommentActionsStack) {
    super(pService);
    fLastActionsTable = pCommentActionsStack;
  }

  /**
   * Main method for Comment management. Based on the command to execute, the system will get the new node and
   * parse them to get the XML Comments in them.
   * The result is a list of Threads for all documents given in parameter.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    //Initialisations
    try {
      // The dialog parameter is the workspace code. If the workspace cannot be obtained, the error
      // goes to fError and nothing else runs.
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
    } catch (Exception ex) {
      LogMgr.addMessage(ex, "Fail to get workspace : " + getParam());
      fError = LogMgr.getMessage(ex);
      return this;
    }
    // Stays this except for an unknown cdAction, which is handed to the base class.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    // Récupération dans fOripath de l'OriPath passé en paramètre
    if (initOripath())
      addParamRefUri(fOripath.getRefUri());

    // Recherche du noeud concerné par le refUri (paramètre)
    findSrcs();

    fLastActionsTable.addWorkspace(fParam, fWorkspace);
    // fSrcNodes is null here when no refUri was given or when the workspace or node lookup failed.
    fLastActionsTable.regularCleanUp(fParam, fSrcNodes);

    // Si l'action demandé est un List, ...
    if (CDACTION_LIST.equals(vCdAction)) {
      try {
        //On ne traite que le cas ou refUri est renseigné
        if (fSrcNodes == null)
          throw new Exception("This refURI doesn't point an existing SCENARI node.");

        //On charge les listes de comentaire correspondant à chaque refUris.
        // Si aucun time stamp n'est précisé, on effectue une analyse complète
        if (fParamTimeStamps == null) {
          //On note que la liste des commentaires n'a pas été constituée à partir de la liste des actions.
          // Cela servira au statut qui lui, sera différent lors de l'ajout d'un commentaire par exemple.
          fSynchronizedReponse = false;
          // Pour chaque document, on recherche et rempli dans fComments
          for (ISrcNode vSrcNode : fSrcNodes) {
            String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
            CommentActionList vCAL = fLastActionsTable.initTables(fParam, vRefUri);
            //Au cas où une action soit en train d'être ajoutée, on bloque vCAL
            synchronized (vCAL) {
              listComments(vSrcNode);
            }
          }
        }
        //Sinon, on limite la recherche aux nouveaux commentaires
        else
          // Pour chaque document, on intègre et rempli fComments avec les nouvelles actions réalisées depuis la date du timestamp
          for (int i = 0; i < fSrcNodes.size(); i++) {
            ISrcNode vSrcNode = fSrcNodes.get(i);
            String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
            //On cherche si ce document est déjà connu de la table d'actions ...
            CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
            //On remplit l'OP en le complétant par #0
            StringBuilder vSBOripath = new StringBuilder();
            // "refUri#0" addresses the document root under relative path "0", the same root path
            // listComments starts from. For example, "a/b.xml" gives "a/b.xml#0".
            vSBOripath.append(vRefUri);
            vSBOripath.append("#0");
            synchronized (vCAL) {
              // Et on compare avec les listes d'actions
              OriPathWrapper vOripathWrapper = new OriPathWrapper(new OriPath(vSBOripath.toString()), fWorkspace);
              // Timestamps are matched to documents by position, so fParamTimeStamps must hold at
              // least as many entries as there are refUris, in the same order.
              CommentActionList vLastCAL = fLastActionsTable.getCommentActionSinceTimeStamp(vCAL, fParamTimeStamps.get(i));
              // On reconstitue la liste des Threads depuis la date du timeStamp
              listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
              vOripathWrapper = null;
            }
          }
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to open comments");
        fError = LogMgr.getMessage(ex);
      }
    }

    //Si l'action demandé est un create, ...
    else if (CDACTION_CREATE.equals(vCdAction)) {
      try {
        //On ne traite que le cas ou refUri est renseigné
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        //On cherche si ce document est déjà connu de la table d'actions ...
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized (vCAL) {
          //On bloque l'update de ce commentaire tout le temps nécessaire
          vCAL.setToBeUpdated(true);
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          // Et on compare avec les listes d'actions
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);

          // S'il existe des actions nouvelles, on traite celles-ci
          if (vLastCAL != null) {
            // The permission is checked only after the action history has been read. A refusal
            // still returns the new actions and leaves fHasPerm false.
            fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Create, vSrcNode);
            if (fHasPerm) {
              //0 - On crée un nouveau Thread
              CommentThread vCommentThread = new CommentThread();

              //1 - On crée l'objet Comment
              // on fixe l'auteur et la date de création
              vCommentThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), null, fParamText));

              //2 - On ajoute ce commentaire au DOM
              vOripathWrapper.insertComment(vCommentThread.toXml());
              // The thread's oripath is the relative path it was inserted at.
              vCommentThread.setOriPath(fOripath.getRelativePathAsString());

              //3 - On ajoute l'action (ajout) à la liste de cette srcNode's
              CommentAction vCA = new CommentAction(1, fOripath, vCommentThread);
              // The action goes into the shared table for later incremental requests, and into
              // vLastCAL so this response already includes it.
              fLastActionsTable.addCommentAction(vCAL, vCA);

              //4 - On ajoute cette action à la liste des actions postérieures à timeStamp
              vLastCAL.add(vCA);

              //5 - On enregistre le Dom
              writeDom(vOripathWrapper.getDocument(), vSrcNode);
            }
            //MAJ des threads, en n'oubliant pas d'y ajouter les nouvelles actions
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          } else {
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
        // La table est libéré, et vOripathWrapper est détruit
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to create comment " + fParamText + " at path " + fOripath);
        fError = LogMgr.getMessage(ex);
      }
    }

    //Si l'action demandé est un update, ...
    else if (CDACTION_UPDATE.equals(vCdAction)) {
      try {
        //On ne traite que le cas ou refUri est renseigné
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        //On cherche si ce document est déjà connu de la table d'actions ...
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized (vCAL) {
          //On bloque l'update de ce commentaire tout le temps nécessaire
          vCAL.setToBeUpdated(true);
          //Wrapper qui contiendra l'Oripath et permettra d'ajouter, de supprimer ou de répondre à une demande
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          // Et on compare avec les listes d'actions
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);

          // S'il existe des actions nouvelles, on traite celles-ci
          if (vLastCAL != null) {
            // Order -1 means the oripath addresses the whole thread rather than one comment inside
            // it.
            if (fOripath.getRelativeCommentOrder() == -1)
              throw new Exception("This originpath doesn't point a SCENARI comment but a SCENARI thread. Unable to update");
            //On récupère le thread corrspondant à ce commentaire (un Thread = un Xml commentaire)
            List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
            // A comment node that does not parse as a SCENARI thread adds no entry, so a plain XML
            // comment gives an empty list here.
            if (vThreads.size() != 1)
              throw new Exception("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to update");
            //et on extrait les informations grâce à un SAX
            CommentThread vThread = vThreads.get(0);
            // Si le login est le même que le login enreigstré ...
            boolean vSameOwner = getContextUser().getAccount().equals(vThread.get(fOripath.getRelativeCommentOrder()).getUser());
            // Parsed as (owner && Update_AsCurrentUser) || Update. The general Update permission
            // allows editing anyone's comment, while Update_AsCurrentUser allows editing only the
            // caller's own.
            fHasPerm = (vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Update_AsCurrentUser, vSrcNode) || fWorkspace.hasPermission(SvcComment_Perms.Update, vSrcNode));
            if (fHasPerm) {
              // ... et si du moins le thread contient bien le commentaire voulu par l'OriPath
              if (vThread.size() > fOripath.getRelativeCommentOrder()) {
                //1 - On récupère le commentaire à mettre à jour dans le thread ...
                ScComment vCommentToUpdate = vThread.get(fOripath.getRelativeCommentOrder());
                vCommentToUpdate.updateComment(fParamText, String.valueOf(System.currentTimeMillis()), getContextUser().getAccount());
                vCommentToUpdate.setUpdateTime(String.valueOf(System.currentTimeMillis()));
                vCommentToUpdate.initContent(fParamText);
                //2-  ...qu'on remplace par le commentaire XML ayant subi la modification demandé par l'utilisateur ...
                vOripathWrapper.updateComment(vThread.toXml());
                //3- ...et on met à jour la commentAction (mise à jour) correspondante de comentActionList (on indique le même oripath ..
                CommentAction vCA = new CommentAction(3, fOripath, vThread);
                fLastActionsTable.addCommentAction(vCAL, vCA);
                //.. qu'on ajoute à la liste des actions à traiter (au cas -improbable- il y en aurait 2 à la suite ...
                vLastCAL.add(vCA);
                //4 -on enregistre le Dom
                writeDom(vOripathWrapper.getDocument(), vSrcNode);
              } else
                throw new Exception("This originpath points a comment outside a SCENARI thread.");
            }
            //On met à jour la liste des threads en y appliquant les nouvelles actions
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          } else {
            listComments(vSrcNode);
          }
          vOripathWrapper = null;
        }
        // La table est libéré, et vOripathWrapper est détruit
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to update comment");
        fError = LogMgr.getMessage(ex);
      }
    }

    //Si l'action demandé est un respond, ...
    else if (CDACTION_RESPOND.equals(vCdAction)) {
      try {
        //On ne traite que le cas ou refUri est renseigné
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        //On cherche si ce document est déjà connu de la table d'actions ...
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized (vCAL) {
          //On bloque l'update de ce commentaire tout le temps nécessaire
          vCAL.setToBeUpdated(true);
          //Wrapper qui contiendra l'Oripath et permettra d'ajouter, de supprimer ou de répondre à une demande
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          // Et on compare avec les listes d'actions
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          // S'il existe des actions nouvelles, on traite celles-ci
          if (vLastCAL != null) {
            fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Respond, vSrcNode);
            if (fHasPerm) {
              //On récupère le thread corrspondant à ce commentaire
              List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
              if (vThreads.size() != 1)
                throw new Exception("This originpath doesn't point a SCENARI comment but a standard XML comment. Unable to respond");
              CommentThread vThread = vThreads.get(0);
              //1- On ajoute un nouveau Comment à la suite des autres commentaires
              vThread.add(new ScComment(getContextUser().getAccount(), String.valueOf(System.currentTimeMillis()), null, fParamText));
              //2-  ...qu'on ajoute au commentaire XML ordonnateur ...
              vOripathWrapper.updateComment(vThread.toXml());
              //3- ...et on met à jour la commentAction (ajout) correspondante de comentActionList (on indique le même oripath ..
              CommentAction vCA = new CommentAction(1, fOripath, vThread);
              //.. qu'on ajoute à la liste des actions à traiter (au cas -improbable- il y en aurait 2 à la suite ...
              vLastCAL.add(vCA);
              fLastActionsTable.addCommentAction(vCAL, vCA);

              //4 -on enregistre le Dom
              writeDom(vOripathWrapper.getDocument(), vSrcNode);
            }
            //On ajoute les nouvelles actions à la liste des Threads
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          } else
            listComments(vSrcNode);
          vOripathWrapper = null;
        }
        // La table est libéré, et vOripathWrapper est détruit
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to respond to the comment");
        fError = LogMgr.getMessage(ex);
      }
    }

    //Si l'action demandé est un close / open, ...
    else if (CDACTION_CLOSE.equals(vCdAction)) {
      ISrcNode vSrcNode = fSrcNodes.get(0);
      try {
        //On ne traite que le cas ou refUri est renseigné
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        //On cherche si ce document est déjà connu de la table d'actions ...
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized (vCAL) {
          //On bloque l'update de ce commentaire tout le temps nécessaire
          vCAL.setToBeUpdated(true);
          //Wrapper qui contiendra l'Oripath et permettra d'ajouter, de supprimer ou de répondre à une demande
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          // Et on compare avec les listes d'actions
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          // S'il existe des actions nouvelles, on traite celles-ci
          if (vLastCAL != null) {
            fHasPerm = fWorkspace.hasPermission(SvcComment_Perms.Close, vSrcNode);
            if (fHasPerm) {
              //On récupère le thread corrspondant à ce commentaire
              List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
              if (vThreads.size() != 1)
                throw new Exception("Unable to find a thread to close or open");
              CommentThread vThread = vThreads.get(0);
              // The request text is handed to checkThread. The whole thread is then written back,
              // since its state lives in the comment's XML.
              vThread.checkThread(fParamText);
              // Et on met ce thread à jour dans l'arbre du document (on ne sait pas lequel a été affecté !...
              vOripathWrapper.updateComment(vThread.toXml());
              CommentAction vCA = new CommentAction(3, fOripath, vThread);
              //.. qu'on ajoute à la liste des actions à traiter (au cas -improbable- il y en aurait 2 à la suite ...
              vLastCAL.add(vCA);
              fLastActionsTable.addCommentAction(vCAL, vCA);
              //On enregistre le Dom
              writeDom(vOripathWrapper.getDocument(), vSrcNode);
              //On ajoute les nouvelles actions à la liste des Threads
              listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
            }
          }
          // S'il n'existe pas d'action à traiter, on n'a d'autre besoin que de renvoyer les Threads demandés
          else
            listComments(vSrcNode);
          vOripathWrapper = null;
        }
        // La table est libéré, et vOripathWrapper est détruit
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to close/open thread");
        fError = LogMgr.getMessage(ex);
      }
    }

    //Si l'action demandé est un delete, ...
    else if (CDACTION_DELETE.equals(vCdAction)) {
      try {
        //On ne traite que le cas ou refUri est renseigné
        ISrcNode vSrcNode = fSrcNodes.get(0);
        String vRefUri = SrcFeatureIds.getRefUri(vSrcNode);
        //On cherche si ce document est déjà connu de la table d'actions ...
        CommentActionList vCAL = fLastActionsTable.getCommentActionList(fParam, vRefUri);
        synchronized (vCAL) {
          //On bloque l'update de ce commentaire tout le temps nécessaire
          vCAL.setToBeUpdated(true);
          //Wrapper qui contiendra l'Oripath et permettra d'ajouter, de supprimer ou de répondre à une demande
          OriPathWrapper vOripathWrapper = new OriPathWrapper(fOripath, fWorkspace);
          // On compare avec les listes d'actions
          CommentActionList vLastCAL = fLastActionsTable.trackOripathEvolutions(vCAL, fParamTimeStamps.get(0), fOripath);
          // S'il existe des actions nouvelles, on traite celles-ci
          if (vLastCAL != null) {
            //On récupère le thread correspondant à ce commentaire
            List<CommentThread> vThreads = recursiveCommentsSearch(vOripathWrapper.getComment(), new ArrayList<CommentThread>(), fOripath.getRelativePathAsString());
            // The first thread is taken before any count check. If no SCENARI thread is found,
            // this get throws and the failure ends up in fError.
            CommentThread vThread = vThreads.get(0);
            if (fOripath.getRelativeCommentOrder() == -1) {
              // Si le login est le même que le login enreigstré ...
              boolean vSameOwner = true;
              for (ScComment vScComment : vThread)
                if (!(vSameOwner = getContextUser().getAccount().equals(vScComment.getUser())))
                  break;
              // Same precedence as for updates. vSameOwner is true only when every comment of the
              // thread belongs to the caller, and it stays true for an empty thread.
              fHasPerm = (vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode) || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode));
              if (fHasPerm) {
                //On supprime les commentaires ...
                vOripathWrapper.removeNode();
                //.. qu'on ajoute (suppression) à la liste des actions à traiter (au cas -improbable- il y en aurait 2 à la suite ...
                CommentAction vCA = new CommentAction(2, fOripath, vThread);
                fLastActionsTable.addCommentAction(vCAL, vCA);
                vLastCAL.add(vCA);
                //On enregistre le Dom
                writeDom(vOripathWrapper.getDocument(), vSrcNode);
              }
            } else if (vThreads.size() == 1 && vThread.size() > fOripath.getRelativeCommentOrder()) {
              boolean vSameOwner = getContextUser().getAccount().equals(vThread.get(fOripath.getRelativeCommentOrder()).getUser());
              fHasPerm = (vSameOwner && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode) || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode));
              if (fHasPerm) {
                // Removing the only comment of a thread removes the whole XML comment node. The
                // order is then reset to -1 so listNewComments reports the thread as removed
                // rather than updated.
                if (vThread.size() == 1) {
                  fOripath.setRelativeCommentOrder(-1);
                  vOripathWrapper.removeNode();
                  CommentAction vCA = new CommentAction(2, fOripath, vThread);
                  fLastActionsTable.addCommentAction(vCAL, vCA);
                  vLastCAL.add(vCA);
                  //On enregistre le Dom
                  writeDom(vOripathWrapper.getDocument(), vSrcNode);
                } else {
                  //On supprime le commentaire ...
                  vThread.remove(fOripath.getRelativeCommentOrder());
                  //...qu'on remplace par le vThread ayant subi la modification demandé par l'utilisateur ...
                  vOripathWrapper.updateComment(vThread.toXml());
                  //...et on met à jour la commentAction correspondante de comentActionList (on indique le même oripath ..
                  CommentAction vCA = new CommentAction(2, fOripath, vThread);
                  fLastActionsTable.addCommentAction(vCAL, vCA);
                  //.. qu'on ajoute à la liste des actions à traiter (au cas -improbable- il y en aurait 2 à la suite ...
                  vLastCAL.add(vCA);
                  //On enregistre le Dom
                  writeDom(vOripathWrapper.getDocument(), vSrcNode);
                }
              }
            } else if (vThread.size() == 0) {
              fHasPerm = (fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, vSrcNode) || fWorkspace.hasPermission(SvcComment_Perms.Delete, vSrcNode));
              if (fHasPerm) {
                vOripathWrapper.removeNode();
                fOripath.setRelativeCommentOrder(-1);
                CommentAction vCA = new CommentAction(2, fOripath, vThread);
                fLastActionsTable.addCommentAction(vCAL, vCA);
                vLastCAL.add(vCA);
                //On enregistre le Dom
                writeDom(vOripathWrapper.getDocument(), vSrcNode);
              }
            } else
              throw new Exception("Unable to find a comment to delete. Check comment formating or number of comments in the thread");
            //On met à jour la liste des threads en y appliquant les nouvelles actions
            listNewComments(vSrcNode, vOripathWrapper, vLastCAL);
          } else
            listComments(vSrcNode);
          vOripathWrapper = null;
        }
        // La table est libéré, et vOripathWrapper est détruit
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to delete comment");
        fError = LogMgr.getMessage(ex);
      }
    } else
      vResult = super.xExecuteDialog();
    return vResult;
  }

  /**
   * Builds the threads of the document from the <strong>new</strong> actions given in pCAL
   * and stores them in fComments.
   *
   * @param pSrcNode : the srcNode with comments
   * @param pWrapper : the OriPath wrapper of the document
   * @param pCAL : the new actions
   */
  protected void listNewComments(ISrcNode pSrcNode, OriPathWrapper pWrapper, CommentActionList pCAL) {
    // The maps are created on first use, so a dialog that never lists anything returns null from
    // getComments and getPermissions.
    if (fComments == null) fComments = new HashMap<String, CommentThreadList>();
    if (fPerms == null) fPerms = new HashMap<String, Map<String, Boolean>>();

    // Whichever of listNewComments or listComments runs last decides fSynchronizedReponse.
    fSynchronizedReponse = true;
    // Without the List permission nothing is added for this document, and fHasPerm is cleared at
    // the end even if the action itself was allowed.
    boolean vListPerm = fWorkspace.hasPermission(SvcComment_Perms.List, pSrcNode);
    if (vListPerm) {
      //On récupère la liste des noeuds concernés et leur OP
      try {
        //On obtient le refUri
        String vRefUri = SrcFeatureIds.getRefUri(pSrcNode);
        fPerms.put(vRefUri, recordPerms(pSrcNode));
        // Et pour chaque noeud, on cherche s'il y a des commentaires dans la liste passée
        for (CommentAction vCommentAction : pCAL) {
          // the thread is flagged as excluded if the node matches an exclude pattern
          for (int i = 0; i < fParamExcludeXPath.size(); i++)
            if (fParamExcludeXPath.get(i).getMatchScore(new XPathContext(), pWrapper.getNode()) != Double.NEGATIVE_INFINITY)
              vCommentAction.getCommentThread().setExcludedThread(true);
          // Action codes are 1 add, 2 delete and 3 update. An add or delete whose oripath points
          // inside a thread (order not -1) changes an existing thread, so it is reported as an
          // update; only order -1 yields ADD or REMOVE.
          switch (vCommentAction.fAction) {
            case 1: // add
              if (vCommentAction.getOripath().getRelativeCommentOrder() != -1)
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              else
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_ADD);
              break;
            case 2: // delete
              if (vCommentAction.getOripath().getRelativeCommentOrder() != -1)
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              else
                vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_REMOVE);
              break;
            case 3: // update
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_UPDATE);
              break;
            default:
              vCommentAction.getCommentThread().setStatut(CommentThread.sSTATUT_LIST);
          }
          // A document gets an entry only when it has at least one new action. With none,
          // fComments has no key for its refUri.
          CommentThreadList vCTL = fComments.get(vRefUri);
          if (vCTL == null) {
            vCTL = new CommentThreadList();
            // fTimeStamp records when this list was built.
            vCTL.fTimeStamp = System.currentTimeMillis();
            fComments.put(vRefUri, vCTL);
          }
          vCTL.add(vCommentAction.getCommentThread());
        }
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to find refUri : " + pSrcNode.getSrcUri());
        fError = LogMgr.getMessage(ex);
      }
    }
    fHasPerm &= vListPerm;
  }

  /**
   * Builds the list of all the comment threads of the document and stores it in fComments.
   * Each comment is parsed by a SAX to extract all the required/optionnal attributes and content.
   *
   * @param pSrcNode : the srcNode with comments
   */
  protected void listComments(ISrcNode pSrcNode) {
    if (fComments == null) fComments = new HashMap<String, CommentThreadList>();
    if (fPerms == null) fPerms = new HashMap<String, Map<String, Boolean>>();
    fSynchronizedReponse = false;
    boolean vListPerm = fWorkspace.hasPermission(SvcComment_Perms.List, pSrcNode);
    if (vListPerm) {
      //On récupère la liste des noeuds concernés et leur OP
      try {
        //On obtient le refUri
        String vRefUri = SrcFeatureIds.getRefUri(pSrcNode);
        fPerms.put(vRefUri, recordPerms(pSrcNode));
        // Et pour chaque noeud, on cherche s'il y a des commentaires
        // On extrait le dom pour le transmettre à recursiveCommentsSearch
        Document vDoc = SrcFeatureCachedObjects.getDom(pSrcNode, true);

        CommentThreadList vDocCommentThreads = new CommentThreadList();
        vDocCommentThreads.fTimeStamp = System.currentTimeMillis();
        // An empty document adds no entry to fComments for its refUri.
        if (vDoc.hasChildNodes()) {
          // Only the document's first child and its subtree are searched, starting at relative
          // path "0".
          Node vRootNode = vDoc.getFirstChild();
          // On récupère donc la liste de commentaires présentes dans ce document ...
          recursiveCommentsSearch(vRootNode, vDocCommentThreads, "0");
          fComments.put(vRefUri, vDocCommentThreads);
        }
      } catch (Exception ex) {
        LogMgr.addMessage(ex, "Fail to find refUri : " + pSrcNode.getSrcUri());
        fError = LogMgr.getMessage(ex);
      }
    }
    fHasPerm &= vListPerm;
  }

  /**
   * In the workspace get the srcNodes linked to the refUris parameter
   *
   * @throws Exception
   */
  protected void findSrcs() throws Exception {

    // Without a workspace, fError is set, fSrcNodes stays null and the caller carries on.
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
      return;
    }
    if (fParamRefUris != null) {
      try {
        ISrcNode vRootWsp = fWorkspace.findNodeByUri("");
        // fSrcNodes keeps the order of fParamRefUris, which is what lets the List action pair each
        // node with the timestamp at the same index.
        fSrcNodes = new ArrayList<ISrcNode>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris)
          fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
        return;
      }
    }
  }

  /**
   * Finds all the comment threads stored in the XML comments under pCurrentNode and adds them to pCurrentCommentList.
   *
   * @param pCurrentNode : the node to search in
   * @param pCurrentCommentList : the list the threads are added to
   * @param pOriPath : the relative path of pCurrentNode
   * @return the list of threads
   */
  protected List<CommentThread> recursiveCommentsSearch(Node pCurrentNode, List<CommentThread> pCurrentCommentList, String pOriPath) {
    //COMMENT_NODE
    if (pCurrentNode.getNodeType() == Node.COMMENT_NODE) {
      try {
        CommentSaxHandler vHandler = new CommentSaxHandler();
        // The comment's text is parsed as XML on its own. Text that is not well-formed is logged
        // and skipped, and the walk carries on.
        InputSource vInput = new InputSource(new StringReader(pCurrentNode.getNodeValue()));

        XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
        vXmlReader.setContentHandler(vHandler);
        vXmlReader.parse(vInput);
        CommentThread vThread = vHandler.getCommentThread();
        if (vThread != null) {
          vThread.setOriPath(pOriPath);
          pCurrentCommentList.add(vThread);
          // Here each comment node is matched itself. fParamExcludeXPath must be non-null, as in
          // listNewComments.
          for (int i = 0; i < fParamExcludeXPath.size(); i++)
            if (fParamExcludeXPath.get(i).getMatchScore(new XPathContext(), pCurrentNode) != Double.NEGATIVE_INFINITY)
              vThread.setExcludedThread(true);
        }

      } catch (Exception ex) {
        LogMgr.publishException(ex, "Fail to parse comment node");
      }
    }
    // On parcourt tous les enfants
    NodeList vCurrentNodeChildren = pCurrentNode.getChildNodes();
    for (int i = 0; i < vCurrentNodeChildren.getLength(); i++) {
      // Child indices count every node type, whitespace text included. For example, the root is
      // "0", its third child "0/2" and that node's first child "0/2/0". These paths must agree
      // with the ones OriPath resolves.
      pCurrentCommentList = recursiveCommentsSearch(vCurrentNodeChildren.item(i), pCurrentCommentList, pOriPath + "/" + i);
    }
    return pCurrentCommentList;
  }

  /**
   * Write the DOM in the SrcContent thanks to XMLSerializer.
   *
   * @param pDom :           a XMl document
   * @param pSrcContent : destination
   * @throws Exception
   */
  protected void writeDom(Document pDom, ISrcContent pSrcContent) throws Exception {
    // J'utilise le format xml, son encodage UTF-8 et je préserve les espaces
    OutputFormat vOutputFormat = new OutputFormat("xml", "UTF-8", false);
    // Whitespace is kept as is so that text nodes, and with them the child indices in recorded
    // oripaths, stay the same after the document is rewritten.
    vOutputFormat.setPreserveSpace(true);
    // Je récupère mon OutputStream et je sérialise le XML dans cet OutputStream
    OutputStream vOutput = pSrcContent.newOutputStream(false);
    try {
      XMLSerializer vXMLSerializer = new XMLSerializer(vOutput, vOutputFormat);
      DOMSerializer vDomSerializer = vXMLSerializer.asDOMSerializer();
      vXMLSerializer.autoDeclareNamespaces(true);
      vDomSerializer.serialize(pDom);
    } finally {
      // The stream is closed even when serialisation fails.
      vOutput.close();
    }
  }

  /**
   * Builds fOripath from the oriPath parameter, if any.
   *
   * @return true if Oripath parameter is initialised
   * @throws Exception
   */
  protected boolean initOripath() throws Exception {
    // Without an oripath parameter, fOripath stays null and no refUri is added.
    if (fParamOriPath != null) {
      fOripath = new OriPath(fParamOriPath);
      return true;
    } else
      return false;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_LIST;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public void addParamRefUri(String pRefUri) {
    if (fParamRefUris == null) {
      fParamRefUris = new ArrayList<String>();
    }
    fParamRefUris.add(pRefUri);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame takes precedence over the default reader.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcCommentReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result handler declared in the exec frame takes precedence over the default sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcCommentSender.SINGLETON;
  }

  public Map<String, CommentThreadList> getComments() {
    return fComments;
  }

  public void setParamText(String pParamText) {
    // A null text leaves the previous value. Each '\r' becomes '\n', so "a\r\nb" becomes "a\n\nb".
    if (pParamText != null)
      fParamText = pParamText.replace('\r', '\n');
  }

  public void setParamOriPath(String pString) {
    fParamOriPath = pString;
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  public void setError(ILogMsg pError) {
    fError = pError;
  }

  public boolean getSynchronizedReponse() {
    return fSynchronizedReponse;
  }

  public boolean getHasPerm() {
    return fHasPerm;
  }

  public Map<String, Map<String, Boolean>> getPermissions() {
    return fPerms;
  }

  public void setParamExcludeXPath(List<String> pParamExcludeXPath) {
    // A failing pattern stops compilation: patterns compiled before it are kept and later ones are
    // dropped. Namespaces must be set through setParamExcludeXPathNS before this call, since
    // prefixes are resolved while compiling.
    fParamExcludeXPath = new ArrayList<XPath>(pParamExcludeXPath.size());
    if (fPrefixResolver == null)
      fPrefixResolver = new PrefixResolverStatic();
    try {
      for (int i = 0; i < pParamExcludeXPath.size(); i++) {
        // compiled as match patterns
        fParamExcludeXPath.add(XPath.createXPath(pParamExcludeXPath.get(i), null, fPrefixResolver, 1));
      }
    } catch (Exception ex) {
      LogMgr.publishException(ex);
    }
  }

  public void setParamExcludeXPathNS(List<String> pParamExcludeXPathNS) {
    fPrefixResolver = new PrefixResolverStatic();
    // The list holds prefix and namespace pairs. A trailing odd element is ignored, so
    // ["p","u","q"] declares only p.
    for (int i = 0; i < pParamExcludeXPathNS.size() - 1; i += 2) {
      ((PrefixResolverStatic) fPrefixResolver).addPrefix(pParamExcludeXPathNS.get(i), pParamExcludeXPathNS.get(i + 1));
    }
  }

  protected Map<String, Boolean> recordPerms(ISrcNode pSrcNode) {
    // write right on the node
    boolean vCanWrite = SrcFeatureRights.isAllowed(pSrcNode, 4);
    Map<String, Boolean> vResult = new HashMap<String, Boolean>();
    vResult.put(SvcComment_Perms.Create.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Create, pSrcNode));
    vResult.put(SvcComment_Perms.Close.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Close, pSrcNode));
    vResult.put(SvcComment_Perms.Delete.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Delete, pSrcNode));
    vResult.put(SvcComment_Perms.Delete_AsCurrentUser.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Delete_AsCurrentUser, pSrcNode));
    vResult.put(SvcComment_Perms.Respond.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Respond, pSrcNode));
    vResult.put(SvcComment_Perms.Update.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Update, pSrcNode));
    vResult.put(SvcComment_Perms.Update_AsCurrentUser.getName(), vCanWrite && fWorkspace.hasPermission(SvcComment_Perms.Update_AsCurrentUser, pSrcNode));
    return vResult;
  }


  public void setParamTimeStamp(List<Long> pLongList) {
    fParamTimeStamps = pLongList;
  }
}
