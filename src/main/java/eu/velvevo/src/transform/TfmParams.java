package eu.velvevo.src.transform;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a transformation: key/value pairs, the key {@link #PARAM_TRANSFORM} naming the
 * transformation (e.g. "transform=imgScale&amp;sizeRules=..."). A transformation can be followed by
 * another one, applied to its result: in a query string, each new "transform" key starts the next
 * transformation of the chain (e.g. "transform=a&amp;x=1&amp;transform=b&amp;y=2").
 */
public class TfmParams {

  /** Key of the code of the transformation. */
  public static final String PARAM_TRANSFORM = "transform";

  /** One parameter. */
  public static class TfmParam {
    protected final String fKey;
    protected String fValue;

    public TfmParam(String pKey, String pValue) {
      fKey = pKey;
      fValue = pValue;
    }

    public String getParamKey() {
      return fKey;
    }

    public String getParamValue() {
      return fValue;
    }
  }

  /**
   * Keys may repeat and their order is kept. putParam and getParamValue act on the first
   * occurrence.
   */
  protected final List<TfmParam> fParams = new ArrayList<>();

  /** Transformation before this one in the chain, or null. */
  protected TfmParams fPrevTransform;

  /** Transformation applied to the result of this one, or null. */
  protected TfmParams fNextTransform;

  /**
   * The parameters of the transformation pType, without other parameter.
   */
  public static TfmParams newTfmParamsOfType(String pType) {
    TfmParams vParams = new TfmParams();
    vParams.putParam(PARAM_TRANSFORM, pType);
    return vParams;
  }

  /**
   * Reads a query string (key1=value1&amp;key2=value2, values URL-encoded in pEncoding).
   *
   * @return the first transformation of the chain (empty when pQueryString is null or empty).
   */
  public static TfmParams newTfmParamsByQueryString(String pQueryString, String pEncoding) throws UnsupportedEncodingException {
    TfmParams vFirst = new TfmParams();
    // A null or empty string gives one empty set of parameters. "".split gives [""], which is
    // skipped.
    if (pQueryString == null) return vFirst;
    TfmParams vCurrent = vFirst;
    for (String vPair : pQueryString.split("&")) {
      // Empty pairs, from "&&" or a trailing "&", are skipped.
      if (vPair.isEmpty()) continue;
      int vEq = vPair.indexOf('=');
      // A pair without '=' gets the value "", so "a" becomes a="".
      String vKey = URLDecoder.decode(vEq < 0 ? vPair : vPair.substring(0, vEq), pEncoding);
      String vValue = vEq < 0 ? "" : URLDecoder.decode(vPair.substring(vEq + 1), pEncoding);
      // A second "transform" starts the next link of the chain. "transform=a&x=1&transform=b&y=2"
      // gives a{x=1} then b{y=2}. In "x=1&transform=a", both pairs belong to the first link.
      if (vKey.equals(PARAM_TRANSFORM) && vCurrent.getParamValue(PARAM_TRANSFORM) != null) {
        TfmParams vNext = new TfmParams();
        vCurrent.fNextTransform = vNext;
        vNext.fPrevTransform = vCurrent;
        vCurrent = vNext;
      }
      vCurrent.fParams.add(new TfmParam(vKey, vValue));
    }
    return vFirst;
  }

  /**
   * Code of the transformation (value of the key "transform"), null if none.
   */
  public String getTransformType() {
    return getParamValue(PARAM_TRANSFORM);
  }

  /**
   * The value of the first parameter pKey of this transformation, null if none.
   */
  public String getParamValue(String pKey) {
    for (TfmParam vParam : fParams) {
      if (vParam.fKey.equals(pKey)) return vParam.fValue;
    }
    return null;
  }

  /**
   * The values of the parameter pKey, in their order; null when it has none.
   */
  public String[] getParamValues(String pKey) {
    String[] vResult = fParams.stream().filter(p -> p.fKey.equals(pKey)).map(p -> p.fValue).toArray(String[]::new);
    // Gives null instead of an empty array.
    return vResult.length > 0 ? vResult : null;
  }

  /**
   * The parameters of this transformation (the key "transform" included), in their order.
   */
  public List<TfmParam> getParams() {
    // The live list: changes to it change these parameters.
    return fParams;
  }

  /**
   * Sets the value of the parameter pKey: replaces the value of the first parameter of this key, or
   * adds the parameter.
   */
  public void putParam(String pKey, String pValue) {
    for (TfmParam vParam : fParams) {
      if (vParam.fKey.equals(pKey)) {
        vParam.fValue = pValue;
        return;
      }
    }
    fParams.add(new TfmParam(pKey, pValue));
  }

  /** Transformation applied to the result of this one, or null. */
  public TfmParams getNextTransform() {
    return fNextTransform;
  }

  /** Last transformation of the chain from this one (this one when it is the last). */
  public TfmParams getLastTransform() {
    TfmParams vLast = this;
    while (vLast.fNextTransform != null) vLast = vLast.fNextTransform;
    return vLast;
  }

  /**
   * Query string of this transformation alone (UTF-8).
   */
  public String getQueryString() {
    StringBuilder vBuf = new StringBuilder();
    xAppendQueryString(vBuf);
    return vBuf.toString();
  }

  /**
   * Query string of the chain from its first transformation up to this one: it tells the result of
   * this transformation from the original source (UTF-8).
   */
  public String getQueryStringFromTop() {
    StringBuilder vBuf = new StringBuilder();
    // Each call adds its '&' only when the buffer is not empty, so the chain a, b gives
    // "transform=a&x=1&transform=b&y=2". newTfmParamsByQueryString reads that back into the same
    // chain.
    if (fPrevTransform != null) {
      vBuf.append(fPrevTransform.getQueryStringFromTop());
    }
    xAppendQueryString(vBuf);
    return vBuf.toString();
  }

  protected void xAppendQueryString(StringBuilder pBuf) {
    for (TfmParam vParam : fParams) {
      if (pBuf.length() > 0) pBuf.append('&');
      // Always UTF-8, whatever encoding the parameters were read with.
      pBuf.append(URLEncoder.encode(vParam.fKey, StandardCharsets.UTF_8));
      pBuf.append('=');
      // A null value is written as "key=" and reads back as "".
      if (vParam.fValue != null) pBuf.append(URLEncoder.encode(vParam.fValue, StandardCharsets.UTF_8));
    }
  }

  /** The query string of this transformation. */
  @Override
  public String toString() {
    return getQueryString();
  }
}
