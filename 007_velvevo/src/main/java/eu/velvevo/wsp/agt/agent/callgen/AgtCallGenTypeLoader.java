/*
 * Reads call-generator agent type declarations: each recognised child element becomes agent data
 * built from its attributes and is stored on the current AgtCallGenType. Any other element, or any
 * element read while no agent type is current, goes to the base loader.
 */
package eu.velvevo.wsp.agt.agent.callgen;

import eu.velvevo.core.agt.impl.AgtTypeLoaderBase;

import org.xml.sax.Attributes;

public class AgtCallGenTypeLoader extends AgtTypeLoaderBase {

  public static final String TAG_GENCODE = "genCode";
  public static final String TAG_ROOTELEMENT = "rootElement";
  public static final String TAG_DESTPATH = "destPath";
  public static final String TAG_SKINPATH = "skinPath";
  public static final String TAG_GENPROPS = "genProps";

  @Override
  public Class getDefaultAgtTypeClass() {
    return AgtCallGenType.class;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // A recognised tag reports true as handled; otherwise the base loader's answer is returned.
    boolean vResult = true;
    if (fCurrentAgtType != null) {
      AgtCallGenType vAgtType = (AgtCallGenType) fCurrentAgtType;
      // Local names are compared by identity, with the constants and the literal "dynGenCode", so
      // a match needs the parser to supply the same interned string.
      if (TAG_GENCODE == pLocalName) {
        vAgtType.xSetGenCode(xNewData(pAttributes));
      } else if (pLocalName == "dynGenCode") {
        vAgtType.xSetDynGenCode(xNewData(pAttributes));
      } else if (TAG_ROOTELEMENT == pLocalName) {
        vAgtType.xSetRootElement(xNewData(pAttributes));
      } else if (TAG_DESTPATH == pLocalName) {
        vAgtType.xSetDestPath(xNewData(pAttributes));
      } else if (TAG_SKINPATH == pLocalName) {
        vAgtType.xSetSkinPath(xNewData(pAttributes));
      } else if (TAG_GENPROPS == pLocalName) {
        vAgtType.xSetProperties(xNewData(pAttributes));
      } else {
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
