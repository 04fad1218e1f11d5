package eu.velvevo.core.service.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.standin.ReCaptchaVerifyServer;
import eu.velvevo.test.WebAppServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The captcha service of the shipped universe against the reCAPTCHA verify stand-in: the secret and
 * the answer are sent in the form body, and the boolean "success" of the JSON answer is read.
 */
class ReCaptchaTest {

  @Test
  void answerAcceptedOnceByTheVerifyService() throws Exception {
    // Port 0 takes any free port; the verify server is built with the secret the service must
    // send.
    ReCaptchaVerifyServer vVerify = new ReCaptchaVerifyServer(0, "stand-in-secret");
    try {
      // The verify URL is read at start, hence the restart after setting it.
      System.setProperty("recaptcha.verifyUrl", vVerify.getVerifyUrl());
      WebAppServer.restart();
      ISvcCaptcha vCaptcha = (ISvcCaptcha) WebAppServer.universe("main").getService(ISvcCaptcha.SVCCODE_captcha);
      // The token is registered once. The first check succeeds and a second use fails.
      vVerify.addToken("answer-1");
      assertTrue(vCaptcha.checkValidity(new HashMap<>(Map.of("response", "answer-1", "remoteip", "127.0.0.1"))));
      // A mutable map, since checkValidity writes rejectReason into it.
      Map<String, Object> vAgain = new HashMap<>(Map.of("response", "answer-1"));
      assertFalse(vCaptcha.checkValidity(vAgain));
      assertEquals(List.of("invalid-input-response"), vAgain.get("rejectReason"));
    } finally {
      vVerify.stop();
    }
  }
}
