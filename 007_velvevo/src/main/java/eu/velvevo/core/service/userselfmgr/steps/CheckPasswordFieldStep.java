/*
 * Validates a new password from the dialog parameters against rules read from child XML elements:
 * a length range, any number of regular expressions, and a comparison with the current and recent
 * password digests. Instead of stopping at the first failure, each failing rule adds its own
 * message. The collected messages are merged into the "msgs" secondary result before the dialog
 * stops with invalid data. An empty password skips every rule when the field is optional.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class CheckPasswordFieldStep extends USMStepBase {

  public static TracePoint sTrace = TraceMgr.register(CheckPasswordFieldStep.class.getName(), null, true);

  /**
   * True unless the required attribute is explicitly false.
   */
  protected boolean fRequired;
  /**
   * A value of zero or less disables the bound; both bounds and fMsgLength are set together by the
   * checkLength element.
   */
  protected int fMinLength;
  protected int fMaxLength;
  protected IServiceData fMsgLength;
  protected List<CheckPattern> fCheckPatterns;
  /**
   * Number of passwords compared, with the current password counted as one entry; zero disables
   * the history check.
   */
  protected int fNumberHistoryEntries;
  protected IServiceData fMsgHisto;

  protected static class CheckPattern {
    protected Pattern fPattern;
    protected IServiceData fMsg;
  }

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      String vPwd = (String) pDialog.getParamProps().get(IUser.PROP_password);
      List<String> vMsgs = null;
      // A missing password and an empty one are treated alike; when the field is not required, no
      // further rule runs, so a blank optional field always passes.
      if(vPwd == null || vPwd.length() == 0) {
        if(fRequired) {
          return stopInvalidDatas(pDialog);
        } else {
          return true;
        }
      }
      // Example with minLength 8 and maxLength 64: a 5-character password gets the length message,
      // and so does a 70-character one; the step then goes on to the other rules.
      if((fMinLength > 0 && vPwd.length() < fMinLength) || (fMaxLength > 0 && vPwd.length() > fMaxLength)) {
        if(vMsgs == null) vMsgs = new ArrayList<String>();
        vMsgs.add(fMsgLength.getString(pDialog, pDialog.getService(), null));
      }
      if(fCheckPatterns != null) {
        for(CheckPattern vCheckPattern : fCheckPatterns) {
          // matches() requires the whole password to fit the expression, not just a part of it.
          if(!vCheckPattern.fPattern.matcher(vPwd).matches()) {
            if(vMsgs == null) vMsgs = new ArrayList<String>();
            vMsgs.add(vCheckPattern.fMsg.getString(pDialog, pDialog.getService(), null));
          }
        }
      }
      // History is skipped for the Create action; the other actions need a user whose stored
      // digests can be compared.
      if(fNumberHistoryEntries > 0 && !pDialog.getCdAction().equals("Create")) {
        IUser vUser = pDialog.getProcessedUser();
        if(pDialog.getCdAction().equals("CheckFields")) {
          if(vUser != null) {
            // Si actionCheckFields, on a déjà du tester le compte et le currentPwd. Dans ce cas, on vérifie juste que le
            // currentPwd est correct (si on a un utilisateur).
            String vCurrentPwd = (String) pDialog.getParamProps().get(CheckCurrentPasswordStep.PROP_currentPwd);
            // For CheckFields the current password is checked again with the doNotCountAsAttempt
            // option. A missing or wrong current password (any cause except obsoletPassword)
            // clears vUser, so the history check is skipped instead of failing the dialog.
            IUser.EInvalidAuthCause vCause = vCurrentPwd == null ? IUser.EInvalidAuthCause.invalidPassword : vUser.checkPassword(vCurrentPwd, "doNotCountAsAttempt", true);
            if(vCause != null &&  vCause != IUser.EInvalidAuthCause.obsoletPassword) vUser = null;
          }
        } else {
          if(vUser == null) {
            return stopAccountNotFound(pDialog);
          }
        }
        if(vUser != null) {
          // Digests are compared through the user's PasswordHasher, using the account and the
          // creation date, so a reused password is found without any stored plain value.
          PasswordHasher vPasswordHasher = vUser.getAdapted(PasswordHasher.class);
          long vCreatoinDt = (Long) vUser.getExtendedProperty(UserAbstract.PROP_userCreationDt);
          byte[] vCurrentPwd = (byte[]) vUser.getExtendedProperty(UserAbstract.PROP_digestPwd);
          if(vCurrentPwd != null && vPasswordHasher.compareDigestPassword(vPwd, vUser.getAccount(), vCreatoinDt, vCurrentPwd)) {
            if(vMsgs == null) vMsgs = new ArrayList<String>();
            vMsgs.add(fMsgHisto.getString(pDialog, pDialog.getService(), null));
          } else {
            @SuppressWarnings("unchecked") List<UserAbstract.IPwdHisto> vHistos = (List<UserAbstract.IPwdHisto>) vUser.getExtendedProperty(UserAbstract.PROP_pwdHisto);
            if(vHistos != null) {
              int i = 0;
              // The current digest already counts as one entry, so only numberEntries - 1 history
              // items are read. With numberEntries 3, the current digest and the first two history
              // items are compared. The first match adds one message and ends the loop.
              for(; i < fNumberHistoryEntries - 1 && i < vHistos.size(); i++) {
                UserAbstract.IPwdHisto vHisto = vHistos.get(i);
                if(vPasswordHasher.compareDigestPassword(vPwd, vUser.getAccount(), vCreatoinDt, vHisto.getDigestPwd())) {
                  if(vMsgs == null) vMsgs = new ArrayList<String>();
                  vMsgs.add(fMsgHisto.getString(pDialog, pDialog.getService(), null));
                  break;
                }
              }
            }
          }
        }
      }
      if(vMsgs == null) return true;
      // An earlier step may already have stored a "msgs" list; this step appends to it, so
      // messages from several field steps are reported together.
      @SuppressWarnings("unchecked") List<String> vCurrentMsgs = (List<String>) pDialog.getSecondaryResult("msgs");
      if(vCurrentMsgs == null)
        pDialog.addSecondaryResult("msgs", vMsgs);
      else
        vCurrentMsgs.addAll(vMsgs);
      return stopInvalidDatas(pDialog);
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(final SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, final IDataResolver pDataResolver, Attributes pAttributes) {
    fRequired = !Options.isFalse(pAttributes.getValue("required")); // Si non spécifié, le champ password
                                                                    // pwd est obligatoire
    new FragmentSaxHandlerBase() {

      // Handles the step's child elements, and each element it recognises parses its message data
      // from the same attributes; returning false leaves any other element unhandled.
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if(pLocalName == "checkLength") {
          fMinLength = ObjectConverter.getInt(pAtts.getValue("minLength"));
          fMaxLength = ObjectConverter.getInt(pAtts.getValue("maxLength"));
          fMsgLength = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
        } else if(pLocalName == "checkPattern") {
          // Each checkPattern element adds one rule, and the list order sets the order of the
          // pattern messages.
          if(fCheckPatterns == null) fCheckPatterns = new ArrayList<CheckPasswordFieldStep.CheckPattern>();
          CheckPattern vCheckPattern = new CheckPattern();
          vCheckPattern.fPattern = ObjectConverter.getPattern(pAtts.getValue("regexp"));
          vCheckPattern.fMsg = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
          fCheckPatterns.add(vCheckPattern);
        } else if(pLocalName == "checkPwdHisto") {
          fNumberHistoryEntries = ObjectConverter.getInt(pAtts.getValue("numberEntries"));
          fMsgHisto = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
        } else {
          return false;
        }
        return true;
      }
    } .setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }


  // To check
  public static void main(String[] args) {
    Pattern vPattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])).*|" //
        + "((?=.*\\d)(?=.*[a-z])(?=.*\\p{Punct})).*|" //
        + "((?=.*\\d)(?=.*[A-Z])(?=.*\\p{Punct})).*|" //
        + "((?=.*[a-z])(?=.*[A-Z])(?=.*\\p{Punct})).*");
    System.out.println(vPattern.matcher("333aaaPPP@@@").matches());
    System.out.println(vPattern.matcher("333aaaPPP").matches());
    System.out.println(vPattern.matcher("333aaa@@@").matches());
    System.out.println(vPattern.matcher("333PPP@@@").matches());
    System.out.println(vPattern.matcher("aaaPPP@@@").matches());
    System.out.println(vPattern.matcher("SGZTZGGEE").matches());
    System.out.println(vPattern.pattern());
  }
}
