/*
 * Colours source code by reading the source fully into a String, then letting the shared parser
 * push its tokens into a MarkupHandler that writes XML or HTML into one StringBuilder. That buffer
 * is copied to the result only after parsing ends, so a parse that fails writes nothing to the
 * result. The handler's start must run before parseCode and its end after it, because they open
 * and close the wrapper that every token and line break goes into.
 */
package eu.velvevo.transform.codeparser;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.codeparser.jre.NativeCodeParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Colours a source code: its tokens, found by the CodeMirror 5 mode of its mime type, are written
 * with their styles.
 * <p>
 * Parameters: srcMimeType (mime type of the code, e.g. text/x-java), outputFormat (xml, default:
 * &lt;code&gt;&lt;line&gt;text&lt;token style="keyword"&gt;class&lt;/token&gt;...&lt;/line&gt;...&lt;/code&gt;; html:
 * &lt;pre class="cm-s-default"&gt; with &lt;span class="cm-keyword"&gt; per styled token, the stylesheets
 * of CodeMirror apply), jsonOptions (options of the mode, a JSON object), customMode (URI of a script
 * defining a mode), maxLines (lines parsed at most). The source is a String, a stream or a file (UTF-8);
 * the result an Appendable, a stream or a file (UTF-8).
 */
public class TfmCodeParser extends TfmBase {

  /**
   * Parameter names read through pParams.getParamValue; each may be absent, which gives null.
   */
  public static final String PARAM_SRC_MIMETYPE = "srcMimeType";
  public static final String PARAM_OUTPUT_FORMAT = "outputFormat";
  public static final String PARAM_JSON_OPTIONS = "jsonOptions";
  public static final String PARAM_CUSTOM_MODE = "customMode";
  public static final String PARAM_MAX_LINES = "maxLines";

  /**
   * Accepted values of outputFormat; an absent or empty value means xml.
   */
  public static final String OUTPUT_XML = "xml";
  public static final String OUTPUT_HTML = "html";

  /** The parser shared by the transformations: it keeps its script engines for the next calls. */
  protected static final ICodeParser sParser = new NativeCodeParser();

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    String vCode;
    if (pSrc instanceof CharSequence) vCode = pSrc.toString();
    else if (pSrc instanceof InputStream) vCode = xRead((InputStream) pSrc);
    else if (pSrc instanceof File) {
      // The file stream is closed here, while a stream passed as the source is only read.
      try (InputStream vIn = new FileInputStream((File) pSrc)) {
        vCode = xRead(vIn);
      }
    } else throw new TransformContentException("Source not allowed: " + (pSrc != null ? pSrc.getClass().getName() : null));

    // The format is checked before parsing, so an unknown format fails without running the parser.
    String vFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
    if (vFormat == null || vFormat.isEmpty()) vFormat = OUTPUT_XML;
    if (!vFormat.equals(OUTPUT_XML) && !vFormat.equals(OUTPUT_HTML)) throw new TransformContentException("Unknown output format: " + vFormat);
    // An absent maxLines gives 0, which means all lines; a non-numeric value makes Long.parseLong
    // throw, and a malformed customMode makes new URI throw.
    String vMaxLines = pParams.getParamValue(PARAM_MAX_LINES);
    String vCustomMode = pParams.getParamValue(PARAM_CUSTOM_MODE);

    StringBuilder vBuf = new StringBuilder();
    MarkupHandler vHandler = new MarkupHandler(vBuf, vFormat.equals(OUTPUT_HTML));
    // In XML, start opens the first line element, each newLine closes one and opens the next, and
    // end closes the last: tokens "a", newLine, "b" give
    // <code><line>a</line>\n<line>b</line></code>.
    vHandler.start();
    sParser.parseCode(vCode, vHandler, pParams.getParamValue(PARAM_SRC_MIMETYPE), pParams.getParamValue(PARAM_JSON_OPTIONS),
        vCustomMode != null ? new URI(vCustomMode) : null, vMaxLines != null ? Long.parseLong(vMaxLines) : 0);
    vHandler.end();

