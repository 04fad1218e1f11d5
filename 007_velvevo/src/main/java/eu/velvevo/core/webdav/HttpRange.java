/*
 * Parses a single HTTP Range header of the form bytes=first-last against a known content length
 * and, when it is valid, prepares a 206 partial response. The constructor parses at once and keeps
 * only a validity flag and the resolved inclusive start and end offsets. Callers check isValid
 * before calling partialResponse, which throws on an invalid range. A multi-range, an unknown
 * unit, an unknown length, or a malformed or inverted range each leave the range invalid, with a
 * debug message while the trace point is enabled.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.stream.bytes.OutputStreamRangeFilter;
import eu.velvevo.commons.util.lang.ScException;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class HttpRange {
  
  public static TracePoint sTraceMultiRange = TraceMgr.register(HttpRange.class.getName() + ":multi-range", null, false);

  protected boolean fValid;
  protected long fContentLength;
  protected long fStartOffset;
  protected long fEndOffset;
  
  public HttpRange(String pHeader, long pContentLength) {
    fContentLength = pContentLength;
    fValid = parseHeader(pHeader);
  }
  
  /**
   * Wraps the servlet output in a filter built from the inclusive offsets and sets status 206, the
   * length and Content-Range. For example, bytes 800 to 999 of 1000 give Content-Length 200 and
   * Content-Range bytes 800-999/1000.
   */
  public OutputStream partialResponse(HttpServletResponse pResponse) throws Exception {
    if (!fValid) {
      throw new ScException("Unable to handle the response : invalid range");
    } else {
      try {
        OutputStream vRespOutputStream = pResponse.getOutputStream();
        OutputStreamRangeFilter vRespOutputStreamRange = new OutputStreamRangeFilter(vRespOutputStream, fStartOffset, fEndOffset);
        pResponse.setStatus(206);
        pResponse.setContentLengthLong(fEndOffset - fStartOffset + 1);
        pResponse.setHeader("Content-Range", "bytes " + fStartOffset + "-" + fEndOffset + "/" + fContentLength);
        pResponse.setHeader("Accept-Ranges", "bytes");
        return vRespOutputStreamRange;
      } catch (Exception e) {
        throw e;
      }
    }
  }

  public boolean isValid() {
    return fValid;
  }

  protected boolean parseHeader(String pRange) {
    try {
      // A negative length means the size is unknown, and offsets cannot be resolved without it.
      if (fContentLength < 0) {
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
        // The search starts after the 6 characters of bytes=, so the dash found is the one between
        // the two bounds.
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
              // The suffix form counts from the end: length 1000 with bytes=-200 gives 800 to 999,
              // and a suffix longer than the content starts at 0.
              fStartOffset = Math.max(0, fContentLength - Long.parseLong(vLast));
              fEndOffset = fContentLength - 1;
            }
          } else {
            fStartOffset = Long.parseLong(vFirst);
            // An open end such as bytes=100- runs to the last byte; an explicit end is clamped
            // to the content length.
            fEndOffset = vLast.length() == 0 ? fContentLength - 1 : Math.min(fContentLength - 1, Long.parseLong(vLast));
          }
          // Also rejects a start past the end; for example, length 1000 with bytes=1500- gives end
          // 999, which is below 1500.
          if (fEndOffset < fStartOffset) {
            if (sTraceMultiRange.isEnabled()) {
              sTraceMultiRange.publishDebug("Range not well defined : " + pRange);
            }
            return false; // ---> End exec
          }
        }
        return true; // ---> End exec
      }
    } catch (Exception e) {
      // Non-numeric bounds make parseLong throw. The exception is logged at Info level only while
      // tracing, otherwise it is discarded through removeException, and the range ends up invalid.
      if (sTraceMultiRange.isEnabled()) {
        LogMgr.publishException(e, "Range invalid : " + pRange, ILogMsg.LogType.Info);
      } else {
        LogMgr.removeException(e);
      }
    }
    return false; // ---> End exec
  }
}
