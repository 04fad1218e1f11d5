/*
 * Workspace service wrapping one LifeCycleSvc: the constructor gives it an empty life cycle, the
 * loader fills it, workspace-level declarations are merged in through overrideService,
 * initAndLinkSvcs links it, and writeXml serializes it back as a service element. Clones receive a
 * cloned life cycle object of their own.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LifeCycleBase;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

/**
 * Service du cycle de vie
 * 
 *
 */
public class WspSvcLifeCycle extends WspSvcBase {

  public static final String SVCCODE_lifeCycle = "lifeCycle";

  protected LifeCycleSvc fLifeCycle;

  public WspSvcLifeCycle(String pSvcCode) {
    super(pSvcCode);
    // Created empty here; the loader fills it from the lifeCycle element.
    fLifeCycle = new LifeCycleSvc();
  }

  public LifeCycleBase getLifeCycle() {
    return fLifeCycle;
  }

  public String getDefaultState(IWspSrc pSrc) {
    return fLifeCycle.getDefaultState(pSrc);
  }

  @Override
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc, ECloneAndInitFrom pCloneAndInitFrom) {
    // Merges the overriding declaration into this life cycle and returns this merged service.
    // Any other service type falls back to the base, which throws.
    if (pSvc instanceof WspSvcLifeCycle) {
      fLifeCycle.overrideLifeCycle(((WspSvcLifeCycle) pSvc).getLifeCycle());
      return this;
    } else {
      return super.overrideService(pSvc, pCloneAndInitFrom);
    }
  }

  @Override
  public void initAndLinkSvcs() {
    // Registers hooks on fWsp, so it needs the workspace set by cloneAndInitService first.
    fLifeCycle.initLifeCycle(fWsp);
  }

  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("service");
    pWriter.writeAttribute("code", fCode);
    // The type comes from setInitType and is written as is.
    pWriter.writeAttribute("type", fInitType);
    pWriter.writeEndOpenTag();
    fLifeCycle.writeXml(pWriter);
    pWriter.writeCloseTag("service");
  }

  @Override
  public ISvcDialog newDialog() {
    return new WspSvcLifeCycleDialog(this);
  }

  @Override
  protected WspSvcLifeCycle clone(ECloneAndInitFrom pCloneAndInitFrom) throws CloneNotSupportedException {
    WspSvcLifeCycle vClone = (WspSvcLifeCycle) super.clone();
    // Without this the clone would share the life cycle with the declared instance, and an
    // override merged into the clone would also change the original.
    vClone.fLifeCycle = (LifeCycleSvc) fLifeCycle.clone();
    return vClone;
  }
}
