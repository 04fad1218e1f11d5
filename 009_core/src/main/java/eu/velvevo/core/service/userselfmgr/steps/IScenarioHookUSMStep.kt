package eu.velvevo.core.service.userselfmgr.steps

import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog

/**
 * Looked up as a property of the current scenario; when no scenario sets one, the hook's wrapped
 * steps run as usual.
 */
interface IScenarioHookUSMStep {
   /**
    * @return true si l'on peut poursuivre l'exécution des (autres) étapes, false sinon
    */
   fun execUserSelfMgrStep(hookStep: ScenarioHookUSMStep, dialog: SvcUserSelfMgrDialog): Boolean
}
