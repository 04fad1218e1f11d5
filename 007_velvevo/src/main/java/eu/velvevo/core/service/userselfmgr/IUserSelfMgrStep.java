/*
 * Defines the contract for one step of a user self-management workflow and the result enums those
 * workflows report. The loader builds each step and calls initFromXml once with the element's
 * attributes. The dialog then calls execUserSelfMgrStep on each step in list order. Steps record
 * outcomes on the dialog. Each result enum writes itself to JSON as a single string value, for the
 * dialog's sender.
 */
package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public interface IUserSelfMgrStep {
  public static final String SECONDRESULT_msgs = "msgs";
  
  public static final String SECONDRESULT_error = "error";
  
  public static enum EAskForUpdateUserResult implements IUserSelfMgrResult {
    instructionsSent, accountNotFound, datasNotAvailable, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      // The constant is passed directly to valString, so the JSON value is one string for this
      // constant rather than an object.
      pJson.valString(this);      
    }
  }
  public static enum EUserCheckFieldsResult implements IUserSelfMgrResult {
    ok, failedInvalidDatas, tooOldToken, invalidToken, accountNotFound, accountDisabled, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }
  public static enum EUserUpdateResult implements IUserSelfMgrResult {
    updated, tooOldToken, invalidToken, accountNotFound, accountDisabled, failedInvalidDatas, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }
  public static enum EUserCreateResult implements IUserSelfMgrResult {
    available, validationPending, failedAccountConflict, failedInvalidDatas, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }
  public static enum EUserLogoutResult implements IUserSelfMgrResult {
    loggedOut, sessionNotFound, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);  
    }
  }
  public static enum EUserLoginResult implements IUserSelfMgrResult {
    logged, accountNotFound, accountDisabled, invalidPassword, obsoletPassword, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);  
    }
  }

  /**
   * toString is redeclared so the string form is part of the result contract; for the enum
   * constants above it is the constant's name.
   */
  public static interface IUserSelfMgrResult extends IJsonisable {
    @Override
    String toString();
  }

  /**
   * Called by the loader right after the step is instantiated, with the owning service, the loader
   * itself, its data resolver and the attributes of the step's element.
   */
  public void initFromXml(SvcUserSelfMgr svcUserSelfMgr, IFragmentSaxHandler pLoader, IDataResolver pDataResolver, Attributes pAtts);

  /**
   * Returning false stops the remaining steps of the list. The dialog's xExecuteSteps still
   * reports the list as run, so a step that stops the chain should set the main result itself.
   */
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pUserDialog);
  
}
