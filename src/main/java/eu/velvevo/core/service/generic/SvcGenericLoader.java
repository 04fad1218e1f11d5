package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.HSDonneeMgr;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loads a generic service:
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.generic.SvcGenericLoader" code="odbSeq"&gt;
 *   &lt;!-- what the action "Do" answers with (a new instance of the class): --&gt;
 *   &lt;dialogResult class="eu.velvevo.orient.service.seqgen.SvcSequenceGenSender"/&gt;
 *   &lt;!-- attributes, data of any type (attributes type, mime, href, see HSDonneeMgr): --&gt;
 *   &lt;svcAttribute code="codeServiceDb"&gt;odb&lt;/svcAttribute&gt;
 *   &lt;svcAttribute code="label" type="xpath-dynamic"&gt;concat('seq', '-', 1)&lt;/svcAttribute&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcGenericLoader extends SvcLoaderBase {

  public static final String TAG_dialogResult = "dialogResult";
  public static final String TAG_svcAttribute = "svcAttribute";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcGeneric();
      // The root element only declares the service; its children fill it in afterwards.
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    // This is reached only for child elements, after the root has set fCurrentService.
    SvcGeneric vSvc = (SvcGeneric) fCurrentService;
    if (pLocalName == TAG_dialogResult) {
      String vClass = pAttributes.getValue("class");
      try {
        // One instance is created here with the no-argument constructor, and the service hands it
        // to every dialog.
        vSvc.setDialogResult(ClassLoading.forName(vClass).getDeclaredConstructor().newInstance());
      } catch (Exception e) {
        // A class that cannot be created is logged and the service still loads, with a null dialog
        // result.
        LogMgr.publishException(e, "Dialog result '%s' of service '%s' can not be created.", ILogMsg.LogType.Error, vClass, vSvc.getSvcCode());
      }
      return true;
    }
    if (pLocalName == TAG_svcAttribute) {
      // The data is stored under its code, and a repeated code replaces the earlier data.
      vSvc.setSvcAttribute(pAttributes.getValue("code"), HSDonneeMgr.parseData(this, fDataResolver, pAttributes, vSvc));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
