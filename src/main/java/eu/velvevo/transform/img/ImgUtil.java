package eu.velvevo.transform.img;

import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.commons.syntax.cdm.ICdmHandler;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sizes of images computed from rules written in CDM.
 * <p>
 * Size rules (see {@link #getSizeFromRules}), applied in their order to the size of the image, in
 * pixels at the resolution of the image:
 * <ul>
 * <li>Sc(ratio'0.5'): scales the image by ratio.</li>
 * <li>Dim(minDpi'96' maxDpi'150' ...): keeps the printed size of the image, with a resolution brought
 * within minDpi and maxDpi (both optional): e.g. a 300 dpi image is scaled by 96/300 with maxDpi'96'.
 * The rules inside Dim then follow.</li>
 * <li>Bounds(unit'mm' minW'' maxW'' minH'' maxH'' Rotate()): scales the image, keeping its ratio,
 * down into maxW x maxH, else up to minW x minH (the max bounds win); unit: px (default), mm, cm, in
 * or pt, converted with the current resolution. With Rotate(), the image is turned by 90 degrees
 * when it so gets larger within the max bounds.</li>
 * </ul>
 * Props rules (see {@link #getPropsFromRules}): Str(pattern'...'), a text where $wpx and $hpx (size
 * of the result in pixels), $wmm and $hmm (in millimetres), $dpi, $scale and $rot(yes,no) (the first
 * text when the result is rotated, else the second) are replaced. Without rules: "$wpx $hpx".
 */
public class ImgUtil {

  /**
   * The computed size: width and height of the scaled image before its rotation (the size of the
   * result turned by 90 degrees when isWithRotate), its scale against the source, its resolution.
   */
  public static class ResultSize {
    protected float fWidth;
    protected float fHeight;
    /**
     * The product of all the factors applied so far, e.g. 0.32 after a Dim from 300 to 96 dpi.
     */
    protected float fScale = 1;
    protected float fDpi;
    protected boolean fWithRotate;

    public ResultSize(float pWidth, float pHeight, float pDpi) {
      fWidth = pWidth;
      fHeight = pHeight;
      fDpi = pDpi;
    }

    /** Width in pixels of the scaled image, before rotation. */
    public float getWidth() {
      return fWidth;
    }

    /** Height in pixels of the scaled image, before rotation. */
    public float getHeight() {
      return fHeight;
    }

    /** Scale of the result against the source (1: same size). */
    public float getScale() {
      return fScale;
    }

    /** Resolution of the result in dots per inch. */
    public float getDpi() {
      return fDpi;
    }

    /** True when the result is the scaled image turned by 90 degrees (counter-clockwise). */
    public boolean isWithRotate() {
      return fWithRotate;
    }

    /** Width of the result in pixels (after rotation). */
    public float getResultWidth() {
      return fWithRotate ? fHeight : fWidth;
    }

    /** Height of the result in pixels (after rotation). */
    public float getResultHeight() {
      return fWithRotate ? fWidth : fHeight;
    }

    /**
     * Rotation is left as it is. The factor is taken into the cumulative scale as well as both
     * sides.
     */
    protected void scale(float pFactor) {
      fWidth *= pFactor;
      fHeight *= pFactor;
      fScale *= pFactor;
    }
  }

  /**
   * The size of pSrc after the size rules pRules (see the class comment); without rules, its own
   * size.
   *
   * @throws TransformContentException for rules not understood.
   */
  public static ResultSize getSizeFromRules(IImgSrc pSrc, String pRules) throws Exception {
    // Only the horizontal resolution is taken: the size rules work with one resolution for both
    // axes.
    ResultSize vSize = new ResultSize(pSrc.getWidth(), pSrc.getHeight(), pSrc.getWidthDpi());
    if (pRules != null && !pRules.isBlank()) {
      // The rules are applied in their order, each one on the size left by the previous ones.
      for (Rule vRule : parseRules(pRules)) xApplyRule(vRule, vSize);
    }
    return vSize;
  }

  /**
   * Writes the properties of the result pSize of pSrc, formatted by the props rules pRules (see the
   * class comment), to pRes: an Appendable (Writer...), an OutputStream or a File (UTF-8).
   */
  public static void getPropsFromRules(IImgSrc pSrc, ResultSize pSize, String pRules, Object pRes) throws Exception {
    String vPattern = "$wpx $hpx";
    if (pRules != null && !pRules.isBlank()) {
      List<Rule> vRules = parseRules(pRules);
      // Props rules must be exactly one Str object with a pattern. Anything else is refused, not
      // ignored.
      if (vRules.size() != 1 || !vRules.get(0).fName.equals("Str") || vRules.get(0).fProps.get("pattern") == null)
        throw new TransformContentException("Props rules not understood (Str(pattern'...') expected): " + pRules);
      vPattern = vRules.get(0).fProps.get("pattern");
    }
    String vText = xFormat(vPattern, pSize);
    if (pRes instanceof Appendable) {
      ((Appendable) pRes).append(vText);
    } else if (pRes instanceof OutputStream) {
      // Flushed but not closed, so the caller's stream stays open and owned by the caller.
      Writer vWriter = new OutputStreamWriter((OutputStream) pRes, StandardCharsets.UTF_8);
      vWriter.write(vText);
      vWriter.flush();
    } else if (pRes instanceof File) {
      // The file is overwritten.
      try (OutputStream vOut = new FileOutputStream((File) pRes)) {
        vOut.write(vText.getBytes(StandardCharsets.UTF_8));
      }
    } else {
      throw new TransformContentException("Result not allowed: " + (pRes != null ? pRes.getClass().getName() : null));
    }
  }

  /** A rule: a CDM object, its properties and its child objects. */
  protected static class Rule {
    protected final String fName;
    protected final Map<String, String> fProps = new HashMap<>();
    protected final List<Rule> fChildren = new ArrayList<>();

    protected Rule(String pName) {
      fName = pName;
    }

    /**
     * An empty value falls back to the default, so maxW'' means no bound.
     */
    protected float getFloat(String pKey, float pDefault) throws TransformContentException {
      String vValue = fProps.get(pKey);
      if (vValue == null || vValue.isEmpty()) return pDefault;
      try {
        return Float.parseFloat(vValue);
      } catch (NumberFormatException e) {
        throw new TransformContentException("Not a number in " + fName + ": " + pKey + "'" + vValue + "'");
      }
    }
  }

  protected static List<Rule> parseRules(String pRules) throws Exception {
    // The root rule only gathers the top-level objects. The stack holds the object being filled,
    // with the root always at its bottom.
    Rule vRoot = new Rule("");
    List<Rule> vStack = new ArrayList<>();
    vStack.add(vRoot);
    CdmParser vParser = CdmParser.getPooledParser();
    try {
      vParser.parse(pRules, new ICdmHandler() {
        @Override
        public void startObject(CharSequence pName) {
          Rule vRule = new Rule(pName.toString());
          vStack.get(vStack.size() - 1).fChildren.add(vRule);
          vStack.add(vRule);
        }

        @Override
        public void endObject() {
          vStack.remove(vStack.size() - 1);
        }

        @Override
        public void property(CharSequence pName, CharSequence pValue) {
          // A property without a name is kept under the empty key.
          vStack.get(vStack.size() - 1).fProps.put(pName != null ? pName.toString() : "", pValue.toString());
        }

        @Override
        public void startArray(CharSequence pName) throws Exception {
          throw new TransformContentException("Arrays are not allowed in image rules: " + pRules);
        }

        @Override
        public void endArray() {
        }
      });
    } catch (TransformContentException e) {
      // Errors already in rule terms pass unchanged. Other parser errors are wrapped with the
      // rules text.
      throw e;
    } catch (Exception e) {
      throw (TransformContentException) new TransformContentException("Image rules not understood: " + pRules).initCause(e);
    } finally {
      // The pooled parser is given back even when parsing fails.
      CdmParser.freePooledParser(vParser);
    }
    return vRoot.fChildren;
  }

  protected static void xApplyRule(Rule pRule, ResultSize pSize) throws Exception {
    switch (pRule.fName) {
      case "Sc":
        pSize.scale(pRule.getFloat("ratio", 1));
        break;
      case "Dim":
        float vMin = pRule.getFloat("minDpi", 0);
        float vMax = pRule.getFloat("maxDpi", Float.MAX_VALUE);
        // The resolution is clamped, e.g. 300 dpi with maxDpi'96' gives 96, so 1200 px scales by
        // 0.32 to 384 px. The printed size stays 4 in. A resolution of 0 or less is left unscaled.
        float vDpi = Math.max(Math.min(pSize.fDpi, vMax), vMin);
        if (vDpi != pSize.fDpi && pSize.fDpi > 0) {
          pSize.scale(vDpi / pSize.fDpi);
          pSize.fDpi = vDpi;
        }
        // The child rules run after the new resolution is set, so a Bounds in mm inside Dim
        // converts with it.
        for (Rule vChild : pRule.fChildren) xApplyRule(vChild, pSize);
        break;
      case "Bounds":
        xApplyBounds(pRule, pSize);
        break;
      default:
        throw new TransformContentException("Unknown image size rule: " + pRule.fName);
    }
  }

  protected static void xApplyBounds(Rule pRule, ResultSize pSize) throws Exception {
    // Units convert with the current resolution, e.g. at 96 dpi 1 mm is 3.78 px, so maxW'100' in
    // mm is about 378 px.
    String vUnit = pRule.fProps.getOrDefault("unit", "px");
    float vPxPerUnit;
    switch (vUnit) {
      case "px": vPxPerUnit = 1; break;
      case "mm": vPxPerUnit = pSize.fDpi / 25.4f; break;
      case "cm": vPxPerUnit = pSize.fDpi / 2.54f; break;
      case "in": vPxPerUnit = pSize.fDpi; break;
      case "pt": vPxPerUnit = pSize.fDpi / 72f; break;
      default: throw new TransformContentException("Unknown unit in Bounds: " + vUnit);
    }
    float vMinW = pRule.getFloat("minW", 0) * vPxPerUnit;
    float vMaxW = pRule.getFloat("maxW", Float.POSITIVE_INFINITY) * vPxPerUnit;
    float vMinH = pRule.getFloat("minH", 0) * vPxPerUnit;
    float vMaxH = pRule.getFloat("maxH", Float.POSITIVE_INFINITY) * vPxPerUnit;
    // Bounds apply to the result as it now stands, that is, after a rotation made by an earlier
    // Bounds.
    float vW = pSize.getResultWidth(), vH = pSize.getResultHeight();
    float vFactor = xFitFactor(vW, vH, vMinW, vMaxW, vMinH, vMaxH);
    boolean vRotate = false;
    for (Rule vChild : pRule.fChildren) {
      if (!vChild.fName.equals("Rotate")) throw new TransformContentException("Unknown rule in Bounds: " + vChild.fName);
      // With width and height swapped, the rotation is taken only when it gives a strictly larger
      // factor. E.g. 2000x1000 into maxW 500 x maxH 1000: unturned gives 0.25 (500x250), turned
      // gives 0.5 (500x1000), so the image is turned.
      float vRotatedFactor = xFitFactor(vH, vW, vMinW, vMaxW, vMinH, vMaxH);
      if (vRotatedFactor > vFactor) {
        vFactor = vRotatedFactor;
        vRotate = true;
      }
    }
    pSize.scale(vFactor);
    // Toggled, so two rotating Bounds cancel each other out.
    if (vRotate) pSize.fWithRotate = !pSize.fWithRotate;
  }

  /** The factor bringing pW x pH into the bounds: down under the max, else up to the min. */
  protected static float xFitFactor(float pW, float pH, float pMinW, float pMaxW, float pMinH, float pMaxH) {
    float vMaxFactor = Math.min(pMaxW / pW, pMaxH / pH);
    // Shrinking into the max bounds wins over the min bounds, e.g. 2000x1000 into 500x500 gives
    // min(0.25, 0.5) = 0.25.
    if (vMaxFactor < 1) return vMaxFactor;
    float vMinFactor = Math.max(pMinW / pW, pMinH / pH);
    // Growing is capped by the max bounds, e.g. 100x50 with minW 400 and maxH 150 gives min(4, 3)
    // = 3.
    if (vMinFactor > 1) return Math.min(vMinFactor, vMaxFactor);
    return 1;
  }

  protected static String xFormat(String pPattern, ResultSize pSize) {
    StringBuilder vBuf = new StringBuilder();
    float vW = pSize.getResultWidth(), vH = pSize.getResultHeight();
    int i = 0;
    while (i < pPattern.length()) {
      char vChar = pPattern.charAt(i);
      if (vChar == '$') {
        int vEnd = i + 1;
        while (vEnd < pPattern.length() && Character.isLetter(pPattern.charAt(vEnd))) vEnd++;
        String vVar = pPattern.substring(i + 1, vEnd);
        String vValue = null;
        switch (vVar) {
          case "wpx": vValue = Integer.toString(Math.round(vW)); break;
          case "hpx": vValue = Integer.toString(Math.round(vH)); break;
          // Millimetres come from the result pixels at the result resolution, e.g. 384 px at 96
          // dpi gives 101.6 mm.
          case "wmm": vValue = xNumber(vW * 25.4f / pSize.fDpi); break;
          case "hmm": vValue = xNumber(vH * 25.4f / pSize.fDpi); break;
          case "dpi": vValue = xNumber(pSize.fDpi); break;
          case "scale": vValue = xNumber(pSize.fScale); break;
          case "rot":
            // The choices run up to the first ')' and split at the first comma, so they cannot
            // hold ')'. Without parentheses the value is true or false.
            int vClose = vEnd < pPattern.length() && pPattern.charAt(vEnd) == '(' ? pPattern.indexOf(')', vEnd) : -1;
            if (vClose > 0) {
              String[] vChoices = pPattern.substring(vEnd + 1, vClose).split(",", 2);
              vValue = pSize.fWithRotate ? vChoices[0] : (vChoices.length > 1 ? vChoices[1] : "");
              vEnd = vClose + 1;
            } else {
              vValue = Boolean.toString(pSize.fWithRotate);
            }
            break;
          default:
            break;
        }
        if (vValue != null) {
          vBuf.append(vValue);
          i = vEnd;
          continue;
        }
      }
      vBuf.append(vChar);
      i++;
    }
    return vBuf.toString();
  }

  /** At most 2 decimals, no trailing zero. */
  protected static String xNumber(float pValue) {
    // toPlainString keeps 100 as "100" rather than the exponent form stripTrailingZeros would
    // give. 72.0 becomes "72".
    return new BigDecimal(pValue).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }
}
