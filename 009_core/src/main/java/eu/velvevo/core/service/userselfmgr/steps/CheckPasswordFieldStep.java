/*
 * Validates the password submitted in the dialog parameters against configured rules, and stops
 * the dialog with invalid data when any rule fails. initFromXml reads the step's required flag,
 * then its child elements, which set the length bounds, the list of regular expressions and the
 * password-history depth, each with its own message. execUserSelfMgrStep runs every enabled check
 * and collects one message per failed rule. It then appends them all to the dialog's "msgs"
 * secondary result, so every reason is reported together rather than only the first.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.user.UserAbstract.IPwdHisto;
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

/**
 * Etape permettant de vérifier un mot de passe saisi.
 */
public class CheckPasswordFieldStep extends USMStepBase {

  public static final TracePoint sTrace = TraceMgr.register(CheckPasswordFieldStep.class.getName(), null, true);

  /**
   * Set in initFromXml; it decides only what happens when the password is missing or empty.
   */
  protected boolean fRequired;

  /**
   * Bounds on the password length, where 0 turns a bound off: min 0 and max 12 mean at most 12
   * characters with no minimum. fMsgLength is the single message used for either bound.
   */
  protected int fMinLength;
  protected int fMaxLength;
  protected IServiceData fMsgLength;
  /**
   * Null until the first checkPattern element is read; every pattern must match the whole
   * password, or its message is added.
   */
  protected List<CheckPattern> fCheckPatterns;
  /**
   * Number of the most recent history digests compared; 0 disables the history check.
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
      // la password saisie
      String vPwd = (String) pDialog.getParamProps().get(IUser.PROP_password);
      // A missing or empty password fails only when required; otherwise the step passes without
      // running any other check.
      if (vPwd == null || vPwd.length() == 0) {
        if (fRequired) {
          return stopInvalidDatas(pDialog);
        }
        return true;
      }
      // Stays null while every check passes, which is how the end of the method tells success from
      // failure.
      ArrayList<String> vMsgs = null;
      // on vérifie que la longueur du mot de passe est dans les valeurs données
      if ((fMinLength > 0 && vPwd.length() < fMinLength) || (fMaxLength > 0 && vPwd.length() > fMaxLength)) {
        if (vMsgs == null) vMsgs = new ArrayList<>();
        vMsgs.add(fMsgLength.getString(pDialog, pDialog.getService(), null));
      }
      // Check avec les pattern (type de caractères)

      if (fCheckPatterns != null) {
        // Patterns are not short-circuited: a password failing two patterns collects both
        // messages.
        for (CheckPattern vCheckPattern : fCheckPatterns) {
          if (!vCheckPattern.fPattern.matcher(vPwd).matches()) {
            if (vMsgs == null) vMsgs = new ArrayList<>();
            vMsgs.add(vCheckPattern.fMsg.getString(pDialog, pDialog.getService(), null));
          }
        }
      }
      // le check de l'historique des mdp
      if (fNumberHistoryEntries > 0 && !pDialog.getCdAction().equals("Create")) {
        // The history check never runs for the Create action. For CheckFields the user must prove
        // the current password; for every other action a processed user is mandatory.
        IUser vUser = pDialog.getProcessedUser();
        // In CheckFields the history is consulted only if checkPassword accepts the submitted
        // currentPwd, and an obsolete password counts as accepted. Any other outcome, including a
        // missing currentPwd, nulls the user and silently skips the history check rather than
        // failing.
        if (pDialog.getCdAction().equals("CheckFields")) {
          // on vérifie que l'utilisateur a bien saisi son mot de passe courant
          if (vUser != null) {
            String vCurrentPwd = (String) pDialog.getParamProps().get("currentPwd");
            // vérification du mot de passe.
            EInvalidAuthCause vCause = (vCurrentPwd != null) ? vUser.checkPassword(vCurrentPwd, new Object[] { "doNotCountAsAttempt", true })
                : EInvalidAuthCause.invalidPassword;
            // On ignore que le mot de passe soit obsolete
            if (vCause != null && vCause != EInvalidAuthCause.obsoletPassword) vUser = null;
          }
        } else {
          // Outside CheckFields a missing processed user stops the dialog as account not found,
          // and any messages collected so far are discarded.
          if (vUser == null) return stopAccountNotFound(pDialog);
        }
        if (vUser != null) {
          // récupération du hasher pour verifier les mots de passes
          PasswordHasher vPasswordHasher = (PasswordHasher) vUser.getAdapted(PasswordHasher.class);
          // date de création de l'utilisateur
          long vCreatoinDt = (long) vUser.getExtendedProperty(UserAbstract.PROP_userCreationDt);
          // The new password is first compared with the current digest, passing the hasher the
          // account and the creation date. Reusing the current password yields the history message
          // without scanning the list.
          byte[] vCurrentPwd = (byte[]) vUser.getExtendedProperty(UserAbstract.PROP_digestPwd);
          if (vCurrentPwd != null && vPasswordHasher.compareDigestPassword(vPwd, vUser.getAccount(),vCreatoinDt, vCurrentPwd)) {
            if (vMsgs == null) vMsgs = new ArrayList<>();
            vMsgs.add(fMsgHisto.getString(pDialog, pDialog.getService(), null));
          } else {
            // Rappel check de PROP_pwdHisto : 0 : le plus ancien, size()-1 le plus récent
            List<IPwdHisto> vHistos = (List<IPwdHisto>) vUser.getExtendedProperty(UserAbstract.PROP_pwdHisto);
            if (vHistos != null) {
              // on ne vérifie que les fNumberHistoryEntries entrées les plus récentes
              int vCheckUntil = Math.max(0, vHistos.size() - fNumberHistoryEntries);
              // Scans from the most recent entry downwards and stops at the first match, so at
              // most one history message is added. Example: 5 entries with fNumberHistoryEntries 3
              // give vCheckUntil 2, so indices 4, 3 and 2 are checked; with 2 entries the bound
              // clamps to 0 and both are checked.
              for (int i = vHistos.size() - 1; i >= vCheckUntil; i--) {
                IPwdHisto vHisto = vHistos.get(i);
                if (vPasswordHasher.compareDigestPassword( vPwd, vUser.getAccount(), vCreatoinDt, vHisto.getDigestPwd())) {
                  if (vMsgs == null) vMsgs = new ArrayList<>();
                  vMsgs.add(fMsgHisto.getString(pDialog, pDialog.getService(), null));
                  break;
                }
              }
            }
          }
        }
      }
      // No failure was collected, so the dialog continues.
      if (vMsgs == null) return true;
      // On a eu un problème dans le check
      List<String> vCurrentMsgs = (List<String>) pDialog.getSecondaryResult("msgs");
      // Messages from earlier steps in the same dialog are kept: this step's messages are appended
      // to that list, or become the result when no list exists yet.
      if (vCurrentMsgs == null) {
        pDialog.addSecondaryResult("msgs", vMsgs);
      } else
        vCurrentMsgs.addAll(vMsgs);
      return stopInvalidDatas(pDialog);
    } catch (Exception e) {
      // Checked exceptions from the hasher or the user properties are rethrown unchecked through
      // TunneledException.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, final IDataResolver pDataResolver, Attributes pAttributes) {
    // The password is required unless Options.isFalse accepts the attribute value.
    fRequired = !Options.isFalse(pAttributes.getValue("required"));
    new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        // A later checkLength element replaces the earlier bounds and message, whereas each
        // checkPattern element adds to the list.
        if (pLocalName == "checkLength") {
          fMinLength = ObjectConverter.getInt(pAtts.getValue("minLength"));
          fMaxLength = ObjectConverter.getInt(pAtts.getValue("maxLength"));
          fMsgLength = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
        } else if (pLocalName == "checkPattern") {
          if (fCheckPatterns == null) {
            fCheckPatterns = new ArrayList<>();
          }
          CheckPattern vCheckPattern = new CheckPattern();
          vCheckPattern.fPattern = ObjectConverter.getPattern(pAtts.getValue("regexp"));
          vCheckPattern.fMsg = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
          fCheckPatterns.add(vCheckPattern);
        } else if (pLocalName == "checkPwdHisto") {
          fNumberHistoryEntries = ObjectConverter.getInt(pAtts.getValue("numberEntries"));
          fMsgHisto = HSDonneeMgr.parseData(this, pDataResolver, pAtts, pSvc);
        } else return false;
        return true;
      }
    }.setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
  
  
  public static void main(String[] args) {
    String regex = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])).*|" // numbers, upper and lower
        + "((?=.*\\d)(?=.*[a-z])(?=.*\\p{Punct})).*|"   // numbers, lower and special char
        + "((?=.*\\d)(?=.*[A-Z])(?=.*\\p{Punct})).*|"   // numbers, upper and special char
        + "((?=.*[a-z])(?=.*[A-Z])(?=.*\\p{Punct})).*"; // lower, upper and special char
    
    Pattern vPattern = Pattern.compile(regex);
    System.out.println(vPattern.matcher("333aaaPPP@@@").matches());
    System.out.println(vPattern.matcher("333aaaPPP").matches());
    System.out.println(vPattern.matcher("333aaa@@@").matches());
    System.out.println(vPattern.matcher("333PPP@@@").matches());
    System.out.println(vPattern.matcher("aaaPPP@@@").matches());
    System.out.println(vPattern.matcher("SGZTZGGEE").matches());
    System.out.println(vPattern.pattern());
  }

}
