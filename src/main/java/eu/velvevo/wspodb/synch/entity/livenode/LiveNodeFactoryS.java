package eu.velvevo.wspodb.synch.entity.livenode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.synch.ISynchObjectFactory;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.orient.synch.vocab.CommonVocab;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.OdbWspProvider;
import eu.velvevo.xml.fastinfoset.Vocabulary;

import java.util.Arrays;
import java.util.Base64;

/**
 * Server side of {@link LiveNodeEntityC} (registered on the synch server service as
 * &lt;synchObjectFactory code="liveNode" type="...LiveNodeFactoryS"/&gt;), on the database
 * workspaces of the database of the service. Entity: attributes wsp (workspace code) and uri (the
 * sub-tree, "" for the whole workspace); its nodes are elements &lt;node uri st data/&gt; (st: 1 file,
 * 2 folder; data: the content of a file in base 64). Update answers the attribute wspType (the
 * reference of the workspace type) and the nodes; commit writes the nodes sent.
 */
public class LiveNodeFactoryS implements ISynchObjectFactory {

  public static final String CODE = "liveNode";
  public static final String ATT_WSP = "wsp";
  public static final String ATT_URI = "uri";
  public static final String ATT_WSPTYPE = "wspType";
  public static final String TAG_NODE = "node";
  public static final String ATT_ST = "st";
  public static final String ATT_DATA = "data";

  @Override
  public void fillVocabulary(Vocabulary pVocab, int pVersion) {
    // Names written as literals: the vocabulary of the clients stays the same.
  }

  @Override
  public void synchEntity(String pAction, SynchInput pIn, SynchOutput pOut, IDatabase pDb) throws Exception {
    String vWsp = pIn.getAttributeValue(null, ATT_WSP);
    String vUri = pIn.getAttributeValue(null, ATT_URI);
    // The workspaces are those of the provider of the driver of the service's database.
    OdbWspProvider vProvider = OdbWspProvider.findProvider(pDb.getDriver());
    if (vProvider == null) throw LogMgr.newException("No database workspaces in database '%s'.", pDb.getDriver().getName());
    OdbWspDefinition vDef = vProvider.getWspDefinition(vWsp);
    if (vDef == null) throw LogMgr.newException("Workspace '%s' not found.", vWsp);
    // Any action other than commit is answered as an update.
    if (CommonVocab.ACTION_COMMIT.equals(pAction)) {
      readNodes(pIn, vDef);
    } else {
      while (pIn.nextStartOrEnd()) pIn.nextTag();
      IRepository vRepos = vProvider.getRepository();
      WspTypeContentHandler vHandler = new WspTypeContentHandler(vRepos.getResMgr(), vRepos.getWspServiceLoaders());
      // Throws when the workspace has no meta, so no answer is written for a workspace without a
      // type.
      vDef.readWspMeta(vHandler);
      StringBuilder vRef = new StringBuilder();
      vHandler.getWspType().writeRef(vRef);
      pOut.writeAttribute(ATT_WSPTYPE, vRef.toString());
      writeNodes(pOut, vDef, vUri);
    }
  }

  /** Writes the nodes below pUri (folders before their content). */
  static void writeNodes(SynchOutput pOut, OdbWspDefinition pDef, String pUri) throws Exception {
    for (String vName : pDef.listChildren(pUri, 0, null)) {
      // With pUri "" the children of the root get URIs such as "/a".
      String vUri = pUri + "/" + vName;
      int vSt = pDef.getStatus(vUri);
      pOut.writeStartElement(TAG_NODE);
      pOut.writeAttribute(ATT_URI, vUri);
      pOut.writeAttribute(ATT_ST, String.valueOf(vSt));
      // Only files carry data. A folder's element is written before the nodes below it.
      if (vSt == 1) pOut.writeAttribute(ATT_DATA, Base64.getEncoder().encodeToString(pDef.read(vUri)));
      pOut.writeEndElement();
      if (vSt == 2) writeNodes(pOut, pDef, vUri);
    }
  }

  /** Reads the nodes up to the end element of the entity and writes those that differ in pDef. */
  static void readNodes(SynchInput pIn, OdbWspDefinition pDef) throws Exception {
    while (pIn.nextStartOrEnd()) {
      String vUri = pIn.getAttributeValue(null, ATT_URI);
      // Any st other than "2" is taken as a file, whose data attribute is then decoded.
      if ("2".equals(pIn.getAttributeValue(null, ATT_ST))) {
        pDef.mkdir(vUri);
      } else {
        byte[] vData = Base64.getDecoder().decode(pIn.getAttributeValue(null, ATT_DATA));
        // An unchanged file is not written again, so it gets no new history entry and keeps its
        // last modification.
        if (pDef.getStatus(vUri) != 1 || !Arrays.equals(vData, pDef.read(vUri))) pDef.write(vUri, vData);
      }
      // Moves past the node element before looking for the next one.
      pIn.nextTag();
    }
  }
}
