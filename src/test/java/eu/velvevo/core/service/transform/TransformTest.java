/*
 * Sends sources to the transform service as raw POST bodies with java.net.http, with the
 * transformation and the source name in the query, and keeps each answer as bytes in Answer. The
 * tests scale a generated PNG and build a one-second test video with the ffmpeg command to read
 * its media properties and cut a frame. They also colour a Java snippet and check the error
 * statuses for an unknown transformation and an unreadable source. The video test needs ffmpeg on
 * the PATH.
 */
package eu.velvevo.core.service.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.test.WebAppServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service "transform" (POST /s/u/transform?cdaction=Transform, the source as body): scaling with
 * ImageMagick, media info and frames with ffmpeg, code colouring with CodeMirror.
 */
class TransformTest {

  /**
   * Bytes rather than text because image answers are binary; text decodes them as UTF-8 for markup
   * and failure messages.
   */
  record Answer(int status, byte[] body) {
    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /**
   * pSrcName is put into the query unencoded, so callers pass plain names such as in.png or .mp4.
   */
  static Answer transform(String pTransform, String pSrcName, byte[] pSrc) throws Exception {
    String vUrl = WebAppServer.baseUrl() + "/s/u/transform?cdaction=Transform&srcName=" + pSrcName + "&transform="
        + URLEncoder.encode(pTransform, StandardCharsets.UTF_8);
    HttpResponse<byte[]> vResp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(vUrl))
        .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(pSrc)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    return new Answer(vResp.statusCode(), vResp.body());
  }

  static BufferedImage image(Answer pAnswer) throws Exception {
    assertEquals(200, pAnswer.status(), pAnswer.text());
    return ImageIO.read(new ByteArrayInputStream(pAnswer.body()));
  }

  @Test
  void scalesPngIntoBounds() throws Exception {
    ByteArrayOutputStream vPng = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", vPng);
    // Bounds of 50x50 on a 100x80 image: the width limits, at scale 0.5, giving 50x40 with the
    // ratio kept.
    BufferedImage vImg = image(transform("transform=imgScale&outType=PNG&sizeRules=Bounds(maxW'50' maxH'50')", "in.png", vPng.toByteArray()));
    assertEquals(50, vImg.getWidth());
    assertEquals(40, vImg.getHeight());
  }

  @Test
  void readsMediaInfoAndCutsAFrame(@TempDir Path pDir) throws Exception {
    Path vVideo = pDir.resolve("v.mp4");
    // lavfi sources give a 64x48 test pattern at 10 frames per second and a 440 Hz tone, both cut
    // to 1 s by -t.
    Process vFfmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-f", "lavfi", "-i",
        "sine=frequency=440", "-t", "1", "-pix_fmt", "yuv420p", vVideo.toString()).redirectErrorStream(true).start();
    // Closing standard input keeps ffmpeg from waiting on console input.
    vFfmpeg.getOutputStream().close();
    // Error output is merged into standard output, which becomes the message when ffmpeg exits
    // with a non-zero code.
    assertEquals(0, vFfmpeg.waitFor(), new String(vFfmpeg.getInputStream().readAllBytes()));
    byte[] vSrc = Files.readAllBytes(vVideo);

    // PROPS answers XML with a video element carrying width and height and an audio element whose
    // duration is 1.0.
    Answer vInfo = transform("transform=ffmpeg&outType=PROPS", ".mp4", vSrc);
    assertEquals(200, vInfo.status(), vInfo.text());
    assertTrue(vInfo.text().contains("<video") && vInfo.text().contains("width=\"64\"") && vInfo.text().contains("height=\"48\""), vInfo.text());
    assertTrue(vInfo.text().contains("<audio") && vInfo.text().contains("duration=\"1.0\""), vInfo.text());

    // The frame taken at 0.5 s must keep the 64x48 size of the generated video.
    BufferedImage vFrame = image(transform("transform=ffmpeg2imgs&offsets=00:00:00.5&options=-y -ss $offset -i $src -frames:v 1 -f image2 $dst", ".mp4", vSrc));
    assertEquals(64, vFrame.getWidth());
    assertEquals(48, vFrame.getHeight());
  }

  @Test
  void coloursCode() throws Exception {
    // The <b> in the source comes back escaped as &lt;b&gt;; each source line becomes a line
    // element and each recognised token carries its style.
    Answer vAnswer = transform("transform=codeParser&srcMimeType=text/x-java", "A.java", "class A {\n  // <b>\n}".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, vAnswer.status(), vAnswer.text());
    assertEquals("<code><line><token style=\"keyword\">class</token> <token style=\"def\">A</token> {</line>\n"
        + "<line>  <token style=\"comment\">// &lt;b&gt;</token></line>\n<line>}</line></code>", vAnswer.text());
  }

  @Test
  void refusesUnknownTransformationsAndContents() throws Exception {
    // An unknown transformation (202) and a content the transformation cannot read (201) are answered with the error.
    assertEquals(202, transform("transform=none", "x", new byte[] {1}).status());
    // Valid parameters but a body that is not an image: status 201 with the reader's Unknown image
    // format message.
    Answer vNotImage = transform("transform=imgScale&outType=PNG&sizeRules=Sc(ratio'0.5')", "in.png", "not an image".getBytes(StandardCharsets.UTF_8));
    assertEquals(201, vNotImage.status(), vNotImage.text());
    assertTrue(vNotImage.text().contains("Unknown image format"), vNotImage.text());
  }
}
