/*
 * Builds a DOM listing the accounts involved in a task, grouped by responsibility code, under a
 * root that carries the item's current lifecycle state. Each involved user is added once for every
 * responsibility it holds. getOrCreateResp reuses the resp element already created for a code, so
 * the result has one resp per distinct code, with its users in the order they are met.
 */
package eu.velvevo.facet.involvement;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.helpers.util.SrcNodeDom;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Facet renvoyant un document xml listant les utilisateurs possédant des intéractions sur ce noeud de la Task
 */
public class FacetInvolvement extends Facet {

  public FacetInvolvement(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule, null);
  }

  @Override
  public ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception {
    ISrcTask vTask = pSrcItem.getAspect(ISrcTask.TYPE);
    String vLcState = pSrcItem.getAspect(ILifeCycleAspect.TYPE).getLcState();
    Collection<IInvolvedUser> vUsers = vTask.getInvolvedUsers();
    Document vDoc = new DocumentImpl();
    Element vRoot = (Element)vDoc.appendChild(vDoc.createElement("taskInvolvement"));
    vRoot.setAttribute("currentLsState", vLcState);
    for (IInvolvedUser vInvolvedUser : vUsers) {
      // Example: user A holding r1 and r2 and user B holding r1 give resp r1 with A then B, and
      // resp r2 with A alone.
      for (String vCodeResp : vInvolvedUser.getUserResponsibilities()) {
        Element vResp = getOrCreateResp(vRoot, vCodeResp);
        Element vUser = (Element)vResp.appendChild(vDoc.createElement("user"));
        vUser.setAttribute("account", vInvolvedUser.getInvolvedAccount());
      }
    }
    return new SrcNodeDom(vDoc, "");
  }

  protected Element getOrCreateResp(Element pRoot, String pCodeResp) {
    // Linear scan over the root's children; the cast holds because the root only ever receives
    // resp elements.
    for (Element vChild = (Element)pRoot.getFirstChild(); vChild != null; vChild = (Element)vChild.getNextSibling()) {
      if (vChild.getAttribute("code").equals(pCodeResp)) return vChild;
    }
    Element vResp = (Element)pRoot.appendChild(pRoot.getOwnerDocument().createElement("resp"));
    vResp.setAttribute("code", pCodeResp);
    return vResp;
  }
}
