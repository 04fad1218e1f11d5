/*
 * Builds an AuthMethodIntern from an XML fragment through SAX callbacks. The root element creates
 * the method from its code and optional salt rules, and the child elements then set the attempt
 * policy, the password lapsing delay and the history size on that same instance. Child elements
 * rely on the root having been read first, since they use fAuthMethod.
 */
package eu.velvevo.userodb.authmethod.intern;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;

public class AuthMethodInternLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod>{

  protected AuthMethodIntern fAuthMethod = null;

  @Override
  public AuthMethodIntern getLoadedObject(){
    return fAuthMethod;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
    boolean vResult = true;
    if(isRootElt()){
      fAuthMethod = new AuthMethodIntern(pAttributes.getValue("code"));
      String vEncrypt = pAttributes.getValue("encryptPasswordSalt");
      if(vEncrypt != null) fAuthMethod.setEncryptPasswordSalt(vEncrypt);

    }else{
      if(pLocalName == "authPolicy"){
        fAuthMethod.setMaxAttempts(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("maxAttempts"))));
        // offFor is read in minutes, so offFor="15" gives 900000 ms.
        fAuthMethod.setDisablingDelay(TimeUnit.MINUTES.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("offFor")))));
      }else if(pLocalName == "pwdLapsing"){
        // Both attributes add up, so 1 day and 30 minutes give 86400000 + 1800000 = 88200000 ms.
        fAuthMethod.setPwdLapsingDelay(TimeUnit.DAYS.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("delayInDays")))) + TimeUnit.MINUTES.toMillis(ObjectConverter.getLong(replaceSystemProps(pAttributes.getValue("delayInMinutes")))));
      } else if(pLocalName == "pwdHistoStore"){
        fAuthMethod.setMaxPwdHistoEntries(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("maxEntries"))));
      }else{
        // Any other element is reported as not handled by this loader.
        vResult = false;
      }
    }
    return vResult;
  }

}
