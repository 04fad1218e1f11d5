/*
 * Sends the result of a WebDAV GET or HEAD. Headers come from the configured length, date, type,
 * location and extra headers, and the body is copied from either an InputStream or an IByteStream.
 * A Range header is honoured through HttpRange only when no explicit status was set, and a
 * matching If-None-Match turns the reply into a 304 with no body. The source stream is closed in a
 * finally block after sending. writeDialogResult copies the same body to any output stream without
 * headers.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.collections.CouplesObjectObject;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRespGet implements ISenderHttpResponse {
  /**
   * Used as the Content-Type when none was set.
   */
  public static String sDefaultContentType = "";
  public static TracePoint sTraceMultiRange = TraceMgr.register(HttpRespGet.class.getName() + ":multi-range", null, false);

  /**
   * -1 means no explicit status; only then is a Range request honoured.
   */
  protected int fStatus = -1;
  /**
   * -1 means the length is unknown: HttpRange rejects any range, no Content-Length is sent and
   * Accept-Ranges is none.
   */
  protected long fLength = -1;
  protected long fLastModifDate = 0;
  protected String fContentLocation;
  // reponse
  protected Object fStream;
  protected String fDownloadNameFile;
  protected String fContentType;

  /**
   * Set only by parseRange; sendDialogResult resolves ranges through HttpRange instead.
   */
  protected long fRangeStartOffset;
  protected long fRangeEndOffset;

  /**
   * Extra headers, added with addHeader after the standard ones, so a repeated name gives repeated
   * headers rather than a replacement.
   */
  protected CouplesObjectObject<String, String> fHeaders;

  public HttpRespGet() {
  }

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
      ServletBase.setHeaderNoCache(pResponse); // pas de cache lors des requetes webdav

      String vRangeHeader = (fStatus == -1) ? pRequest.getHeader("Range") : null;
      HttpRange vRange = null;
      if (vRangeHeader != null)
        vRange = new HttpRange(vRangeHeader, fLength);

      OutputStream vRespOutputStream;
      // An invalid range falls back to sending the whole content instead of failing the request.
      if (vRange != null && vRange.isValid()) {
        vRespOutputStream = vRange.partialResponse(pResponse);
      } else {
        vRespOutputStream = pResponse.getOutputStream();
        if (fLength >= 0) {
          if (fStatus > 0)
            pResponse.setStatus(fStatus);
          // Content-Length is set only when a body will be written, or for HEAD, which reports the
          // length without a body.
          if (fStream != null || pRequest.getMethod().equals("HEAD"))
            pResponse.setContentLengthLong(fLength);
          pResponse.setHeader("Accept-Ranges", "bytes");
        } else {
          if (fStatus > 0)
            pResponse.setStatus(fStatus);
          pResponse.setHeader("Accept-Ranges", "none");
        }
      }

      pResponse.setContentType(fContentType == null ? sDefaultContentType : fContentType);
      if (fLastModifDate >= 0)
        pResponse.setDateHeader("Last-Modified", (long) fLastModifDate);
      if (fContentLocation != null)
        pResponse.setHeader("Content-Location", fContentLocation);
      String vEtag = xGetETag();
      if (vEtag != null)
        pResponse.setHeader("Etag", vEtag);

      if (fHeaders != null)
        for (int i = 0; i < fHeaders.size(); i++)
          pResponse.addHeader(fHeaders.getKeyByIndex(i), fHeaders.getValueByIndex(i));
      if (null != fDownloadNameFile)
        pResponse.setHeader("Content-Disposition", "attachment;filename=" + fDownloadNameFile.replaceAll("\\s", ""));

      // An exact string match against the ETag sets status 304 and skips the body.
      if (vEtag != null && vEtag.equals(pRequest.getHeader("If-None-Match"))) {
        pResponse.setStatus(304);
      } else if (fStream != null && !pRequest.getMethod().equals("HEAD")) {
        if (fStream instanceof IByteStream) {
          ((IByteStream) fStream).writeIn(vRespOutputStream);
        } else {
          StreamUtils.write((InputStream) fStream, vRespOutputStream);
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      // Runs on success and on failure alike, so the source stream is closed either way.
      if (fStream != null) {
        if (fStream instanceof IByteStream) {
          ((IByteStream) fStream).closeStream();
        } else {
          ((InputStream) fStream).close();
        }
      }
    }
  }

  /**
   * Copies the body without setting any headers, then closes the source; nothing is written when
   * no stream was set.
   */
  public void writeDialogResult(IDialog pDialog, OutputStream pStream) throws Exception {
    if (fStream != null) {
      if (fStream instanceof IByteStream) {
        IByteStream vByteStream = (IByteStream) fStream;
        vByteStream.writeIn(pStream);
        vByteStream.closeStream();
      } else {
        InputStream vInputStream = (InputStream) fStream;
        StreamUtils.write(vInputStream, pStream);
        vInputStream.close();
      }
    }
  }

  public String getDownloadNameFile() {
    return fDownloadNameFile;
  }

  public String getContentLocation() {
    return fContentLocation;
  }

  public String getContentType() {
    return fContentType;
  }

  public long getLastModifDate() {
    return fLastModifDate;
  }

  public long getLength() {
    return fLength;
  }

  /**
   * Returns the InputStream as is, asks an IByteStream for an input stream, and returns null when
   * no stream was set.
   */
  public InputStream getInputStream() throws Exception {
    if (fStream == null) {
      return null;
    } else if (fStream instanceof InputStream) {
      return (InputStream) fStream;
    } else {
      return ((IByteStream) fStream).getInputStream(false);
    }
  }

  public IByteStream getByteStream() {
    if (fStream instanceof IByteStream) {
      return (IByteStream) fStream;
    } else {
      return null;
    }
  }

  public void close() throws Exception {
    if (fStream != null) {
      if (fStream instanceof IByteStream) {
        ((IByteStream) fStream).closeStream();
      } else {
        ((InputStream) fStream).close();
      }
    }

  }

  public void setContentLocation(String pContentLocation) {
    fContentLocation = pContentLocation;
  }

  public void setDownloadNameFile(String pDownloadNameFile) {
    fDownloadNameFile = pDownloadNameFile;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  public void setInputStream(InputStream pInputStream) {
    fStream = pInputStream;
  }

  public void setStream(IByteStream pStream) {
    fStream = pStream;
  }

  public void setLength(long pLength) {
    fLength = pLength;
  }

  public void setLastModifDate(long pLastModifDate) {
    fLastModifDate = pLastModifDate;
  }

  public void addHeader(String pKey, String pValue) {
    if (fHeaders == null)
      fHeaders = new CouplesObjectObject<>();
    fHeaders.addCouple(pKey, pValue);
  }

  public void setStatus(int pStatus) {
    fStatus = pStatus;
  }

  /**
   * Built from length and date; for example, length 1234 and date 1000 give "1234-1000". Returns
   * null only when the length is negative and the date is 0.
   */
  protected String xGetETag() {
    if (fLength < 0 && fLastModifDate == 0)
      return null;
    return "\"" + fLength + "-" + fLastModifDate + "\"";
  }

  /**
   * Uses the same parsing rules as HttpRange.parseHeader but stores the result in
   * fRangeStartOffset and fRangeEndOffset; for example, length 1000 with bytes=-200 gives 800 to
   * 999.
   */
  protected boolean parseRange(String pRange) {
    try {
      if (fLength < 0) {
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Range requested without Content-Length in the response:" + pRange);
        }
        return false; // ---> End exec
      } else if (pRange.indexOf(',') >= 0) {
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Multi-range not implemented: " + pRange);
        }
        return false; // ---> End exec
      } else if (!pRange.startsWith("bytes=")) {
        if (sTraceMultiRange.isEnabled()) {
          sTraceMultiRange.publishDebug("Range type unkonwn: " + pRange);
        }
        return false; // ---> End exec
      } else { // Range = "bytes="1*FROM-TO Si false => 'range type unknown', si true => 'from'
        int vDash = pRange.indexOf('-', 6);
        if (vDash < 0) {
          if (sTraceMultiRange.isEnabled()) {
            sTraceMultiRange.publishDebug("Range not well-formed: " + pRange);
          }
          return false; // ---> End exec
        } else {
          String vFirst = pRange.substring(6, vDash).trim();
          String vLast = pRange.substring(vDash + 1).trim();
          if (vFirst.length() == 0) {
            if (vLast.length() == 0) {
              if (sTraceMultiRange.isEnabled()) {
                sTraceMultiRange.publishDebug("Range not well formed: " + pRange);
              }
              return false; // ---> End exec
            } else { // bytes=-X value
              fRangeStartOffset = Math.max(0L, fLength - Long.parseLong(vLast));
              fRangeEndOffset = fLength - 1;
            }
          } else {
            fRangeStartOffset = Long.parseLong(vFirst);
            fRangeEndOffset = vLast.length() == 0 ? fLength - 1 : Long.parseLong(vLast);
          }
          if (fRangeEndOffset < fRangeStartOffset) {
            if (sTraceMultiRange.isEnabled()) {
              sTraceMultiRange.publishDebug("Range not well defined : " + pRange);
            }
            return false; // ---> End exec
          }
        }
        return true; // ---> End exec
      }
    } catch (Exception e) {
      if (sTraceMultiRange.isEnabled()) {
        LogMgr.publishException(e, "Range invalid : " + pRange, ILogMsg.LogType.Info);
      } else {
        LogMgr.removeException(e);
      }
    }
    return false; // ---> End exec
  }
}
