/*
 * Builds the comment service while its declaration is parsed. The root element creates a
 * SvcComment and declares it in the universe under its code attribute, and every nested element,
 * such as repository, is passed to the base loader.
 */
package eu.velvevo.wsp.service.comment;

import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loads a {@link SvcComment}: <code>&lt;service type="eu.velvevo.wsp.service.comment.SvcCommentLoader"
 * code="comment"&gt;&lt;repository svcCode="repos"/&gt;&lt;/service&gt;</code> (repository: "repos" by default).
 */
public class SvcCommentLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCurrentService = new SvcComment();
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
