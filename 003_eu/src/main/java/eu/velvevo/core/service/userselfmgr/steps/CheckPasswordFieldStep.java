/*
 * Validates the password sent in a user self-management dialog against optional rules: presence,
 * length bounds, regular expressions, and reuse of the current or recent passwords.
 * execUserSelfMgrStep gathers one message per failed rule, appends them to the dialog's msgs
 * secondary result and stops with invalid data. When no rule fails, it lets processing continue.
 * initFromXml fills the rule fields from the checkLength, checkPattern and checkPwdHisto child
 * elements, so it has to run before any check. main only prints how a sample pattern treats a few
 * strings.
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

  public static TracePoint sTrace       = TraceMgr.register(CheckPasswordFieldStep.class.getName(), null, true);

  protected boolean        fRequired;
  /**
   * A bound of 0, the default when checkLength is absent, disables that side of the length check.
   */
  protected int            fMinLength;
  protected int            fMaxLength;
  protected IServiceData   fMsgLength;
  /**
   * Null until the first checkPattern element; each entry pairs a regexp with its failure message.
   */
  protected List<CheckPattern> fCheckPatterns;

  /**
   * How many entries at the end of the password history are compared; 0 disables the history check
   * entirely.
   */
  protected int            fNumberHistoryEntries;
  protected IServiceData   fMsgHisto;

  protected static class CheckPattern {
    protected Pattern fPattern;
    protected IServiceData  fMsg;
  }

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      String vPwd = (String) pDialog.getParamProps().get(IUser.PROP_password);
      // A missing or empty password fails only when required; otherwise it is accepted and no
      // other rule is checked.
      if (vPwd == null || vPwd.length() == 0) {
        if (fRequired) {
          return stopInvalidDatas(pDialog);
        }
        return true;
      }
      // Created lazily on the first failure, so null at the end means every rule passed.
      ArrayList<String> vMsgs = null;
      // Example: with minLength 8 and maxLength 0, abc1 fails because 4 < 8, while a 40-character
      // password passes because 0 means no upper bound. A single message is added whichever bound
      // fails.
      if ((fMinLength > 0 && vPwd.length() < fMinLength) || (fMaxLength > 0 && vPwd.length() > fMaxLength)) {
        if (vMsgs == null) {
          vMsgs = new ArrayList<String>();
        }
        vMsgs.add(fMsgLength.getString(pDialog, pDialog.getService(), null));
      }
      if (fCheckPatterns != null) {
        for (CheckPattern vCheckPattern : fCheckPatterns) {
          // The whole password must match; each failing pattern adds its own message, so several
          // messages can be collected.
          if (!vCheckPattern.fPattern.matcher(vPwd).matches()) {
            if (vMsgs == null) {
              vMsgs = new ArrayList<String>();
            }
            vMsgs.add(vCheckPattern.fMsg.getString(pDialog, pDialog.getService(), null));
          }
        }
      }
      // The history check is skipped when the action is Create.
      if (fNumberHistoryEntries > 0 && !pDialog.getCdAction().equals("Create")) {
        IUser vUser = pDialog.getProcessedUser();
        // For CheckFields, the history is checked only if the user proves the current password
        // through currentPwd; a missing or wrong one silently drops the check instead of failing.
        // Other actions require a processed user and stop with account-not-found otherwise.
        if (pDialog.getCdAction().equals("CheckFields")) {
          if (vUser != null) {
            //Contrôles additionnels si le user existe et qu'on veut créer un nouveau password
            String vCurrentPwd = (String) pDialog.getParamProps().get("currentPwd");
            //S'il a saisi un password... on vérifie qu'il est le bon
            IUser.EInvalidAuthCause vCause = vCurrentPwd != null ? vUser.checkPassword(vCurrentPwd, "doNotCountAsAttempt", true) : IUser.EInvalidAuthCause.invalidPassword;
            // An obsolete but correct current password still counts as proven, so a user renewing
            // an expired password still gets the history check.
            if (vCause != null && vCause != IUser.EInvalidAuthCause.obsoletPassword) {
              //On oublie le test si ça n'a pas marché 
              vUser = null;
            }
          }
        } else if (vUser == null) {
          return stopAccountNotFound(pDialog);
        }
        if (vUser != null) {
          PasswordHasher vPasswordHasher = vUser.getAdapted(PasswordHasher.class);
          // The account and creation date are passed to the hasher with the candidate for every
          // digest comparison below.
          long vCreatoinDt = (Long)vUser.getExtendedProperty(UserAbstract.PROP_userCreationDt);
          //---- On vérifie d'abord que ce n'est pas le password actuel
          byte[] vCurrentPwd = (byte[]) vUser.getExtendedProperty(UserAbstract.PROP_digestPwd);
          // Reusing the current password fails with the history message.
          if (vCurrentPwd != null && vPasswordHasher.compareDigestPassword(vPwd, vUser.getAccount(), vCreatoinDt, vCurrentPwd)) {
            if (vMsgs == null) {
              vMsgs = new ArrayList<String>();
            }
            vMsgs.add(fMsgHisto.getString(pDialog, pDialog.getService(), null));
          } else {
            //---- Si ce n'est pas le password actuel, on regarde si ce n'est pas parmis la liste des précédents
            List<UserAbstract.IPwdHisto> vHistos = (List<UserAbstract.IPwdHisto>) vUser.getExtendedProperty(UserAbstract.PROP_pwdHisto);
            if (vHistos != null) {
              // Only the last fNumberHistoryEntries entries are compared, walking backwards.
              // Example: 10 entries and numberEntries 3 give vCheckUntil 7, so indexes 9, 8 and 7
              // are tested. With 2 entries, max keeps the lower bound at 0.
              int vCheckUntil = Math.max(0, vHistos.size() - fNumberHistoryEntries);
              for (int i = vHistos.size() - 1; i >= vCheckUntil; i--) {
                UserAbstract.IPwdHisto vHisto = vHistos.get(i);
                if (vPasswordHasher.compareDigestPassword(vPwd, vUser.getAccount(), vCreatoinDt, vHisto.getDigestPwd())) {
                  if (vMsgs == null) {
                    vMsgs = new ArrayList<String>();
                  }
                  vMsgs.add(fMsgHisto.getString(pDialog, pDialog.getService(), null));
                  // One match is enough, so the message is added once.
                  break;
                }
              }
            }
          }
        }
      }
      if (vMsgs == null) {
        return true;
      }
      // Merged with messages left by earlier steps under the same key, so a single list holds all
      // of them.
      List<String> vCurrentMsgs = (List<String>) pDialog.getSecondaryResult("msgs");
      if (vCurrentMsgs == null) {
        pDialog.addSecondaryResult("msgs", vMsgs);
      } else {
        vCurrentMsgs.addAll(vMsgs);
      }
      return stopInvalidDatas(pDialog);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, final IFragmentSaxHandler pParentHandler, final IDataResolver pDataResolver, Attributes pAttributes) {
    // required is on unless the attribute is explicitly false, so an absent attribute makes the
    // password mandatory.
    fRequired = !Options.isFalse(pAttributes.getValue("required"));
    new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        // Known rule elements return true; any other element returns false.
        if (pLocalName == "checkLength") {
          fMinLength = ObjectConverter.getInt(pAtts.getValue("minLength"));
          fMaxLength = ObjectConverter.getInt(pAtts.getValue("maxLength"));
          fMsgLength = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
        } else if (pLocalName == "checkPattern") {
          if (fCheckPatterns == null) {
            fCheckPatterns = new ArrayList<CheckPattern>();
          }
          CheckPattern vCheckPattern = new CheckPattern();
          vCheckPattern.fPattern = ObjectConverter.getPattern(pAtts.getValue("regexp"));
          vCheckPattern.fMsg = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
          fCheckPatterns.add(vCheckPattern);
        } else if (pLocalName == "checkPwdHisto") {
          fNumberHistoryEntries = ObjectConverter.getInt(pAtts.getValue("numberEntries"));
          fMsgHisto = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
        } else {
          return false;
        }
        return true;
      }
    }.setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
  
  public static void main(String[] args) {
    // Accepts strings that contain at least three of four classes: digit, lowercase, uppercase,
    // punctuation. Of the samples below, only SGZTZGGEE, which has uppercase letters alone, prints
    // false.
    Pattern vPattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])).*|((?=.*\\d)(?=.*[a-z])(?=.*\\p{Punct})).*|((?=.*\\d)(?=.*[A-Z])(?=.*\\p{Punct})).*|((?=.*[a-z])(?=.*[A-Z])(?=.*\\p{Punct})).*");
    System.out.println(vPattern.matcher("333aaaPPP@@@").matches());
    System.out.println(vPattern.matcher("333aaaPPP").matches());
    System.out.println(vPattern.matcher("333aaa@@@").matches());
    System.out.println(vPattern.matcher("333PPP@@@").matches());
    System.out.println(vPattern.matcher("aaaPPP@@@").matches());
    System.out.println(vPattern.matcher("SGZTZGGEE").matches());
    
    System.out.println(vPattern.pattern());
    
  }
}
