/*
 * Holds a call-generator agent type's data: generator code, dynamic generator code, root element,
 * skin path, destination path and properties. Each is filled by its xSet method while the type is
 * loaded and read through its getter.
 */
package eu.velvevo.wsp.agt.agent.callgen;

import com.velvevo.m.co.donnee.IAgtData;

import eu.velvevo.core.agt.agent.AgtTypeBase;

public class AgtCallGenType extends AgtTypeBase {
  /**
   * Each field starts as IAgtData.NULL, so an entry absent from the declaration reads as that
   * value rather than Java null.
   */
  protected IAgtData fGenCode = IAgtData.NULL;
  protected IAgtData fDynGenCode = IAgtData.NULL;
  protected IAgtData fRootElement = IAgtData.NULL;
  protected IAgtData fSkinPath = IAgtData.NULL;
  protected IAgtData fDestPath = IAgtData.NULL;
  protected IAgtData fProperties = IAgtData.NULL;

  public IAgtData getGenCode() {
    return fGenCode;
  }

  public IAgtData getDynGenCode() {
    return fDynGenCode;
  }

  public IAgtData getRootElement() {
    return fRootElement;
  }

  public IAgtData getSkinPath() {
    return fSkinPath;
  }

  public IAgtData getProperties() {
    return fProperties;
  }

  public IAgtData getDestPath() {
    return fDestPath;
  }

  @Override
  protected Class getDefaultAgtClass() {
    return AgtCallGen.class;
  }

  public void xSetGenCode(IAgtData pData) {
    fGenCode = pData;
  }

  public void xSetDynGenCode(IAgtData pData) {
    fDynGenCode = pData;
  }

  public void xSetRootElement(IAgtData pRootElement) {
    fRootElement = pRootElement;
  }

  public void xSetSkinPath(IAgtData pData) {
    fSkinPath = pData;
  }

  public void xSetDestPath(IAgtData pData) {
    fDestPath = pData;
  }

  public void xSetProperties(IAgtData pData) {
    fProperties = pData;
  }
}
