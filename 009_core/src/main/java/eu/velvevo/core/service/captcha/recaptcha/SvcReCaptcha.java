/*
 * Checks a reCAPTCHA answer by POSTing a form-encoded secret, the client's response and, when
 * given, its remote IP to a verification endpoint, then reading the success flag of the JSON
 * reply. The secret and the endpoint are set through the synchronized setters, as
 * SvcReCaptchaLoader does, and the service exposes no dialog.
 */
package eu.velvevo.core.service.captcha.recaptcha;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.captcha.ISvcCaptcha;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SvcReCaptcha extends SvcBase implements ISvcCaptcha {
  
  protected String fSecretKey;
  
  protected String fGooleVerifyURL = "https://www.google.com/recaptcha/api/siteverify";

  public synchronized void setVerifyUrl(String pUrl) { fGooleVerifyURL = pUrl; }
  
  public synchronized void setSecretKey(String pSecretKey) { fSecretKey = pSecretKey; }
  public synchronized String getSecretKey() { return fSecretKey; }
  
  @Override
  public ISvcDialog newDialog() {
    return null;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public boolean checkValidity(Map<String, Object> pParams){
    HttpURLConnection vCon = null;
    try {
      final URL vUrl = new URL(fGooleVerifyURL);
      vCon = (HttpURLConnection) vUrl.openConnection();
      vCon.setRequestMethod("POST");
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      vCon.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
      vCon.setDoOutput(true);
      final HParamsQueryString vParams = new HParamsQueryString();
      vParams.hAddParam("secret", fSecretKey);
      // A missing response entry is not omitted but sent as the text null, through String.valueOf.
      vParams.hAddParam("response", String.valueOf(pParams.get("response")));
      if(pParams.get("remoteip") !=null){
        vParams.hAddParam("remoteip", String.valueOf(pParams.get("remoteip")));
      }
      vCon.getOutputStream().write(vParams.toString().getBytes(StandardCharsets.UTF_8));
      // Any status other than 200 yields false without reading the body.
      if(vCon.getResponseCode() == 200){
        Map<String, Object> vResult = (Map<String, Object>) new JsonParser().parseValue(StreamUtils.buildString(new InputStreamReader(vCon.getInputStream(), StandardCharsets.UTF_8), vCon.getContentLength()));
        // Boolean.parseBoolean accepts the value whether the parser produced a Boolean or a
        // string; an absent success key gives the text null and thus false.
        if(Boolean.parseBoolean(String.valueOf(vResult.get("success")))) {
          return true;
        }
        else if(vResult.containsKey("error-codes")) {
          // On rejection the error codes are written back into pParams under rejectReason, so
          // callers must pass a mutable map to learn why the check failed.
          pParams.put("rejectReason", vResult.get("error-codes"));
       }
      }
    } catch (Exception e) {
      // Network and parse errors are rethrown unchecked through TunneledException instead of
      // turning into false.
      throw TunneledException.wrap(e);
    }
    finally {
      // The connection is released on every path, including after an exception.
      if(vCon != null) vCon.disconnect();
    }
    return false;
  }

}