    // A Writer is flushed but not closed, so the caller keeps ownership of it.
    if (pRes instanceof Appendable) {
      ((Appendable) pRes).append(vBuf);
      if (pRes instanceof Writer) ((Writer) pRes).flush();
    } else if (pRes instanceof OutputStream) {
      // The caller's stream is wrapped, flushed and left open.
      Writer vWriter = new OutputStreamWriter((OutputStream) pRes, StandardCharsets.UTF_8);
      vWriter.append(vBuf);
      vWriter.flush();
    } else if (pRes instanceof File) {
      // A file result is created or overwritten as UTF-8 and closed when written.
      try (Writer vWriter = new OutputStreamWriter(new FileOutputStream((File) pRes), StandardCharsets.UTF_8)) {
        vWriter.append(vBuf);
      }
    } else throw new TransformContentException("Result not allowed: " + (pRes != null ? pRes.getClass().getName() : null));
  }

  protected static String xRead(InputStream pIn) throws Exception {
    StringBuilder vBuf = new StringBuilder();
    Reader vReader = new InputStreamReader(pIn, StandardCharsets.UTF_8);
    StreamUtils.write(vReader, vBuf);
    return vBuf.toString();
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // Only the exact value html gives text/html; an absent or any other value gives text/xml,
    // matching the xml default in transform.
    return OUTPUT_HTML.equals(pParams.getParamValue(PARAM_OUTPUT_FORMAT)) ? "text/html" : "text/xml";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return OUTPUT_HTML.equals(pParams.getParamValue(PARAM_OUTPUT_FORMAT)) ? ".html" : ".xml";
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    // Accepts the same three kinds of source that transform handles, subclasses included.
    return CharSequence.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    // Accepts the same three kinds of result that transform handles, subclasses included.
    return Appendable.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || File.class.isAssignableFrom(pClassRes);
  }

  /**
   * Writes the tokens as XML (&lt;code&gt;, &lt;line&gt;, &lt;token style&gt;) or HTML (&lt;pre&gt;, &lt;span
   * class="cm-..."&gt;).
   */
  protected static class MarkupHandler implements ICodeHandler {
    /**
     * The buffer owned by transform and filled in call order: start, then tokens and line breaks,
     * then end.
     */
    protected final StringBuilder fBuf;
    protected final boolean fHtml;

    protected MarkupHandler(StringBuilder pBuf, boolean pHtml) {
      fBuf = pBuf;
      fHtml = pHtml;
    }

    protected void start() {
      fBuf.append(fHtml ? "<pre class=\"cm-s-default\">" : "<code><line>");
    }

    protected void end() {
      fBuf.append(fHtml ? "</pre>" : "</line></code>");
    }

    @Override
    public void token(String pText, String pStyle) {
      // A token without a style is written as escaped text, with no element around it.
      if (pStyle == null || pStyle.isEmpty()) {
        xEscape(pText);
      } else if (fHtml) {
        // Each space-separated style gets its own cm- class: "keyword strong" gives
        // class="cm-keyword cm-strong"; trim keeps an edge space from making an empty "cm-" class.
        fBuf.append("<span class=\"cm-").append(pStyle.trim().replaceAll("\\s+", " cm-")).append("\">");
        xEscape(pText);
        fBuf.append("</span>");
      } else {
        fBuf.append("<token style=\"");
        xEscape(pStyle);
        fBuf.append("\">");
        xEscape(pText);
        fBuf.append("</token>");
      }
    }

    @Override
    public void newLine() {
      // In HTML a line break is only a newline inside the pre element, while XML also closes the
      // current line element and opens the next one.
      fBuf.append(fHtml ? "\n" : "</line>\n<line>");
    }

    /**
     * Quotes are escaped too, because in the XML output this also writes the style inside an
     * attribute value.
     */
    protected void xEscape(String pText) {
      for (int i = 0; i < pText.length(); i++) {
        char vChar = pText.charAt(i);
        switch (vChar) {
          case '<': fBuf.append("&lt;"); break;
          case '>': fBuf.append("&gt;"); break;
          case '&': fBuf.append("&amp;"); break;
          case '"': fBuf.append("&quot;"); break;
          default: fBuf.append(vChar);
        }
      }
    }
  }
}
