/*
 * Creates a user through adminUser and checks that its avatar starts as a default 75 pixels wide.
 * It then uploads a two-colour PNG as that user, saves it as the avatar and reads it back as
 * admin. image performs an authenticated GET with HttpURLConnection, requires a 200 JPEG answer
 * and decodes it. The upload and the save are separate calls, each answered 204.
 */
package eu.velvevo.core.service.avatar;

import static eu.velvevo.test.WebAppServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.test.WebAppServer;
import eu.velvevo.test.WebAppServer.Resp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The avatar service of the shipped universe through the frame "account" (/acc): an image sent by a
 * user becomes its 75x75 avatar (ImageMagick's convert), shown to the others.
 */
class AvatarTest {

  static Map<String, String> basic(String pAccount, String pPassword) {
    return Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString((pAccount + ":" + pPassword).getBytes(StandardCharsets.UTF_8)));
  }

  /** GET of an image: its status and decoded image. */
  static BufferedImage image(String pPath, Map<String, String> pHeaders) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(WebAppServer.baseUrl() + pPath).openConnection();
    pHeaders.forEach(vCon::setRequestProperty);
    // getResponseCode sends the request, so the headers must already be set.
    assertEquals(200, vCon.getResponseCode());
    assertEquals("image/jpeg", vCon.getContentType());
    try (InputStream vIn = vCon.getInputStream()) {
      return ImageIO.read(vIn);
    }
  }

  @Test
  void uploadedImageBecomesThe75x75AvatarOfItsUser() throws Exception {
    // nanoTime makes the account unique for each run, since created users stay in the store.
    String vUser = "avatar" + System.nanoTime();
    Resp vCreated = call("POST", "/a/u/adminUser", Map.of("Authorization", "Basic YWRtaW46YWRtaW4=", "Content-Type", "application/x-www-form-urlencoded"),
        "cdaction=CreateUser&param=" + vUser + "&userProps=" + URLEncoder.encode("password'pw1'", StandardCharsets.UTF_8));
    assertEquals(200, vCreated.status(), vCreated.body());
    // No avatar yet: the default image.
    assertEquals(75, image("/acc/u/avatar?cdaction=GetAvatar&param=" + vUser, basic("admin", "admin")).getWidth());

    // 300x150 pixels: the left half red, the right half blue.
    BufferedImage vPhoto = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 300; x++)
      for (int y = 0; y < 150; y++) vPhoto.setRGB(x, y, x < 150 ? 0xff0000 : 0x0000ff);
    ByteArrayOutputStream vPng = new ByteArrayOutputStream();
    ImageIO.write(vPhoto, "png", vPng);
    HttpURLConnection vPut = (HttpURLConnection) new URL(WebAppServer.baseUrl() + "/acc/u/avatar?cdaction=PutMyImage").openConnection();
    basic(vUser, "pw1").forEach(vPut::setRequestProperty);
    vPut.setRequestProperty("Content-Type", "image/png");
    vPut.setRequestMethod("POST");
    // setDoOutput lets the PNG bytes go out as the POST body.
    vPut.setDoOutput(true);
    // The image is sent raw as the body with its own content type, not as a form.
    new ByteArrayInputStream(vPng.toByteArray()).transferTo(vPut.getOutputStream());
    assertEquals(204, vPut.getResponseCode());
    assertEquals(204, call("POST", "/acc/u/avatar?cdaction=SaveMyAvatar", basic(vUser, "pw1"), "").status());

    BufferedImage vAvatar = image("/acc/u/avatar?cdaction=GetAvatar&param=" + vUser, basic("admin", "admin"));
    // Scaled to height 75, the 300x150 image is 150x75, and the middle 75 columns start at 37 or
    // 38, so avatar x 5 falls in the red half and x 70 in the blue; the thresholds leave room for
    // JPEG blurring.
    assertEquals(List.of(75, 75), List.of(vAvatar.getWidth(), vAvatar.getHeight()));
    // Centered crop of the 150x75 resize: red on the left, blue on the right.
    assertEquals(List.of(true, true), List.of((vAvatar.getRGB(5, 37) & 0xff0000) > 0xc00000, (vAvatar.getRGB(70, 37) & 0xff) > 0xc0));
  }
}
