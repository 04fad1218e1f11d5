/*
 * Client end of a synch entity that mirrors a sub-tree between a server workspace and a local
 * workspace. writeRequest names the server workspace and the sub-tree URI, and on commit it
 * appends the local nodes. On update, readResponse first makes sure the local workspace exists,
 * creating it from the workspace type the server answered, then writes the received nodes into it.
 * Both ends share LiveNodeFactoryS's node format.
 */
package eu.velvevo.wspodb.synch.entity.livenode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.synch.client.ICSynchEngine;
import eu.velvevo.orient.synch.client.ISynchEntityC;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.orient.synch.vocab.CommonVocab;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.util.Map;

/**
 * Client side of the synch of a sub-tree of a database workspace (see {@link LiveNodeFactoryS}):
 * update brings the nodes of the server workspace into the local one (created with the same
 * workspace type if absent), commit sends the local nodes to the server workspace.
 */
public class LiveNodeEntityC implements ISynchEntityC {

  /**
   * The server and local codes may differ. fSrcUri names the same sub-tree on both sides.
   */
  protected final String fServerWspCode;
  protected final String fLocalWspCode;
  protected final String fSrcUri;
  protected final OdbWspProvider fWspProvider;

  public LiveNodeEntityC(String pServerWspCode, String pLocalWspCode, String pSrcUri, OdbWspProvider pWspProvider) {
    fServerWspCode = pServerWspCode;
    fLocalWspCode = pLocalWspCode;
    fSrcUri = pSrcUri;
    fWspProvider = pWspProvider;
  }

  @Override
  public String getSynchObjectCode() {
    return LiveNodeFactoryS.CODE;
  }

  @Override
  public void writeRequest(String pAction, SynchOutput pOut, ICSynchEngine pEngine) throws Exception {
    pOut.writeAttribute(LiveNodeFactoryS.ATT_WSP, fServerWspCode);
    pOut.writeAttribute(LiveNodeFactoryS.ATT_URI, fSrcUri);
    // Only a commit carries nodes. An update request sends just the two attributes, and the server
    // answers with the nodes.
    if (CommonVocab.ACTION_COMMIT.equals(pAction)) {
      OdbWspDefinition vDef = fWspProvider.getWspDefinition(fLocalWspCode);
      // A commit needs the local workspace to exist already. Unlike an update, a commit never
      // creates it.
      if (vDef == null) throw LogMgr.newException("Workspace '%s' is not checked out.", fLocalWspCode);
      LiveNodeFactoryS.writeNodes(pOut, vDef, fSrcUri);
    }
  }

  @Override
  public void readResponse(String pAction, SynchInput pIn, ICSynchEngine pEngine) throws Exception {
    // Responses to other actions carry no nodes. The input is advanced once and nothing is written
    // locally.
    if (!CommonVocab.ACTION_UPDATE.equals(pAction)) {
      pIn.nextStartOrEnd();
      return;
    }
    OdbWspDefinition vDef = fWspProvider.getWspDefinition(fLocalWspCode);
    if (vDef == null) {
      IRepository vRepos = fWspProvider.getRepository();
      // The server sends only the type reference. Wrapping it in <wsp> gives the same form that
      // writeWspMeta stores, which is what parseWspMeta reads.
      WspType vType = OdbWspDefinition.parseWspMeta(new WspTypeContentHandler(vRepos.getResMgr(), vRepos.getWspServiceLoaders()),
          "<wsp>" + pIn.getAttributeValue(null, LiveNodeFactoryS.ATT_WSPTYPE) + "</wsp>");
      // The created workspace takes the local code, not the server's.
      vDef = (OdbWspDefinition) fWspProvider.createWsp(Map.of("code", fLocalWspCode), vType);
    }
    // readNodes creates the missing folders and rewrites only the files whose content differs.
    LiveNodeFactoryS.readNodes(pIn, vDef);
  }
}
