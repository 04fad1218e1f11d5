package eu.velvevo.core.service.userselfmgr.steps

import com.velvevo.m.co.donnee.IDataResolver

import eu.velvevo.commons.user.IUser
import eu.velvevo.commons.user.IUsersBrowser
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog
import eu.velvevo.core.service.userselfmgr.USMStepBase

import org.xml.sax.Attributes

class CheckUserDisabledStep : USMStepBase() {
    /**
     * Filtre sur l'état désactivé auquel l'utilisateur traité doit correspondre.
     */
    lateinit var disabledFilter: IUsersBrowser.EUserDisabledFilters
    /**
     * Invalidera le workflow s'il n'y a pas d'utilisateur traité ou si
     * l'utilisateur ne correspond pas au filtre.
     */
    override fun execUserSelfMgrStep(pDialog: SvcUserSelfMgrDialog): Boolean {
        val processedUser: IUser? = pDialog.processedUser
        // The step passes only when a processed user exists and matches disabledFilter; a missing
        // user and a mismatch both end in stopInvalidDatas, whose result is returned.
        return if (processedUser == null) stopInvalidDatas(pDialog) else IUsersBrowser.doFilter_disabled(processedUser, disabledFilter) || stopInvalidDatas(pDialog)
    }
    /**
     * Charge le filtre depuis l'attribut `state`.
     */
    override fun initFromXml(pSvc: SvcUserSelfMgr, pParentHandler: IFragmentSaxHandler, pContextResolver: IDataResolver, pAttributes: Attributes) {
        val value: String = pAttributes.getValue("state")
        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other text; a missing state attribute gives null to a String-typed value, which fails
        // before this line.
        disabledFilter = IUsersBrowser.EUserDisabledFilters.valueOf(value)
    }

}
