/*
 * Builds random passwords from configured groups of character types and stores the result in the
 * dialog. Groups come from child "chars" elements in the XML configuration or from addChars, and
 * each group adds its count to fTotalLength, which sizes the output array. buildPassword lets each
 * group fill its share of that array in list order. In random order, positions are scattered
 * across the whole array; otherwise each group writes a contiguous run after the previous one.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GeneratePasswordStep extends USMStepBase {

  /**
   * Each value's name is matched by CharType.valueOf against the "type" attribute, so renaming a
   * constant breaks existing configurations.
   */
  public static enum CharType { minuscule, majuscule, digit, punctuation }  
  protected static final char[] PUNCTUATION = {'!', '#', '$', '%', '&', '(', ')', '*', '+', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', ']', '_', '{', '}'};
  
  protected boolean fRandomOrder;
  protected List<RandomChars> fChars = new ArrayList<>();
  protected int fTotalLength;

  protected SecureRandom fRandom = new SecureRandom();

  public GeneratePasswordStep() {
  }

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    String vResult = buildPassword();
    pDialog.setVar(IUser.PROP_password, vResult);
    if(pDialog.getCdAction().equals("UpdateUser") || pDialog.getCdAction().equals("Create")) {
      pDialog.getUserProps().put(IUser.PROP_password, vResult);
    } else if(pDialog.getCdAction().equals("CheckFields")) {
      pDialog.addSecondaryResult(IUser.PROP_password, vResult);
    }
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    // Random order stays on unless the "randomOrder" attribute reads as false.
    fRandomOrder = !Options.isFalse(pAttributes.getValue("randomOrder"));
    new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if(pLocalName == "chars") {
          // An unknown type name makes valueOf throw IllegalArgumentException; 5 is passed as the
          // fallback count.
          addChars(CharType.valueOf(pAtts.getValue("type")), ObjectConverter.getInt(pAtts.getValue("count"), 5));
          return true;
        }
        return false;
      }
    }.setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }

  /**
   * Keeps fTotalLength equal to the sum of all group counts, which buildPassword relies on to size
   * the array.
   */
  public void addChars(CharType pType, int pCount) {
    fChars.add(new RandomChars(pType, pCount));
    fTotalLength += pCount;
  }

  public void setRandomOrder(boolean pRandomOrder) {
    fRandomOrder = pRandomOrder;
  }

  protected static class RandomChars {
    protected CharType fType;
    protected int fCount;

    protected RandomChars(CharType pType, int pCount) {
      fType = pType;
      fCount = pCount;
    }

    /**
     * Returns the start offset for the next group, which matters only in sequential order. In
     * random order, empty slots are those still holding char 0, as a new array does. Example:
     * length 12, pFrom 0, vInt 517 gives (0+517)%12 = 1; if slot 1 is taken, the loop probes 2, 3
     * and so on, wrapping to 0 at the end.
     */
    public int fillChars(char[] pChars, SecureRandom pRandom, int pFrom, boolean pRandomOrder) {
      for (int i = 0; i < fCount; i++) {
        int vInt = pRandom.nextInt(1000);
        int vPos = pFrom + i;
        if(pRandomOrder) {
          vPos = (vPos + vInt) % pChars.length;
          while(pChars[vPos] != 0) {
            vPos++;
            if(vPos == pChars.length) {
              vPos = 0;
            }
          }
        }
        switch (fType) {
        case minuscule:
          // Example: vInt 517 gives 517 % 26 = 23, so 'x'.
          pChars[vPos] = (char)('a' + vInt % 26);
          break;
        case majuscule:
          pChars[vPos] = (char)('A' + vInt % 26);
          break;
        case digit:
          pChars[vPos] = (char)('0' + vInt % 10);
          break;
        case punctuation:
          pChars[vPos] = PUNCTUATION[vInt % PUNCTUATION.length];
          break;
        }
      }
      return pFrom + fCount;
    }

  }

  public String buildPassword() {
    // With no configured groups, falls back to 12 characters in random order: 3 each of uppercase,
    // lowercase, digit and punctuation.
    if(fTotalLength == 0) {
      synchronized (this) {
        if(fTotalLength == 0) {
          fRandomOrder = true;
          fChars.add(new RandomChars(CharType.majuscule, 3));
          fChars.add(new RandomChars(CharType.minuscule, 3));
          fChars.add(new RandomChars(CharType.digit, 3));
          fChars.add(new RandomChars(CharType.punctuation, 3));
          fTotalLength = 12;
        }
      }
    }
    char[] vChars = new char[fTotalLength];
    int vFrom = 0;
    for (RandomChars vRandomChar : fChars) {
      vFrom = vRandomChar.fillChars(vChars, fRandom, vFrom, fRandomOrder);
    }
    return new String(vChars);
  }

  
}
