package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Classe de base utilisée pour les steps partageant une liste d'étapes filles.
 */
public abstract class USMStepParent extends USMStepBase {

  /**
   * un whenResult vide "" = on n'a pas trouvé de resultat égal => cas "otherwise"
   */
  protected static final String OTHERWISE_RESULT = "";

  /**
   * table des steps filles , gérée par whenResult
   */
  protected Map<String, List<IUserSelfMgrStep>> fChildren = new HashMap<>();

  /**
   * Runs the child list registered for pResult. A null result, or one with no list, falls back to
   * the otherwise list. The first child that returns false stops the loop and makes this return
   * false. With no matching list and no otherwise list, nothing runs and this returns true.
   */
  protected boolean executeChildrenStep(String pResult, SvcUserSelfMgrDialog pDialog) {
    List<IUserSelfMgrStep> vSteps = pResult != null ? fChildren.get(pResult) : null;
    if (vSteps == null) {
      // cas si pas de cas trouvé pour ce résultat dans les cas.
      vSteps = fChildren.get(OTHERWISE_RESULT); // Les subSteps &lt;otherwise> s'il existe
    }
    // Execute
    if (vSteps != null) {
      for (IUserSelfMgrStep vStep : vSteps) {
        if (!vStep.execUserSelfMgrStep(pDialog)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Handler pour prendre en charge les balises "subSteps".
   */
  protected class SubStepsSaxHandler extends FragmentSaxHandlerBase {
    protected SvcUserSelfMgr   fSvc;
    protected IDataResolver    fDataResolver;
    protected List<IUserSelfMgrStep> fCurrentList;

    public SubStepsSaxHandler(SvcUserSelfMgr pSvc, IDataResolver pDataResolver) {
      fSvc = pSvc;
      fDataResolver = pDataResolver;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "subSteps") {
        fCurrentList = new ArrayList<>();
        String[] vResults = ObjectConverter.getStringList(pAttributes.getValue("whenResult"));
        // Every listed result points to the same list instance, so later children appear under all
        // of them. A subSteps without whenResult becomes the otherwise list, and a second such
        // element replaces the first.
        if (vResults.length > 0) {
          for (int i = 0; i < vResults.length; i++) {
            fChildren.put(vResults[i], fCurrentList);
          }       
        } else {
          // otherwise
          fChildren.put(OTHERWISE_RESULT, fCurrentList);
        }
      } else if (fCurrentList != null) {
        // D'autres balises on été positionnées, on les ajoute dans la liste
        IUserSelfMgrStep vStep = SvcUserSelfMgrLoader.buildStep(pLocalName, pAttributes);
        // Only elements inside a subSteps are built. Any others are ignored because fCurrentList
        // is null there.
        fCurrentList.add(vStep);
        vStep.initFromXml(fSvc, this, fDataResolver, pAttributes);
      }
      return true;
    }

    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      if (pLocalName == "subSteps") {
        // Fin de la liste
        fCurrentList = null;
      }
    }

  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    // Children are read with the parent handler's context and XML reader.
    new SubStepsSaxHandler(pSvc, pContextResolver).setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }

}
