/*
 * Gives the service's steps a common way to stop with a failure. Each stop method picks the
 * failure value of the result enum that matches the dialog's action, stores it as the main result
 * and returns false, so a step can end with a return of that call. An action that has no such
 * failure makes the method throw ScException. stopOnInvalidCheckPassword maps an authentication
 * failure cause onto these methods, and initFromXml does nothing unless a step overrides it.
 */
package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Classe de base des steps du service
 */
public abstract class USMStepBase implements IUserSelfMgrStep {

    /**
     * Defined for Create, UpdateUser, AskForUpdate, Login and CheckFields; any other action, such
     * as Logout or CheckFreeAccount, throws.
     */
    protected boolean stopOtherFailure(SvcUserSelfMgrDialog pDialog) {
        if (pDialog.getCdAction().equals("Create")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCreateResult.otherFailure);
        } else if (pDialog.getCdAction().equals("UpdateUser")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.otherFailure);
        } else if (pDialog.getCdAction().equals("AskForUpdate")) {
            pDialog.setMainResult(IUserSelfMgrStep.EAskForUpdateUserResult.otherFailure);
        } else if (pDialog.getCdAction().equals("Login")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.otherFailure);
        } else if (pDialog.getCdAction().equals("CheckFields")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCheckFieldsResult.otherFailure);
        } else {
            throw new ScException("otherFailure error not available in process " + pDialog.getCdAction());
        }
        return false;
    }

    /**
     * Login has no invalid-data value and reports invalidPassword instead, while AskForUpdate
     * reports datasNotAvailable.
     */
    protected boolean stopInvalidDatas(SvcUserSelfMgrDialog pDialog) {
        if (pDialog.getCdAction().equals("Create")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCreateResult.failedInvalidDatas);
        } else if (pDialog.getCdAction().equals("UpdateUser")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.failedInvalidDatas);
        } else if (pDialog.getCdAction().equals("Login")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.invalidPassword);
        } else if (pDialog.getCdAction().equals("CheckFields")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCheckFieldsResult.failedInvalidDatas);
        } else if (pDialog.getCdAction().equals("AskForUpdate")) {
            pDialog.setMainResult(IUserSelfMgrStep.EAskForUpdateUserResult.datasNotAvailable);
        } else {
            throw new ScException("failedInvalidDatas error not available in process " + pDialog.getCdAction());
        }
        return false;
    }

    /**
     * Defined only for UpdateUser, CheckFields and Login, where an outdated credential is reported
     * as obsoletPassword; Create and AskForUpdate throw.
     */
    protected boolean stopTooOldToken(SvcUserSelfMgrDialog pDialog) {
        if (pDialog.getCdAction().equals("UpdateUser")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.tooOldToken);
        } else if (pDialog.getCdAction().equals("CheckFields")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCheckFieldsResult.tooOldToken);
        } else if (pDialog.getCdAction().equals("Login")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.obsoletPassword);
        } else {
            throw new ScException("tooOldToken error not available in process " + pDialog.getCdAction());
        }
        return false;
    }

    /**
     * During Login an invalid token is reported as invalidPassword, the same value as a wrong
     * password.
     */
    protected boolean stopInvalidToken(SvcUserSelfMgrDialog pDialog) {
        if (pDialog.getCdAction().equals("UpdateUser")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.invalidToken);
        } else if (pDialog.getCdAction().equals("CheckFields")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCheckFieldsResult.invalidToken);
        } else if (pDialog.getCdAction().equals("Login")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.invalidPassword);
        } else {
            throw new ScException("invalidToken error not available in process " + pDialog.getCdAction());
        }
        return false;
    }

    /**
     * Defined for UpdateUser, CheckFields and Login only; other actions throw.
     */
    protected boolean stopAccountNotFound(SvcUserSelfMgrDialog pDialog) {
        if (pDialog.getCdAction().equals("UpdateUser")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.accountNotFound);
        } else if (pDialog.getCdAction().equals("CheckFields")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCheckFieldsResult.accountNotFound);
        } else if (pDialog.getCdAction().equals("Login")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.accountNotFound);
        } else {
            throw new ScException("accountNotFound error not available in process " + pDialog.getCdAction());
        }
        return false;
    }

    /**
     * The main result is set first. The disabling end date goes into the secondary results only
     * when the user is non-null and the stored value is above zero, so a null or 0 value adds
     * nothing.
     */
    protected boolean stopAccountDisabled(SvcUserSelfMgrDialog pDialog, IUser pUser) {
        if (pDialog.getCdAction().equals("Login")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.accountDisabled);
        } else if (pDialog.getCdAction().equals("UpdateUser")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.accountDisabled);
        } else if (pDialog.getCdAction().equals("CheckFields")) {
            pDialog.setMainResult(IUserSelfMgrStep.EUserCheckFieldsResult.accountDisabled);
        } else {
            throw new ScException("userDisabled error not available in process " + pDialog.getCdAction());
        }
        // pUser peut être null : la date de fin de désactivation n'est alors pas transmise.
        if (pUser != null) {
            Long vEndDt = (Long) pUser.getExtendedProperty(IUser.PROP_disabledEndDt);
            if ((vEndDt != null) && (vEndDt > 0)) {
                pDialog.addSecondaryResult(IUser.PROP_disabledEndDt, vEndDt);
            }
        }
        return false;
    }

    /**
     * Renvoie l'erreur correspondant à la cause renvoyée au login.
     */
    protected boolean stopOnInvalidCheckPassword(IUser.EInvalidAuthCause pCause, IUser pUser, SvcUserSelfMgrDialog pDialog) {
        // Several causes share a result. invalidPassword and authRejected both go to
        // stopInvalidToken, so during Login they yield EUserLoginResult.invalidPassword.
        // noAuthenticationDatas also yields invalidPassword there, through stopInvalidDatas.
        // Unlisted causes fall to otherFailure, and a null cause makes the switch throw
        // NullPointerException.
        switch (pCause) {
        case accountDisabled:
            return stopAccountDisabled(pDialog, pUser);
        case accountNotFound:
            return stopAccountNotFound(pDialog);
        case invalidPassword:
            return stopInvalidToken(pDialog);
        case authRejected:
            return stopInvalidToken(pDialog);
        case obsoletPassword:
            return stopTooOldToken(pDialog);
        case noAuthenticationDatas:
            return stopInvalidDatas(pDialog);
        default:
            return stopOtherFailure(pDialog);
        }
    }

    /**
     * Does nothing by default; steps that read attributes override it. The loader calls it once
     * per step, right after construction, with the service being configured.
     */
    @Override
    public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
        // À surcharger si besoin (méthode par défaut).
    }

}
