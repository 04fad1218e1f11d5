/*
 * Builds the HTTP response for a workspace source dialog, choosing the body from the dialog's
 * action code and, for the read actions, from the "format" request parameter. The JSON and XML
 * formats write a node's requested fields and, recursively, its children through one shared field
 * collector that each node refills. The stream, filePath, roles and itemXml formats send a node's
 * content, its file path, its role declarations or its item description. The itemNetJson format
 * lists an item's links, either directly or through a depth-first walk over networks kept on a
 * stack of Stop levels. An error recorded on the dialog always turns into a 500 before any body is
 * written.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchRequestCompiled;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.LinkNameFilter;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspSrcSender extends SenderHttpResponseBase {

  /**
   * Shared instance. The only field is the static separator pattern, so no per-request state is
   * kept on the sender.
   */
  public static final SvcWspSrcSender SINGLETON = new SvcWspSrcSender();

  /**
   * Splits the "targets" parameter on semicolons. With limit 0 trailing empty strings are dropped,
   * so "a;b;" gives two targets while "a;;b" keeps an empty middle one.
   */
  protected static Pattern sTargetSeparator = Pattern.compile(";");

  /**
   * Traitement des réponses Http
   */
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Any dialog that is not a SvcWspSrcDialog fails here with a ClassCastException.
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;

    String vCdAction = vDialog.getCdAction();
    // The read actions share one response path. An error on the dialog wins and gives a 500;
    // otherwise the "format" parameter picks the body, and JSON is the default when it is absent.
    if (vCdAction.equals("GetSrc") || vCdAction.equals("CreateAirItem") || vCdAction.equals("MoveToAir")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else {
        ISrcNode vSrcNode = vDialog.getSrcNode();
        String vFormat = pReq.getParameter("format");
        if (vFormat == null || vFormat.equals("JSON")) {
          // On demande la sortie en JSON
          int vDepth = 0;
          // Depth is the number of child levels expanded under each node. It stays 0 when absent
          // or empty, and Integer.parseInt throws on a non-numeric value.
          String vDepthStr = pReq.getParameter("depth");
          if (vDepthStr != null && vDepthStr.length() > 0) {
            vDepth = Integer.parseInt(vDepthStr);
          }
          // Si on demande des chemins partiels, on se prépare à trier les targets
          // (générateurs de sous arbres en lecture, utilisées par ex dans la navigation dans l'arbre)
          String vTargetsStr = pReq.getParameter("targets");
          String vTargets[] = null;
          if (vTargetsStr != null && vTargetsStr.length() > 0) {
            vTargets = sTargetSeparator.split(vTargetsStr, 0);
          }
          pResp.setContentType("application/json; charset=UTF-8");
          Writer vWriter = getWriterUTF8(pResp);
          // The serializer writes through vWriter, which the finally block closes even if
          // collecting fields throws.
          IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
          try {
            // On calcule le bloc de champs demandé
            String vFieldKeys = pReq.getParameter("fields");
            // On crée le collecteur de champs et on le remplit
            IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
            // No single node means the dialog resolved a list of URIs. Each entry of the output
            // array lines up with the URI at the same index.
            if (vSrcNode == null) {
              List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();

              if (vSrcNodes == null) {
                // Erreur avec un cdAction array et où le dialog n'a pas été positionné
                sendError500(null, pResp);
                return;
              }
              List<String> vRefUris = vDialog.getParamRefUris();
              // Ecritures des champs pour chaque noeud demandé
              vJsonWriter.startArray();
              // The loop is bounded by the URI list and indexes the node list with it, so
              // getSrcNodes must hold at least as many entries as getParamRefUris. An unresolved
              // URI is written as JSON null.
              for (int i = 0; i < vRefUris.size(); i++) {
                vSrcNode = vSrcNodes.get(i);
                if (vSrcNode != null) {
                  // The collector is shared across iterations, so it is cleared before each fill;
                  // otherwise a field present on an earlier node would appear in the next node's
                  // output.
                  vFields.resetDatas();
                  SrcFeatureFields.fillFields(vSrcNode, vFields);
                  writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
                } else
                  vJsonWriter.valNull();
              }
              vJsonWriter.endArray();
            } else {
              // A freshly built collector holds no earlier data, so no reset is needed before this
              // single fill.
              SrcFeatureFields.fillFields(vSrcNode, vFields);
              writeFields(vSrcNode, vFields, vJsonWriter, vDepth, vTargets);
            }
          } finally {
            vWriter.close();
          }
        } else if (vFormat.equals("XML")) {
          // On demande la sortie en XML
          int vDepth = 0;
          String vDepthStr = pReq.getParameter("depth");
          if (vDepthStr != null && vDepthStr.length() > 0) {
            vDepth = Integer.parseInt(vDepthStr);
          }
          // Si on demande des chemins partiels, on se prépare à trier les targets
          // (générateurs de sous arbres en lecture, utilisées par ex dans la navigation dans l'arbre)
          String vTargetsStr = pReq.getParameter("targets");
          String vTargets[] = null;
          if (vTargetsStr != null && vTargetsStr.length() > 0) {
            vTargets = sTargetSeparator.split(vTargetsStr, 0);
          }

          pResp.setContentType("text/xml; charset=UTF-8");
          IXmlWriter vXmlWriter = getXmlWriterUTF8(pResp, true);
          try {
            // On calcule le bloc de champs demandé
            String vFieldKeys = pReq.getParameter("fields");
            // On crée le collecteur de champs et on le remplit
            IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
            if (vSrcNode == null) {
              List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();

              if (vSrcNodes == null) {
                // Erreur avec un cdAction array et où le dialog n'a pas été positionné
                sendError500(null, pResp);
                return;
              }
              List<String> vRefUris = vDialog.getParamRefUris();
              // Ecritures des champs pour chaque noeud demandé
              vXmlWriter.writeOpenTag("list");
              // The same index rule as in the JSON branch applies. An unresolved URI yields a
              // self-closed entry element, so positions in the list still match the requested
              // URIs.
              for (int i = 0; i < vRefUris.size(); i++) {
                vSrcNode = vSrcNodes.get(i);
                if (vSrcNode != null) {
                  vFields.resetDatas();
                  SrcFeatureFields.fillFields(vSrcNode, vFields);
                  writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
                } else
                  vXmlWriter.writeEmptyTag("entry");
              }
              vXmlWriter.writeCloseTag("list");
            } else {
              SrcFeatureFields.fillFields(vSrcNode, vFields);
              writeFields(vSrcNode, vFields, vXmlWriter, vDepth, vTargets);
            }
          } finally {
            vXmlWriter.close();
          }
        } else if (vFormat.equals("stream")) {
          // Le srcNode doit être récupéré dans le dialog, si null erreur 500
          if (vSrcNode == null) {
            sendError500(vDialog.getError(), pResp);
            return;
          }

          // A trashed node answers 404 when Options.isFalse accepts the srcTrashed parameter. Only
          // a field value identical to Boolean.TRUE counts as trashed.
          if (Options.isFalse(pReq.getParameter("srcTrashed")) && SrcFeatureFields.getField(vSrcNode, SrcFeatureHistory.DATAKEY_SRCTRASHED) == Boolean.TRUE) {
            pResp.setStatus(404);
            return;
          }

          String vContentType;

          String vTransform = pReq.getParameter("transform");
          if (vTransform != null) {
            // The transform parameter is itself a query string, decoded as UTF-8 into the
            // transform parameters.
            TfmParams vParams = TfmParams.newTfmParamsByQueryString(vTransform, "UTF-8");

            // From here vSrcNode is the transformed node, so its content type, size, status and
            // date are the ones sent rather than those of the requested node.
            vSrcNode = SrcFeatureTransform.transformAsNode(vSrcNode, vParams, false);
            vContentType = vSrcNode.getContentType();
          } else {
            // Pré-positionnement du Content Type, sera prioritaire
            vContentType = vSrcNode.getContentType();

            // Probing the type from the URL happens only on request and only when the node reports
            // no content type, so a type set on the node always takes precedence.
            if (vContentType == null && Options.isTrue(pReq.getParameter("probeContentType"))) {
              // Si le content type n'est pas défini au niveau de la gdf on utilise
              // le mime mgr
              vContentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vSrcNode.getSrcUri());
            }
          }
          // A zero length is not an error by itself. Size 0 with content status 1 or 2 is streamed
          // as an empty body, while size 0 with any other status gives 404.
          long vLen = vSrcNode.getContentSize();
          if (vLen == 0) {
            // Un contenu vide n'est accepté que pour les statuts 1 et 2
            int vSt = vSrcNode.getContentStatus();
            if (vSt != 1 && vSt != 2) {
              // Pas de contenu?, 404
              pResp.setStatus(404);
              return;
            }
          }

          // The trash check is repeated here against vSrcNode, which at this point may be the
          // transformed node rather than the requested one.
          if (Options.isFalse(pReq.getParameter("srcTrashed")) && SrcFeatureFields.getField(vSrcNode, SrcFeatureHistory.DATAKEY_SRCTRASHED) == Boolean.TRUE) {
            pResp.setStatus(404);
            return;
          }


          // The stream, length, optional content type and tree modification date are handed to
          // HttpRespGet, whose sendDialogResult writes the actual response.
          HttpRespGet vResult = new HttpRespGet();
          vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(vSrcNode));
          vResult.setLength(vLen);
          if (vContentType != null)
            vResult.setContentType(vContentType);
          vResult.setLastModifDate(vSrcNode.getTreeLastModif());
          vResult.sendDialogResult(vDialog, pReq, pResp);

        } else if (vFormat.equals("filePath")) {
          // On récupère le chemin du fichier
          // Le srcNode doit être récupéré dans le dialog, si null erreur 500
          if (vSrcNode == null) {
            sendError500(vDialog.getError(), pResp);
            return;
          }
          // File paths are refused with 403 when the repository runs in server mode, before any
          // path lookup is made.
          if (vDialog.getWorkspace().hGetRepository().isServerMode()) {
            // Pas de chemin de fichier en mode serveur
            pResp.setStatus(403);
          } else {
            // A null path is answered with 404; otherwise the path alone makes up the plain-text
            // body.
            String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrcNode);
            // Si pas de filePath, 404
            if (vFilePath == null) {
              pResp.setStatus(404);
            } else {

              pResp.setContentType("text/plain; charset=UTF-8");
              Writer vWriter = getWriterUTF8(pResp);
              try {
                vWriter.write(vFilePath);
              } finally {
                vWriter.close();
              }
            }
          }

        } else if (vFormat.equals("specifiedRoles")) {
          // on écrit les rôles spécifiés du noeud
          writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
        } else if (vFormat.equals("itemNetJson")) {
          // on écrit le réseau de l'item
          writeItemNetJson(vDialog, vSrcNode, pReq, pResp);
        } else if (vFormat.equals("itemXml")) {
          // on écrit la décription XML de l'item
          writeItemXml(vDialog, vSrcNode, pReq, pResp);
        } else {
          // An unrecognised format is logged as a warning and answered with a 500 carrying no
          // error object.
          LogMgr.publishException("Format unknown : " + vFormat, ILogMsg.LogType.Warning);
          sendError500(null, pResp);
        }
      }
    } else if (vCdAction.equals("CopyTo") || vCdAction.equals("MoveTo")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else {
        // Copy and move answer with the URIs of the resulting nodes as plain text.
        pResp.setContentType("text/plain; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        try {
          List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();
          // Tabs go between URIs, never after the last one. Three nodes give u1, tab, u2, tab, u3;
          // an empty list leaves vLastIndex at -1 and produces an empty body.
          int vLastIndex = vSrcNodes.size() - 1;
          for (int i = 0; i <= vLastIndex; i++) {
            ISrcNode vSrcNode = vSrcNodes.get(i);
            vWriter.write(vSrcNode.getSrcUri());
            if (i < vLastIndex)
              vWriter.write(9); // 9 --> tab
          }
        } finally {
          vWriter.close();
        }
      }
    } else if (vCdAction.equals("SetSpecifiedRoles")) {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else {
        ISrcNode vSrcNode = vDialog.getSrcNode();
        writeSpecifiedRoles(vDialog, vSrcNode, pReq, pResp);
      }
    } else if (vCdAction.equals("UpdateCidEndPoints")) {
      // Only a ConcurrentModificationException escapes the 500. In that case the status becomes
      // 409 and the node's fields are still written as the body.
      if (vDialog.getError() != null && !(vDialog.getException() instanceof ConcurrentModificationException)) {
        sendError500(vDialog.getError(), pResp);
      } else {
        // Renvoie d'un 409
        if (vDialog.getError() != null)
          pResp.setStatus(409);

        ISrcNode vSrcNode = vDialog.getSrcNode();
        // The body is JSON even though the content type is text/plain. It is one object at depth 0
        // with no targets, so no children are listed.
        pResp.setContentType("text/plain; charset=UTF-8");
        Writer vWriter = getWriterUTF8(pResp);
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        try {
          // On calcule le bloc de champs demandé
          String vFieldKeys = pReq.getParameter("fields");
          // On crée le collecteur de champs et on le remplit
          IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          SrcFeatureFields.fillFields(vSrcNode, vFields);
          writeFields(vSrcNode, vFields, vJsonWriter, 0, null);
        } finally {
          vWriter.close();
        }
      }
    } else {
      if (vDialog.getError() != null) {
        sendError500(vDialog.getError(), pResp);
      } else {
        // Any other action that succeeded returns an empty text/plain body.
        pResp.setContentType("text/plain");
        pResp.setContentLength(0);
      }
    }
  }

  /**
   * Writes one JSON object keyed by account name, covering either the single forUser account or
   * every user declared on the node's roles specifier. A null node gives a 500 before anything is
   * written.
   */
  protected void writeSpecifiedRoles(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception, IOException {
    // Les roles spécifié d'un noeud
    // Le srcNode doit être récupéré dans le dialog, si null erreur 500
    if (pSrcNode == null) {
      sendError500(pDialog.getError(), pResp);
      return;
    }

    pResp.setContentType("text/plain; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IRolesSpecifier vRoleSpecifier = pSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    String vForUser = pReq.getParameter("forUser");
    try {
      vJsonWriter.startObject();  // obj principal des roles spécifié pour les user
      // The thread user is saved here and restored around the whole loop, as an outer guard.
      // writeRolesFor also switches the thread user for each account that it examines.
      IUser vCurrentUser = ThreadUser.getUser();
      try {
        IUniverse vUniverse = pDialog.getUniverse();
        if (vForUser != null) {
          writeRolesFor(vForUser, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
        } else {
          for (String vAccount : vRoleSpecifier.getDeclaredUsers()) {
            writeRolesFor(vAccount, pSrcNode, vRoleSpecifier, vUniverse, vJsonWriter);
          }
        }
      } finally {
        ThreadUser.setUser(vCurrentUser);
      }
      vJsonWriter.endObject();
    } finally {
      vWriter.close();
    }

  }

  /**
   * For each account, writes allowedRoles and deniedRoles as declared on the node, then
   * inheritedRoles. An account that the universe's user manager does not know gets userUnknown set
   * to true instead of inherited roles.
   */
  protected void writeRolesFor(String pAccount, ISrcNode pSrcNode, IRolesSpecifier pRoleSpecifier, IUniverse pUniverse, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.key(pAccount).startObject();// obj contenant les informations d'un compte spécifié
    pJsonWriter.key("allowedRoles").valArray(pRoleSpecifier.getAllowedRoles(pAccount));
    pJsonWriter.key("deniedRoles").valArray(pRoleSpecifier.getDeniedRoles(pAccount));
    IUser vUser = pUniverse.getUserMgr().getUser(pAccount);
    if (vUser != null) {
      IUser vCurrentUser = ThreadUser.getUser();
      try {
        // Inherited roles are computed while the account is the thread user. The previous user is
        // put back in finally, even if the call throws.
        ThreadUser.setUser(vUser);
        pJsonWriter.key("inheritedRoles").valArray(SrcFeatureRoles.getInheritedRoles(pSrcNode));
      } finally {
        ThreadUser.setUser(vCurrentUser);
      }
      
      
    } else {
      pJsonWriter.key("userUnknown").valBoolean(true);
    }
    pJsonWriter.endObject();// fin obj contenant les informations d'un compte spécifié
  }

  /**
   * Writes one node as a JSON object: every non-null field in the collector's iteration order,
   * then a "ch" array of children written the same way. Children are expanded while pDepth is
   * above 0, or when isInTargets matches the node's URI. With depth 1, the root lists its
   * children, and those children (called with 0) list theirs only if targeted. Depth keeps falling
   * below zero along targeted branches.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IJsonSerializer pJsonWriter, int pDepth, String pUriTargets[]) throws Exception {
    pJsonWriter.startObject();
    // On parcourt les propriétés de l'objet
    pFields.startIterate();
    String vKey = pFields.nextDataKey();
    while (vKey != null) {
      // On récupère la valeur d'un des champs
      Object vValue = pFields.getData(vKey);
      // Null values are left out entirely rather than written as JSON null.
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
      vKey = pFields.nextDataKey();
    }

    // Faut-il écrire un élément children ?
    if (pDepth > 0 || isInTargets(pNode.getSrcUri(), pUriTargets)) {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      // A node with no children, or with a null list, gets no "ch" key at all, even when expansion
      // was asked for.
      if (vCh != null && vCh.size() > 0) {
        pJsonWriter.key("ch");
        pJsonWriter.startArray();
        for (ISrcNode vNode : vCh) {
          // On écrit les champs du fils
          try {
            // A child whose fields fail to build is logged and skipped, so the rest of the list is
            // still written.
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pJsonWriter, pDepth - 1, pUriTargets);
          } catch (Exception e) {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pJsonWriter.endArray();
      }

    }
    pJsonWriter.endObject();
  }

  /**
   * This is the XML form of the JSON writer. Each node becomes an entry element whose fields are
   * attributes, and expanded children are nested entry elements. The start tag stays open while
   * attributes are added, then closes either as a parent or as an empty element.
   */
  protected void writeFields(ISrcNode pNode, IDatasCollector pFields, IXmlWriter pWriter, int pDepth, String pUriTargets[]) throws Exception {
    pWriter.writeStartTag("entry");
    // On parcourt les propriétés de l'objet
    pFields.startIterate();
    String vKey = pFields.nextDataKey();
    while (vKey != null) {
      // On récupère la valeur d'un des champs
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        // Arrays, collections, maps and IJsonisable values are serialized with a standalone JSON
        // serializer, and the resulting text is stored as the attribute value. Every other value
        // uses toString.
        if (vValue.getClass().isArray() || vValue instanceof Collection || vValue instanceof Map || vValue instanceof IJsonisable) {
          // Sérialisation JSON dans un attribut
          pWriter.writeAttribute(vKey, new JsonSerializer().val(vValue).getAppendable().toString());
        } else {
          pWriter.writeAttribute(vKey, vValue.toString());
        }
      }
      vKey = pFields.nextDataKey();
    }

    // Faut-il écrire un élément children ?
    if (pDepth > 0 || isInTargets(pNode.getSrcUri(), pUriTargets)) {
      List<ISrcNode> vCh = pNode.listChildrenNodes(null);
      if (vCh != null && vCh.size() > 0) {
        // The open tag is closed as a parent only once children are known to exist. With none, the
        // entry is ended as an empty element instead, so each path closes the tag exactly once.
        pWriter.writeEndOpenTag();
        for (ISrcNode vNode : vCh) {
          // On écrit les champs du fils
          try {
            pFields.resetDatas();
            SrcFeatureFields.fillFields(vNode, pFields);
            writeFields(vNode, pFields, pWriter, pDepth - 1, pUriTargets);
          } catch (Exception e) {
            LogMgr.publishException(e, "Build srcFields failed for child : " + vNode.getSrcUri());
          }
        }
        pWriter.writeCloseTag("entry");
      } else
        pWriter.writeEndEmptyTag();
    } else
      pWriter.writeEndEmptyTag();
  }

  /**
   * Describes an item's link network as a JSON object with "src" and "lnks". Request parameters
   * set the fields, the direction ("asc" gives -1, anything else 1), the allowed link names, a
   * target search and maxDepth. Without a target search, or with maxDepth 0, only direct links are
   * listed. Otherwise a depth-first walk collects the paths that lead to items matching the
   * search.
   */
  protected void writeItemNetJson(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    IHWorkspace vWsp = pDialog.getWorkspace();
    String vFieldsStr = pReq.getParameter("fields");
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldsStr);
    String vDirStr = pReq.getParameter("dir");
    int vDir = (vDirStr != null && vDirStr.equals("asc") ? -1 : 1);
    boolean vMergeLinks = Options.isTrue(pReq.getParameter("mergeLinks"));
    IHReqItNetBase vReq = vWsp.hCreateReqItemNet(IHReqItNetBase.class);
    String vLinksStr = pReq.getParameter("linksAllowed");
    // An absent or empty linksAllowed passes a null filter to setFilters.
    vReq.setFilters(vDir, vLinksStr != null && vLinksStr.length() > 0 ? LinkNameFilter.compileFormula(vLinksStr) : null);
    String vItemSgnStr = pReq.getParameter("itemTargeted");
    // TODO Possibilités de mettre en cache le résultat de la compil de la requête
    ISearchRequestCompiled vTargetReq = null;
    ISearchContext vReqContext = null;
    if (vItemSgnStr != null && vItemSgnStr.length() > 0) {
      // The itemTargeted parameter holds an XML search request, compiled against the workspace
      // node with the empty URI. One search context is created and reused for every match below.
      vTargetReq = SrcFeatureSearch.compileRequest(SrcFeatureSearch.parseXmlRequest(new StringReader(vItemSgnStr)), vWsp.findNodeByUri(""));
      vReqContext = vTargetReq.newContext();
    }
    int vMaxDepth = ObjectConverter.getInt(pReq.getParameter("maxDepth"));
    pResp.setContentType("text/plain; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      SrcFeatureFields.fillFields(pSrcNode, vFields);
      vJsonWriter.startObject(); // obj racine principal ItemNetJson
      vJsonWriter.key("src");
      writeFields(pSrcNode, vFields, vJsonWriter, 0, null); // item interrogée
      // In direct mode every pointer of the item's network is a candidate. Candidates are filtered
      // by the target search only when one was compiled, which happens here with maxDepth 0.
      if (vTargetReq == null || vMaxDepth == 0) {
        // Pas de path partiel, on ecrit tout
        HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(pSrcNode.getSrcUri(), vReq);
        if (vItNet != null) {
          vJsonWriter.key("lnks").startArray(); // arrays des Items linkées
          HItemDefVersNet.HPointer vPointer = vItNet.fFirstPointer;
          while (vPointer != null) {
            // With mergeLinks, a pointer is skipped when a later pointer in the chain has the same
            // destination (compared with ==). Only the last pointer per destination is written, so
            // pointers to X, Y, X emit Y, then X.
            if (vMergeLinks) {
              // On saute les deblocages suivants pour la meme item
              boolean vJump = false;
              HItemDefVersNet.HPointer vNextP = vPointer.fNextPointer;
              while (vNextP != null) {
                if (vNextP.fUriDest == vPointer.fUriDest) {
                  vJump = true;
                  break;
                }
                vNextP = vNextP.fNextPointer;
              }
              if (vJump) {
                vPointer = vPointer.fNextPointer;
                continue;
              }
            }
            ISrcNode vNode = vWsp.findNodeByUri(vPointer.fUriDest);
            if (vNode == null) {
              // Doit pas arriver!
            } else if (vTargetReq == null || SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
              try {
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vNode, vFields);
                vJsonWriter.startObject();
                vJsonWriter.key("nm");
                if (vMergeLinks) {
                  // The merged name object counts every link name pointing at this destination, up
                  // to and including this pointer, which is the last one for it.
                  writeItemNetMergedLinkNames(vItNet, vPointer, vJsonWriter);
                } else {
                  vJsonWriter.valString(vPointer.fName);
                }
                vJsonWriter.key("src");
                writeFields(vNode, vFields, vJsonWriter, 0, null); // item liée
                vJsonWriter.endObject();
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            vPointer = vPointer.fNextPointer;
          }
          vJsonWriter.endArray(); // fin array des Items linkées
        }
      } else {
        // on veut les chemins partiels commencant par les sources directs

        int vMaxTracks = ObjectConverter.getInt(pReq.getParameter("maxTracks"));
        // Path mode runs a depth-first walk from the item through successive networks. Each stack
        // level holds one network and the pointer currently followed in it.
        HItemDefVersNet vItNet = vWsp.hGetItemDefVersNet(pSrcNode.getSrcUri(), vReq);
        if (vItNet != null) {
          Map<String, Stop[][]> vResults = new HashMap<>();
          // The stack starts with maxDepth + 1 levels, clamped to the range 1 to 16: 4 levels for
          // maxDepth 3, 16 for maxDepth 40. Deeper searches double it when the offset reaches its
          // length.
          Stop[] vStack = new Stop[Math.max(1, Math.min(vMaxDepth + 1, 16))];
          for (int i = 0; i < vStack.length; i++) {
            vStack[i] = new Stop();
          }
          int vStackOffset = 0;
          vStack[0].init(vItNet);
          // The loop ends when the first level runs out of pointers and the offset falls to -1.
          while (vStackOffset >= 0) {
            Stop vStop = vStack[vStackOffset];
            // Récupérer le linkName suivant
            HItemDefVersNet.HPointer vPointer = vStop.gotoNextPointer();
            while (vPointer != null) {
              // A destination that is already the current item on a lower level of the path is
              // skipped, which keeps the walk from going round a cycle.
              if (!Stop.isInCycle(vStack, vStackOffset, vPointer.fUriDest)) {
                ISrcNode vNode = vStop.fCurrentItem = vWsp.findNodeByUri(vPointer.fUriDest);
                // A match ends this branch. The path up to this level is recorded, and the walk
                // does not descend past a matched item.
                if (SrcFeatureSearch.executeMatch(vNode, vTargetReq, vReqContext)) {
                  Stop.addSolution(vStack, vStackOffset + 1, vResults, vMaxTracks);
                } else {
                  // Only non-matching items within maxDepth are descended into, and only if they
                  // have a network. Breaking out leaves this level's pointer in place, so the
                  // level resumes from its next pointer when the walk climbs back.
                  if (vStackOffset < vMaxDepth) {
                    // on descend au niveau suivant
                    vItNet = vWsp.hGetItemDefVersNet(vNode.getSrcUri(), vReq);
                    if (vItNet != null) {
                      vStackOffset++;
                      if (vStackOffset >= vStack.length) {
                        vStack = growStack(vStack);
                      }
                      vStack[vStackOffset].init(vItNet);
                      break;
                    }
                  }
                }
              }
              vPointer = vStop.gotoNextPointer();
            }
            // A null pointer means the level is exhausted, so the walk climbs one level. After a
            // descent the pointer is non-null and the offset stays on the new level.
            if (vPointer == null) {
              // On remonte
              vStackOffset--;
            }
          }
          if (vResults.size() > 0) {
            vJsonWriter.key("lnks").startArray(); // arrays des Items linkées
            // Each result is written as an object with "src" and "via". "src" holds the matched
            // item's fields, and "via" holds one array per recorded track.
            for (Stop[][] vTracks : vResults.values()) {
              try {
                // The map key is the URI of the last stop's current item, so that item is the
                // matched target for every track stored under the key.
                Stop[] vFirstTrack = vTracks[0]; // Le noeud de départ sera le meme pour toutes les track
                ISrcNode vNode = vFirstTrack[vFirstTrack.length - 1].fCurrentItem;
                vFields.resetDatas();
                SrcFeatureFields.fillFields(vNode, vFields);
                vJsonWriter.startObject();
                vJsonWriter.key("src");
                writeFields(vNode, vFields, vJsonWriter, 0, null);
                vJsonWriter.key("via").startArray();
                for (int k = 0; k < vTracks.length; k++) {
                  Stop[] vTrack = vTracks[k];
                  // Growth through Arrays.copyOf can leave trailing null slots. The first null
                  // marks the end of the recorded tracks.
                  if (vTrack == null)
                    break;
                  vJsonWriter.startArray();
                  // A track alternates link names and item fields and ends with the last link. A
                  // two-stop track gives name0, fields of item0, name1, since the final item
                  // already appears in "src".
                  int vLast = vTrack.length - 1;
                  for (int i = 0; i <= vLast; i++) {
                    if (vMergeLinks) {
                      // On saute les deblocages suivants pour la meme item
                      // On veut le dernier nom de lien qui existe dans le même network.
                      HItemDefVersNet.HPointer vLastPointer = vTrack[i].fCurrentPointer;
                      HItemDefVersNet.HPointer vNextP = vLastPointer.fNextPointer;
                      while (vNextP != null) {
                        if (vNextP.fUriDest == vLastPointer.fUriDest) {
                          vLastPointer = vNextP;
                        }
                        vNextP = vNextP.fNextPointer;
                      }
                      writeItemNetMergedLinkNames(vTrack[i].fItemNet, vLastPointer, vJsonWriter);
                    } else
                      vJsonWriter.valString(vTrack[i].fCurrentPointer.fName);
                    if (i != vLast) {
                      try {
                        vNode = vTrack[i].fCurrentItem;
                        vFields.resetDatas();
                        SrcFeatureFields.fillFields(vNode, vFields);
                        writeFields(vNode, vFields, vJsonWriter, 0, null);
                      } catch (Exception e) {
                        LogMgr.publishException(e);
                      }
                    }
                  }
                  vJsonWriter.endArray();
                }
                vJsonWriter.endArray();
                vJsonWriter.endObject();
              } catch (Exception e) {
                LogMgr.publishException(e);
              }
            }
            vJsonWriter.endArray(); // fin array des Items linkées
          }
        }
      }
      vJsonWriter.endObject(); // fin obj racine principal ItemNetJson
    } finally {
      vWriter.close();
    }
  }

  /**
   * Doubles the search stack, keeping the existing levels and filling the new slots with fresh
   * stops.
   */
  private static Stop[] growStack(Stop[] pStack) {
    return Stop.growStackArray(pStack);
  }

  /**
   * Writes one entry with "nm" and "src" for a pointer's destination, following the same
   * mergeLinks skip rule as the direct listing. Any exception is logged and not rethrown.
   */
  protected void writeItemNetTarget(HItemDefVersNet pItNet, HItemDefVersNet.HPointer pPointer, boolean pMergeLinks, IJsonSerializer pJsonWriter, IHWorkspace pWsp,
      IDatasCollector pFields) {
    try {
      if (pMergeLinks) {
        // On saute les deblocages suivants pour la meme item
        HItemDefVersNet.HPointer vNextP = pPointer.fNextPointer;
        while (vNextP != null) {
          if (vNextP.fUriDest == pPointer.fUriDest) {
            return;
          }
          vNextP = vNextP.fNextPointer;
        }
      }
      ISrcNode vNode = pWsp.findNodeByUri(pPointer.fUriDest);
      pFields.resetDatas();
      SrcFeatureFields.fillFields(vNode, pFields);
      pJsonWriter.startObject();
      pJsonWriter.key("nm");
      if (pMergeLinks) {
        writeItemNetMergedLinkNames(pItNet, pPointer, pJsonWriter);
      } else {
        pJsonWriter.valString(pPointer.fName);
      }
      pJsonWriter.key("src");
      writeFields(vNode, pFields, pJsonWriter, 0, null); // item liée
      pJsonWriter.endObject();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Une classe structure utilisée lors du parcour de scénario afin d'accueillir des noeuds temporaires
   */
  protected static class Stop implements Cloneable {
    /**
     * fItemNet is the network scanned at this level, fCurrentPointer is the link being followed in
     * it, and fCurrentItem is the node that link leads to (null until resolved).
     */
    protected HItemDefVersNet fItemNet;
    protected HItemDefVersNet.HPointer fCurrentPointer;
    protected ISrcNode fCurrentItem;

    /**
     * Checks only the first pStackSize levels, which are the items already on the path below the
     * current level. Each of these must have a non-null fCurrentItem.
     */
    public static boolean isInCycle(Stop[] pStack, int pStackSize, String pSrcUri) {
      for (int i = 0; i < pStackSize; i++) {
        if (pStack[i].fCurrentItem.getSrcUri().equals(pSrcUri))
          return true;
      }
      return false;
    }

    /**
     * Records the path held in the first pStackSize levels under the URI of the item it reaches.
     * Per target, one track is kept per pair of first item and final source network, and the
     * shorter one wins. New pairs fill free slots, then the array grows toward pMaxTracks. Once it
     * is full, a new track replaces the longest stored one only if it is shorter.
     */
    public static void addSolution(Stop[] pStack, int pStackSize, Map<String, Stop[][]> pResults, int pMaxTracks) {
      Stop vLastStop = pStack[pStackSize - 1];
      // Récupération du même résultat dans l'une des tracks
      String vTargetUri = vLastStop.fCurrentItem.getSrcUri();
      Stop[][] vResults = pResults.get(vTargetUri);
      if (vResults == null) {
        // The first allocation holds min(pMaxTracks, 4) slots and is never negative. With
        // pMaxTracks 10 it starts at 4 slots, then grows to 8 and finally to 10.
        vResults = new Stop[Math.max(0, Math.min(pMaxTracks, 4))][];
        pResults.put(vTargetUri, vResults);
      }
      for (int i = 0; i < vResults.length; i++) {
        Stop[] vOldTrack = vResults[i];
        // si pas de track au niveau de l'idx, on la créé
        if (vOldTrack == null) {
          // Slots fill from the start, so a null slot means that no later slot is in use either.
          vResults[i] = makeTrack(pStack, pStackSize);
          return;
        }

        // On vérifie si on à bien la même target et source
        if (vOldTrack[0].fCurrentItem.getSrcUri().equals(pStack[0].fCurrentItem.getSrcUri())
            && vLastStop.fItemNet.getSrcUri().equals(vOldTrack[vOldTrack.length - 1].fItemNet.getSrcUri())) {
          // Si le meme noeud, on ne garde que le plus court
          if (pStackSize < vOldTrack.length) {
            vResults[i] = makeTrack(pStack, pStackSize);
          }
          return;
        }
      }
      // Growth doubles the slot count but caps it at pMaxTracks, computed in long so the doubling
      // cannot overflow. The grown array is stored back in the map because copyOf returns a new
      // array.
      if (vResults.length < pMaxTracks) {
        int vLen = vResults.length;
        vResults = Arrays.copyOf(vResults, (int) Math.min((long) pMaxTracks, Math.max(1L, vLen * 2L)));
        pResults.put(vTargetUri, vResults);
        vResults[vLen] = makeTrack(pStack, pStackSize);
        return;
      }
      // Si les tailles des tracks antérieurs est supérieur, on les remplace
      int vMaxDepth = pStackSize;
      int vIdx = -1;
      for (int i = 0; i < vResults.length; i++) {
        if (vResults[i].length > vMaxDepth) {
          vMaxDepth = vResults[i].length;
          vIdx = i;
        }
      }
      if (vIdx >= 0)
        vResults[vIdx] = makeTrack(pStack, pStackSize);
    }

    private static Stop[] growStackArray(Stop[] pStack) {
      Stop[] vStack = Arrays.copyOf(pStack, pStack.length * 2);
      for (int i = pStack.length; i < vStack.length; i++) {
        vStack[i] = new Stop();
      }
      return vStack;
    }

    /**
     * Stops on the stack are reused and changed as the walk moves on. Each level is therefore
     * cloned to freeze its network, pointer and current item as they were when the solution was
     * found.
     */
    protected static Stop[] makeTrack(Stop[] pStack, int pStackSize) {
      Stop[] vNewTrack = new Stop[pStackSize];
      for (int i = 0; i < pStackSize; i++) {
        vNewTrack[i] = pStack[i].cloneStop();
      }
      return vNewTrack;
    }

    public Stop() {
    }

    /**
     * Resets the level so that the next gotoNextPointer call starts from pItemNet's first pointer.
     */
    public void init(HItemDefVersNet pItemNet) {
      fItemNet = pItemNet;
      fCurrentPointer = null;
      fCurrentItem = null;
    }

    /**
     * The first call after init yields the network's first pointer, later calls yield the next
     * one, and null is returned once the chain ends. The current item is cleared because it
     * belonged to the previous pointer.
     */
    public HItemDefVersNet.HPointer gotoNextPointer() {
      if (fCurrentPointer == null)
        fCurrentPointer = fItemNet.fFirstPointer;
      else
        fCurrentPointer = fCurrentPointer.fNextPointer;
      fCurrentItem = null;
      return fCurrentPointer;
    }

    /**
     * Object.clone gives a shallow copy that shares the network, pointer and node references.
     * Because Stop implements Cloneable, the catch branch is not reached.
     */
    public Stop cloneStop() {
      try {
        return (Stop) clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

  }

  /**
   * Une classe structure chainée utilisée lors de l'écriture du network linkName d'un pointer
   */
  protected static class OtherLinkName {
    /**
     * Node of a singly linked list that counts how many earlier links to one destination carry a
     * given name.
     */
    protected String fName;
    protected int fCount;
    protected OtherLinkName fNext;
  };

  /**
   * Writes a JSON object mapping link names to counts, covering each pointer from the network's
   * first one through pPointer that shares its destination. Names are compared with ==. Other
   * names come first, most recently discovered first, and pPointer's own name comes last. Links to
   * X named ref, img, ref before pPointer named img give ref 2 and img 2. pPointer must be in
   * pItNet's chain, since the scan stops only on reaching it.
   */
  protected void writeItemNetMergedLinkNames(HItemDefVersNet pItNet, HItemDefVersNet.HPointer pPointer, IJsonSerializer pJsonWriter) throws Exception {
    HItemDefVersNet.HPointer vPrevP = pItNet.fFirstPointer;
    // Starts at 1 so that pPointer itself is counted.
    int vCountThisName = 1;
    OtherLinkName vOtherLinks = null;
    while (vPrevP != pPointer) {
      if (vPrevP.fUriDest == pPointer.fUriDest) {
        if (vPrevP.fName != pPointer.fName) {
          OtherLinkName vOther = vOtherLinks;
          while (vOther != null) {
            if (vOther.fName == vPrevP.fName) {
              vOther.fCount++;
              break;
            }
            vOther = vOther.fNext;
          }
          if (vOther == null) {
            vOther = new OtherLinkName();
            vOther.fName = vPrevP.fName;
            vOther.fCount = 1;
            // New names are pushed at the head of the list, which reverses their discovery order
            // in the output.
            vOther.fNext = vOtherLinks;
            vOtherLinks = vOther;
          }
        } else {
          vCountThisName++;
        }
      }
      vPrevP = vPrevP.fNextPointer;
    }
    pJsonWriter.startObject();
    OtherLinkName vOther = vOtherLinks;
    while (vOther != null) {
      pJsonWriter.key(vOther.fName).valNumber(vOther.fCount);
      vOther = vOther.fNext;
    }
    pJsonWriter.key(pPointer.fName).valNumber(vCountThisName);
    pJsonWriter.endObject();
  }

  /**
   * Writes a dataItem element carrying the workspace code and the optional title, the item's own
   * description, and a minimal res element that summarises the content.
   */
  protected void writeItemXml(SvcWspSrcDialog pDialog, ISrcNode pSrcNode, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setContentType("text/xml; charset=UTF-8");
    Writer vW = getWriterUTF8(pResp);
    IXmlWriter vWriter = new XmlWriterAppendable(vW);
    try {
      IItem vItem = pSrcNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
      vWriter.writeStartTag("dataItem");
      vWriter.writeAttribute("wsp", pDialog.getWorkspace().hGetCodeWorkspace());
      if (pDialog.getWorkspace().hGetTitleWorkspace() != null)
        vWriter.writeAttribute("wspTitle", pDialog.getWorkspace().hGetTitleWorkspace());
      vWriter.writeEndOpenTag();
      // The item description is written straight to the underlying writer, so the dataItem start
      // tag must already have been closed by writeEndOpenTag.
      vItem.writeItem(vW); // On écrit le descriptif de l'item

      // On écrit un noeud res minimaliste
      int vSt = pSrcNode.getContentStatus();
      // Status 1 reports the node's own size. Status 2 takes the size from the child named by
      // getContentName, only when that child's status is positive, but the date still comes from
      // the node itself. Any other status gives len 0 and no date.
      if (vSt == 1) {
        vWriter.writeStartTag("res");
        vWriter.writeAttribute("len", Long.toString(pSrcNode.getContentSize()));
        vWriter.writeAttribute("updt", Long.toString(pSrcNode.getTreeLastModif()));
        vWriter.writeEndEmptyTag();
      } else if (vSt == 2) {
        vWriter.writeStartTag("res");
        ISrcNode vMainRes = pSrcNode.findNodeChild(pSrcNode.getContentName());
        if (vMainRes.getContentStatus() > 0) {
          vWriter.writeAttribute("len", Long.toString(vMainRes.getContentSize()));
        }
        vWriter.writeAttribute("updt", Long.toString(pSrcNode.getTreeLastModif()));
        vWriter.writeEndEmptyTag();
      } else {
        vWriter.writeStartTag("res");
        vWriter.writeAttribute("len", "0");
        vWriter.writeEndEmptyTag();
      }
      vWriter.writeCloseTag("dataItem");
    } finally {
      vWriter.close();
    }
  }

  /**
   * Returns true when SrcFeatureUris.isAncestor accepts the node URI together with any of the
   * targets. Null targets (no targets parameter) and an empty array never match.
   */
  protected boolean isInTargets(String pSrcUri, String[] pTargets) {
    if (pTargets == null) {
      return false;
    }
    for (String vTarget : pTargets) {
      if (SrcFeatureUris.isAncestor(pSrcUri, vTarget)) {
        return true;
      }
    }
    return false;
  }
}
