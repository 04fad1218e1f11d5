/*
 * Defines one configurable step of the user self-management service and the result codes that
 * steps and the dialog report. Each step is configured from XML through initFromXml. The dialog
 * then runs the steps of an action in list order through execUserSelfMgrStep. Each result enum
 * writes its own constant through valString when serialized to JSON.
 */
package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public interface IUserSelfMgrStep {
  
  /**
   * Key names for the secondary results that the dialog stores in its secondary-result map.
   */
  static public final String SECONDRESULT_msgs = "msgs";
  static public final String SECONDRESULT_error = "error";
  
  static public final String ATT_HALT_ON_ERROR = "haltOnError";

  /**
   * Receives the owning service, the SAX handler and resolver in use, and the XML attributes of
   * the step element.
   */
  public void initFromXml(SvcUserSelfMgr pService, IFragmentSaxHandler pSaxHandler, IDataResolver pDataResolver, Attributes pAtts);

  /**
   * Returning false stops the remaining steps of the current list. The dialog's xExecuteSteps
   * still reports true in that case, so false alone does not mark the action as failed.
   */
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog);
  
  /**
   * Every result can be serialized to JSON, so the dialog can hand any of them to its sender
   * without knowing which action produced it.
   */
  public static interface IUserSelfMgrResult extends IJsonisable {
    @Override
    public String toString();
  }

  public enum EUserLoginResult implements IUserSelfMgrResult {
    logged, accountNotFound, accountDisabled, invalidPassword, obsoletPassword, authRejected, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }

  public enum EUserLogoutResult implements IUserSelfMgrResult {
    loggedOut, sessionNotFound, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }
  
  /**
   * The dialog falls back to otherFailure when the create steps finish without setting a result.
   */
  public enum EUserCreateResult implements IUserSelfMgrResult {
    available, validationPending, failedAccountConflict, failedInvalidDatas, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }

  public enum EAskForUpdateUserResult implements IUserSelfMgrResult {
    instructionsSent, accountNotFound, datasNotAvailable, updateRejected, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }
  
  public enum EUserUpdateResult implements IUserSelfMgrResult {
    updated, tooOldToken, invalidToken, accountNotFound, updateRejected, accountDisabled, failedInvalidDatas, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }

  public enum EUserCheckFieldsResult implements IUserSelfMgrResult {
    ok, failedInvalidDatas, tooOldToken, invalidToken, accountNotFound, accountDisabled, otherFailure;

    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.valString(this);
    }
  }
  

}
