package eu.velvevo.wsp.service.cidprovider;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.CidHost;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Dialog pour le service de CidProvider.
 */
public class SvcCidProviderDialog extends SvcDialogBase {

  public static final String CDACTION_GetManifests = "GetManifests";

  protected IPredicate<CidHost> fParamFilter;
  protected Document fResultDocument;

  /**
   * @param pService service principal
   */
  public SvcCidProviderDialog(IService pService) {
    super(pService);
  }

  @Override
  public SvcCidProvider getService(){
    return (SvcCidProvider)fService;
  }

  public IPredicate<CidHost> getParamFilter() {
    return fParamFilter;
  }

  public void setParamFilter(IPredicate<CidHost> pParamFilter) {
    this.fParamFilter = pParamFilter;
  }

  /**
   * Capte le cdAction GetManifests pour construire le document des manifests des cidHosts retenus par le filtre.
   * @return le dialog du résultat
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // The dialog is its own result for GetManifests; other cdActions are delegated to the base
    // class.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if(CDACTION_GetManifests.equals(vCdAction)) {
      // The permission is only checked when enhanced security is on.
      if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcCidProvider_Perms.GetManifests);
      // A new document is built on each execution. If no host matches, the result is an empty
      // cidProvider root.
      fResultDocument = new DocumentImpl();
      Node vRoot = fResultDocument.appendChild(fResultDocument.createElement("cidProvider"));

      for( CidHost vHost : getService().getCidHosts()) {
        // A null filter (no filter parameter sent) keeps every host.
        if(fParamFilter == null || fParamFilter.match(vHost)) {
          // The element is created in fResultDocument so that publishCidHost imports the manifest
          // into this same owner document.
          Element vHostElt = fResultDocument.createElement("cidHost");
          vHost.publishCidHost(vHostElt, this);
          vRoot.appendChild(vHostElt);
        }
      }
    }else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * @return le cdAction par défaut : "GetManifests"
   */
  @Override
  protected String getDefaultCdAction(){
    return CDACTION_GetManifests;
  }

  /**
   * @return le initalizer (reader) des paramètres
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame takes precedence over the default one.
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcCidProviderReader.SINGLETON;
  }


  /**
   * @return le serializer pour le rendu
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcCidProviderSender.SINGLETON;
  }

  /**
   * @return le document contenant le résultat de l'extraction.
   */
  public Document getResultDocument() {
    // Null until a GetManifests action has run.
    return fResultDocument;
  }

}
