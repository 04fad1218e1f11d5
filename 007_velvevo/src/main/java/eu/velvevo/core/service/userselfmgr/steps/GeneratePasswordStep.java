/*
 * Generates a random password from configured groups of character types and stores it in the
 * dialog. Each RandomChars group writes its count of characters into one shared array, and the
 * groups run in list order. Without random order they fill consecutive slots. With random order
 * each character jumps to a random slot and then takes the next free one. If no group was
 * configured, the first build installs a default of twelve characters in random order.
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
import java.util.Random;

import org.xml.sax.Attributes;

public class GeneratePasswordStep extends USMStepBase {

  /**
   * The constant names must match the "type" attribute of a chars element exactly, because
   * initFromXml resolves it with valueOf.
   */
  public static enum CharType {
    minuscule, majuscule, digit, punctuation
  }

  protected static final char[] PUNCTUATION = new char[] {'!', '#', '$', '%', '&', '(', ')', '*', '+', '-', '.', '/', ':', ';', '<', '=', '>', '?', '@', '[', ']', '_', '{', '}'};

  /**
   * One group of characters of a single type. fillChars places fCount characters, starting at
   * pFrom unless random order is on.
   */
  protected static class RandomChars {
    protected CharType fType;
    protected int fCount;

    protected RandomChars(CharType pType, int pCount) {
      fType = pType;
      fCount = pCount;
    }

    /**
     * Returns pFrom + fCount, so chaining the returns gives each group the next block. For
     * example, groups of 3 and 4 start at 0 and then 3. The array must be zero-filled and exactly
     * as long as the sum of all counts, so that the free-slot search always finds a slot.
     */
    public int fillChars(char[] pChars, Random pRandom, int pFrom, boolean pRandomOrder) {
      for (int i = 0; i < fCount; i++) {
        // One random value picks both the slot and the character. For example, with a length of 12
        // and a value of 29, the start slot is 29 % 12 = 5 and a minuscule becomes 'a' + 29 % 26 =
        // 'd'.
        int vInt = Math.abs(pRandom.nextInt());
        int vPos = pFrom + i;
        if (pRandomOrder) {
          // random start position, then the next free slot
          vPos = (vPos + vInt) % pChars.length;
          // A slot is free while it still holds char 0. Generated characters are never 0, so a
          // filled slot is never reused.
          while (pChars[vPos] != 0) {
            vPos++;
            if (vPos == pChars.length)
              vPos = 0;
          }
        }
        switch (fType) {
          case minuscule:
            pChars[vPos] = (char) ('a' + (vInt % 26));
            break;
          case majuscule:
            pChars[vPos] = (char) ('A' + (vInt % 26));
            break;
          case digit:
            pChars[vPos] = (char) ('0' + (vInt % 10));
            break;
          case punctuation:
            pChars[vPos] = PUNCTUATION[vInt % PUNCTUATION.length];
            break;
        }
      }
      return pFrom + fCount;
    }
  }

  /**
   * The groups in fill order. fTotalLength is kept equal to the sum of their counts by addChars
   * and by the default setup.
   */
  protected List<RandomChars> fChars = new ArrayList<>();
  protected int fTotalLength;
  protected boolean fRandomOrder;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    String vResult = buildPassword();
    pDialog.setVar(IUser.PROP_password, vResult);
    if (pDialog.getCdAction().equals("UpdateUser") || pDialog.getCdAction().equals("Create")) {
      pDialog.getUserProps().put(IUser.PROP_password, vResult);
    } else if (pDialog.getCdAction().equals("CheckFields")) {
      pDialog.addSecondaryResult(IUser.PROP_password, vResult);
    }
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    // Random order is on unless the randomOrder attribute reads as false.
    fRandomOrder = !Options.isFalse(pAttributes.getValue("randomOrder"));
    new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
        if (pLocalName == "chars") {
          // Each chars child adds one group. A missing count falls back to 5.
          addChars(CharType.valueOf(pAtts.getValue("type")), ObjectConverter.getInt(pAtts.getValue("count"), 5));
          return true;
        }
        return false;
      }
    }.setContext(pParentHandler.getContext()).initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }

  public void addChars(CharType pType, int pCount) {
    fChars.add(new RandomChars(pType, pCount));
    fTotalLength += pCount;
  }

  public void setRandomOrder(boolean pRandomOrder) {
    fRandomOrder = pRandomOrder;
  }

  public String buildPassword() {
    // Double-checked under this step's lock, so concurrent first builds add the default groups
    // only once.
    if (fTotalLength == 0) {
      synchronized (this) {
        if (fTotalLength == 0) {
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
    Random vRandom = new SecureRandom();
    int vFrom = 0;
    for (RandomChars vRandomChar : fChars) {
      vFrom = vRandomChar.fillChars(vChars, vRandom, vFrom, fRandomOrder);
    }
    String vResult = new String(vChars);
    return vResult;
  }

}
