/*
 * Wraps child steps, parsed from the element's XML children, so that the current scenario can take
 * over running them. If the current scenario has an IScenarioHookUSMStep property, that hook's
 * Boolean is the result, and it may call execWrappedSteps itself; otherwise the wrapped steps run
 * directly. initFromXml must run first, since it sets svcUserSelfMgr, which the lazy scenarioSvc
 * reads.
 */
package eu.velvevo.core.service.userselfmgr.steps

import com.velvevo.m.co.donnee.IDataResolver

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.core.service.scenario.ISvcScenario
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrLoader
import eu.velvevo.core.service.userselfmgr.USMStepBase

import org.xml.sax.Attributes

class ScenarioHookUSMStep: USMStepBase() {
   var hookContext: Any? = null
   val wrappedSteps = mutableListOf<IUserSelfMgrStep>()
   lateinit var svcUserSelfMgr: SvcUserSelfMgr
   
   /**
    * Resolved once, on first use; null when the service is absent or not an ISvcScenario.
    */
   val scenarioSvc: ISvcScenario? by lazy { svcUserSelfMgr.universe.getService("scenario") as? ISvcScenario }

   override fun execUserSelfMgrStep(dialog: SvcUserSelfMgrDialog): Boolean {
      // Falls through to the wrapped steps only when any link in this chain is null.
      scenarioSvc?.currentScenario?.getProp(IScenarioHookUSMStep::class.java)?.execUserSelfMgrStep(this, dialog)?.let { return it }
      return execWrappedSteps(dialog)
   }
   
   /**
    * Stops at the first step returning false; an empty list yields true.
    */
   fun execWrappedSteps(dialog: SvcUserSelfMgrDialog): Boolean {
      wrappedSteps.forEach {
         if(!it.execUserSelfMgrStep(dialog)) return false
      }
      return true
   }
   
   override fun initFromXml(svc: SvcUserSelfMgr, parentHandler: IFragmentSaxHandler, dataResolver: IDataResolver, atts: Attributes) {
      this.svcUserSelfMgr = svc
      // Left null when the attribute is absent.
      atts.getValue("context")?.let { hookContext = CdmObjectBuilder.parseCdmOrJson(it) }
      
      val vHandler = object: FragmentSaxHandlerBase() {
         override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttributes: Attributes): Boolean {
            val vStep = SvcUserSelfMgrLoader.buildStep(pLocalName, pAttributes)
            wrappedSteps += vStep!!
            vStep.initFromXml(svc,this, dataResolver,pAttributes)
            return true
         }
      }
      vHandler.initSaxHandlerForChildren(parentHandler.xmlReader)
   }
   
}
