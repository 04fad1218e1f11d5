/*
 * Sends an HTTP request from a batch run, configured by the task's XML element. initTask keeps the
 * url and method attributes and returns the task itself as the SAX handler. xStartElement,
 * characters and xEndElement then collect header properties, query parameters (plain string,
 * inline JSON text or an XON sub-tree) and a content provider. run() looks up the remote content
 * service and substitutes batch variables into the URL, parameters and headers, then sends the
 * request. The content provider's source node becomes the request body when it resolves; the
 * providers read the enclosing task's batch context and dialog only at run time.
 */
package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.s.fw.utils.HParamsQueryString;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.util.xml.BeanLoader;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.core.utils.FsSrcNodeInUniverse;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.batch.BatchWspContext;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SendRequestTask extends BatchWspTaskBase {

  public static final String CONFIG_REMOTE_CONTENT_SVC = "remoteContentSvc";
  public static final String TAG_SEND_PARAM_STRING = "sendParamString";
  public static final String TAG_SEND_PARAM_JSON = "sendParamJson";
  public static final String TAG_SEND_PARAM_XON = "sendParamXon";
  public static final String TAG_HEADER_PROP = "headerProp";
  public static final String TAG_CONTENT_PROVIDER = "contentProvider";
  public static final String TAG_FILE_CONTENT_PROVIDER = "fileContentProvider";
  public static final String TAG_ITEM_CONTENT_PROVIDER = "itemContentProvider";

  public static final String ATT_METHOD = "method";
  public static final String ATT_URL = "url";

  /**
   * Turns a stored parameter value into query-string text: json deep-replaces batch variables
   * inside the parsed structure and then stringifies it, while string expects a String and
   * replaces variables in it; a null value gives null.
   */
  public static enum EParamValueFormat{
    string, json;
    public String toString(Object pValue, BatchContext pBatchContext){
      if(pValue == null) return null;
      switch(this) {
        case json:
          Object vFinalObject = pValue;
          if(pBatchContext != null) vFinalObject = TaskBase.deepReplaceVarsInJson(pValue, pBatchContext);
          return JsonSerializer.stringify(vFinalObject);
        default:
          if(pBatchContext != null) return TaskBase.replaceVars((String)pValue, pBatchContext);
          else return (String)pValue;
      }
    }
  }
  /**
   * Rebuilt on each run, so nothing from a previous request is carried over.
   */
  protected SendRequest fSendRequest;
  /**
   * One XON handler is reused for every sendParamXon element; it is re-armed for each element and
   * its result is read when that element closes.
   */
  protected XonParser.XonSaxHandler fSubXonHandler = new XonParser.XonSaxHandler();
  
  protected String fUrl;
  protected String fMethod;
  /**
   * Only the last content element parsed is kept; an earlier provider is replaced.
   */
  protected IContentProvider fSendContent;
  /**
   * Keyed by parameter name, so a second parameter element with the same key replaces the first
   * whatever its format.
   */
  protected Map<String, SendParam> fSendParams = new HashMap<String, SendParam>();
  protected Map<String, String> fHeaderProps = new HashMap<String, String>();

  /**
   * Parsing state kept between the start and end of a sendParamJson or sendParamXon element;
   * fCurrentSb is non-null only while inside a sendParamJson.
   */
  protected String fCurrentParamKey;
  protected StringBuilder fCurrentSb;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fUrl = pAtts.getValue(ATT_URL);
    String vMethod = pAtts.getValue(ATT_METHOD);
    // Without a method attribute fMethod stays null and run() puts no "method" entry in the
    // request parameters.
    if(vMethod != null) fMethod = vMethod;
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == TAG_HEADER_PROP) fHeaderProps.put(pAttributes.getValue("key"), pAttributes.getValue("value"));
    else if(pLocalName == TAG_SEND_PARAM_XON) {
      fCurrentParamKey = pAttributes.getValue("key");
      // Hands parsing of this element's children to the XON handler; xEndElement then stores its
      // loaded object under fCurrentParamKey as a json-format parameter.
      fSubXonHandler.initSaxHandlerForChildren(getXMLReader());
    } else if(pLocalName == TAG_SEND_PARAM_JSON) {
      fCurrentParamKey = pAttributes.getValue("key");
      fCurrentSb =new StringBuilder();
    } else if(pLocalName == TAG_SEND_PARAM_STRING) {
      fSendParams.put(pAttributes.getValue("key"), new SendParam(pAttributes.getValue("value"), EParamValueFormat.string));
    } else if(pLocalName == TAG_CONTENT_PROVIDER || pLocalName == TAG_FILE_CONTENT_PROVIDER || pLocalName == TAG_ITEM_CONTENT_PROVIDER) {
      String vTypeLoader = pAttributes.getValue("type");
      IObjectLoader<IContentProvider> vLoader = null;
      if(pLocalName == TAG_FILE_CONTENT_PROVIDER) vLoader = new FileSystemContentProviderLoader();
      else if(pLocalName == TAG_ITEM_CONTENT_PROVIDER) vLoader = new ItemContentProviderLoader();
      // A generic contentProvider with no type attribute is built from its class attribute and
      // filled by a bean loader from its children; the file and item tags use their own loaders,
      // and a type attribute names a loader class to instantiate.
      if(vLoader == null && vTypeLoader == null){
        String vClass = pAttributes.getValue("class");
        IContentProvider vObj = (IContentProvider) Class.forName(vClass).newInstance();
        vLoader = new BeanLoader<IContentProvider>().setRootObject(vObj, null);
        vLoader.setContext(getContext());
        vLoader.initSaxHandlerForChildren(fXMLReader);
        fSendContent = vObj;
      } else { 
        // The type class must implement IObjectLoader; universe-aware loaders also get the
        // universe and data resolver before parsing starts.
        if(vLoader == null) vLoader = (IObjectLoader<IContentProvider>) Class.forName(vTypeLoader).newInstance();
        vLoader.setContext(getContext());
        if (vLoader instanceof UniverseSubLoaderBase){
          ((UniverseSubLoaderBase) vLoader).setUniverse(fUniverse);
          ((UniverseSubLoaderBase) vLoader).setCurrentDataResolver(fDataResolver);
        }
        vLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        // The loaded object is read right after the loader is attached, so the loader must have
        // built it by the time it handles the opening element.
        fSendContent = vLoader.getLoadedObject();
      }
    }
    return false;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Only text inside a sendParamJson is buffered; character data elsewhere is ignored.
    if(fCurrentSb != null) fCurrentSb.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(pLocalName == TAG_SEND_PARAM_XON) {
      fSendParams.put(fCurrentParamKey, new SendParam(fSubXonHandler.getLoadedObject(), EParamValueFormat.json));
      fCurrentParamKey = null;
    }else if(pLocalName == TAG_SEND_PARAM_JSON) {
      // The whole buffered text is parsed as one JSON value; for example a body of {"a":"${x}"} is
      // kept as a map and, in run(), has x replaced before being stringified into the query.
      fSendParams.put(fCurrentParamKey, new SendParam(new JsonParser().parseValue(fCurrentSb.toString()), EParamValueFormat.json));
      fCurrentParamKey = null;
      fCurrentSb = null;
    }
  }
  /**{@link IBatchTask#run()}
   * Envoie la requête vers l'url, avec les paramètres, les propriétés d'en-tête
   * et le contenu éventuel. Une réponse en erreur (>= 400) fait échouer la tâche.
   **/
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      
      // 1-recup du service de remoteContent
      // - id du service
      String vRemoteConfigSvc = fTaskDef.getStaticProps(CONFIG_REMOTE_CONTENT_SVC);
      // - valeur par defaut de l'id du service
      if (vRemoteConfigSvc == null || vRemoteConfigSvc.isEmpty()) vRemoteConfigSvc = "remoteContent";
      // - le service dans l'univers
      IService vSvc = fInitDialog.getUniverse().getService(vRemoteConfigSvc);
      
      // 2-création de la requête
      fSendRequest = new SendRequest();
      // If the service is not a remote content service, the request is sent without one set.
      if(vSvc != null && vSvc instanceof ISvcRemoteContent) fSendRequest.setSvcRemoteContent((ISvcRemoteContent) vSvc);
      IUrlSecurityCtrl vUrlCtrl = vSvc.getAdapted(IUrlSecurityCtrl.class);
      // A URL security control adapted from the service is passed on as a one-element list.
      if(vUrlCtrl != null) fSendRequest.setUrlSecurityCtrls(Collections.singletonList(vUrlCtrl));
      

      Map<String, Object> vParamsTarget = new HashMap<String, Object>();
      if(fMethod != null) vParamsTarget.put("method", fMethod);

      // Variables are replaced before parsing, so an url that resolves to an empty string fails
      // here with the unresolved text in the message.
      String vUrl = replaceVars(fUrl, fBatchContext);
      if(vUrl == null || vUrl.isEmpty()) throw LogMgr.newException("Bad URL : %s", fUrl);
      URL vCurrentUrl = new URL(vUrl);

      // Parameters already in the url's query are kept and the configured ones are added after
      // them.
      HParamsQueryString vUrlQs = new HParamsQueryString(vCurrentUrl. getQuery());
      for(Map.Entry<String, SendParam> vSendParam : fSendParams.entrySet()) vUrlQs.hAddParam(vSendParam.getKey(), vSendParam.getValue().fFormat.toString(vSendParam.getValue().fValue, fBatchContext));
      // The URL is rebuilt from protocol, host, port and path plus the merged query, so any
      // fragment is dropped; getPort gives -1 when none is set, which keeps the protocol default.
      URL vFinalUrl = new URL(vCurrentUrl.getProtocol(), vCurrentUrl.getHost(), vCurrentUrl.getPort(), vCurrentUrl.getPath()+(!vUrlQs.isEmpty() ? "?" + vUrlQs.toString() : ""));
      vParamsTarget.put("url", vFinalUrl.toExternalForm());

      // Header properties
      HashMap<String, String> vHeaderProps = new HashMap<String, String>();
      // Only header values get variable replacement; header names are used as written.
      for(Map.Entry<String, String> vSendParam : fHeaderProps.entrySet()) vHeaderProps.put(vSendParam.getKey(), replaceVars(vSendParam.getValue(), fBatchContext));
      vParamsTarget.put("headerProps", vHeaderProps);

      HttpRespSimpleStatus vResponse;
      // The body is sent only when the provider yields a node; a file provider whose path resolves
      // to empty returns null, and the request then goes without content.
      if(fSendContent != null && fSendContent.getSrcNode() != null) vResponse = fSendRequest.sendRequest(vParamsTarget, SrcFeatureStreams.wrapSrcAsBlob(fSendContent.getSrcNode()), null, -1L, fInitDialog);
      else vResponse = fSendRequest.sendRequest(vParamsTarget, fInitDialog);
      // Statuses from 400 up fail the task; anything lower, redirects included, counts as
      // finished.
      if(vResponse.getStatus() >= 400 ) throw LogMgr.newException("SendRequest to '%s' failed, server response: %s", fUrl, vResponse.getStatus());
    }
    catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
      // The return still runs the finally block, so the status ends as Failed.
      return;
    }
    finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  /**
   * Holds the raw value and its format; conversion to text waits until run() so batch variables
   * are read at send time.
   */
  public class SendParam{
    protected Object fValue;
    protected EParamValueFormat fFormat;

    SendParam(Object pValue, EParamValueFormat pFormat){
      fValue = pValue;
      fFormat = pFormat;
    }
  }

  public class FileSystemContentProviderLoader extends FragmentSaxHandlerBase implements IObjectLoader<IContentProvider> {

    protected IContentProvider fContentProvider;
    @Override
    public IContentProvider getLoadedObject() {
      return fContentProvider;
    }
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // The path attribute of the root element is stored unresolved; variables in it are replaced
      // each time the provider is asked for its node.
      if(isRootElt()) fContentProvider = new FileSystemContentProvider(pAttributes.getValue("path"));
      return true;
    }
  }

  /**
   * As an inner class it reads the enclosing task's fBatchContext and fInitDialog, so getSrcNode
   * works only once the task has a batch context.
   */
  public class FileSystemContentProvider implements IContentProvider{ 

    protected String fPath;

    FileSystemContentProvider(String pPath){
      fPath = pPath;
    }

    @Override
    public ISrcNode getSrcNode() throws Exception {
      String vPath = TaskBase.replaceVars(fPath, fBatchContext);
      if(vPath == null || vPath.isEmpty()) return null;
      File vFile = new File(vPath);
      // The file is wrapped as a source node in the dialog's universe.
      return FsSrcNodeInUniverse.newNodeFromCanonicalFile(fInitDialog.getUniverse(), vFile, true);
    }
  }

  public class ItemContentProviderLoader extends FragmentSaxHandlerBase implements IObjectLoader<IContentProvider> {

    protected IContentProvider fContentProvider;
    
    @Override
    public IContentProvider getLoadedObject() {
     return fContentProvider;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // Keeps the wspCode and rootItemUri attributes of the root element; both are resolved only
      // when the node is requested.
      if(isRootElt()) fContentProvider = new ItemContentProvider(pAttributes.getValue("wspCode"), pAttributes.getValue("rootItemUri"));
      return true;
    }
  }

  public class ItemContentProvider implements IContentProvider{

    protected String fWspCode;
    protected String fRootItemUri;

    ItemContentProvider(String pWspCode, String pRootItemUri){
      fWspCode = pWspCode;
      fRootItemUri = pRootItemUri;
    }
    @Override
    public ISrcNode getSrcNode() throws Exception {
      // Requires the batch context to be a BatchWspContext; the workspace code and root item
      // reference are resolved through it.
      IWspHandler vWspHandler = ((BatchWspContext)fBatchContext).findWspHandler(fWspCode);
      IHWorkspace vWsp = vWspHandler.getWsp();
      String vRootItemUri = ((BatchWspContext)fBatchContext).findRootItemUri(fRootItemUri);
      // Converts the resolved root item path into a URI, searching from the workspace's root node.
      String vUri = SrcFeaturePaths.findUriByPath(vWsp.findNodeByUri(""), vRootItemUri, "", false);
      IItemDef vItem = vWsp.hGetItemDef(vUri);
      // An unresolved item makes getSrcNode throw, which run() turns into a Failed status.
      if (vItem == null) throw new Exception("Root item " + fRootItemUri + " in Workspace " + fWspCode + " is unknown.");
      int vStatus = vItem.getSrcNode().getContentStatus();
      // statut 2 : le contenu est porté par le noeud enfant nommé d'après getContentName()
      if (vStatus == 2) {
        ISrcNode vSrcNode = vItem.getSrcNode();
        return vSrcNode.findNodeChild(vSrcNode.getContentName());
      } else return vItem.getSrcNode();
    }
    
  }

  /**
   * Supplies the node whose content becomes the request body; a null result means no body.
   */
  public static interface IContentProvider{

    public ISrcNode getSrcNode() throws Exception;
  }
}
