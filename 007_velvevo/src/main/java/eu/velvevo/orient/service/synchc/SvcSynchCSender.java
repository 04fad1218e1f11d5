/*
 * Writes a SvcSynchCDialog's outcome as JSON text, chosen by its action code. A stored exception
 * short-circuits to a 500 error. ListServers writes an array with one object per server engine,
 * and CreateServer and SetServerProps write the single engine's properties. GetServerInfo wraps
 * those properties together with the engine's connection status. writeServerProps is the shared
 * step that turns one server definition into a JSON object, and action codes other than these four
 * send nothing.
 */
package eu.velvevo.orient.service.synchc;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.struct.lib.synch.ValueSynchServer;
import eu.velvevo.orient.synch.client.ICSynchEngine;

import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSynchCSender extends SenderHttpResponseBase {
  // Renvoie en JSON
  // - la liste des servers
  // - les propriétés d'un serveur
  //   - props de connexions

  public static final SvcSynchCSender SINGLETON = new SvcSynchCSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSynchCDialog vDialog = (SvcSynchCDialog) pDialog;

    // Checked before any writer is opened, so an error response never carries partial JSON.
    if (vDialog.getMessageException() != null) {
      sendError500(vDialog.getMessageException(), pResp);
      return;
    }

    String vCdAction = vDialog.getCdAction();

    if (vCdAction.equals("ListServers")) {
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startArray();
        for (ICSynchEngine vServer : vDialog.getServerEngines()) {
          writeServerProps(vJsonWriter, vServer.getSynchServerProperties());
        }
        vJsonWriter.endArray();
      }
      finally {
        // The writer is closed even if serialization throws partway through the array.
        vWriter.close();
      }
    }
    else if (vCdAction.equals("CreateServer") || vCdAction.equals("SetServerProps")) {
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        writeServerProps(vJsonWriter, vDialog.getServerEngine().getSynchServerProperties());
      }
      finally {
        vWriter.close();
      }
    }
    else if (vCdAction.equals("GetServerInfo")) {
      // Propriétés du serveur + état de la connexion.
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        ICSynchEngine vEngine = vDialog.getServerEngine();
        // The output has the shape {"props":{...},"status":{"connection":...}}.
        vJsonWriter.startObject();
        vJsonWriter.key("props");
        writeServerProps(vJsonWriter, vEngine.getSynchServerProperties());
        vJsonWriter.key("status");
        vJsonWriter.startObject();
        vJsonWriter.key("connection").valString(vEngine.getConnection().getConnStatus(false));
        vJsonWriter.endObject();
        vJsonWriter.endObject();
      }
      finally {
        vWriter.close();
      }
    }

  }

  /**
   * Always emits id, url and title, then adds connectionProps and additionalProps only when they
   * are present. Within connectionProps, values that can write their own JSON do so, and the
   * others are written as their raw object.
   */
  protected void writeServerProps(IJsonSerializer pJson, ValueSynchServer pSynchServerProperties) throws Exception {
    pJson.startObject();
    pJson.key("id").valNumber(pSynchServerProperties.getId());
    pJson.key("url").valString(pSynchServerProperties.getUrl());
    pJson.key("title").valString(pSynchServerProperties.getTitle());

    if (pSynchServerProperties.getConnectionProps() != null) {
      pJson.key("connectionProps");
      pJson.startObject();
      for (Map.Entry<String, IValue<?>> vEntry : (Set<Map.Entry<String, IValue<?>>>) ((Map) pSynchServerProperties.getConnectionProps().getPojo()).entrySet()) {
        String vKey = vEntry.getKey();
        // The password value is never written. Connection props holding login and a password "pw"
        // become {"login":...,"savePassword":true}, and an empty or null password adds no key at
        // all.
        if (!vKey.equals("password")) {
          pJson.key(vKey);
          IValue<?> vValue = vEntry.getValue();
          if (vValue != null && vValue instanceof IJsonisable) {
            ((IJsonisable) vValue).writeJson(pJson);
          } else {
            pJson.val(vValue != null ? vValue.getPojo() : null);
          }
        }
        else {
          // Le mot de passe n'est jamais renvoyé, on signale seulement qu'il est enregistré.
          if (vEntry.getValue() != null && vEntry.getValue().getPojo() != null && vEntry.getValue().getPojo().toString().length() > 0) pJson.key("savePassword").valBoolean(true);
        }
      }
      pJson.endObject();
    }

    if (pSynchServerProperties.getAdditionalProps() != null) {
      pJson.key("additionalProps");
      pSynchServerProperties.getAdditionalProps().writeJson(pJson);
    }
    pJson.endObject();
  }
}
