/*
 * Sends a downloadable body over HTTP. The caller sets a stream, its length, dates, content type
 * and extra headers, and sendDialogResult turns them into response headers. It answers 304 when
 * the request's If-None-Match equals the computed ETag, and otherwise copies the stream unless the
 * method is HEAD. In automatic status mode a Range header is handed to HttpRange, which supplies
 * the output stream for a partial reply when valid. The stream is closed after sending on every
 * path; writeDialogResult copies it to another stream instead, and parseRange turns a single
 * bytes= range into inclusive offsets.
 */
package eu.velvevo.core.webdav;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.collections.CouplesObjectObject;
import eu.velvevo.core.dialog.IDialog;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRespGet extends HttpRespSimpleStatus{

  /**
   * Content type used when none was set on the response.
   */
  public static String sDefaultContentType = ""; // todo theme + utilise getContentType
  public static final TracePoint sTraceMultiRange = TraceMgr.register(HttpRespGet.class.getName()+":multi-range",  null, false);
  /**
   * Sentinel status: only in this mode is a Range header honoured, and no status is set for a full
   * reply.
   */
  public static final int STATUS_AUTO = -1;

  /**
   * A negative length means unknown: ranges are refused and Content-Length is passed as -1.
   */
  protected long     fLength           = -1;
  protected long     fLastModifDate    = 0;
  protected String   fContentLocation;

  /**
   * Holds either an InputStream or an IByteStream; each method branches on the type.
   */
  protected Object   fStream;
  protected String   fDownloadNameFile;
  protected String   fContentType;
  /**
   * Inclusive offsets, set by parseRange when it returns true.
   */
  protected long fRangeStartOffset; // valeurs récupérées de l'écoute du header HTTP Range dans parseRange
  protected long fRangeEndOffset;   // idem
  protected String fCacheControl;
  protected CouplesObjectObject<String, String> fHeaders; // eventuels headers additionnels

  public HttpRespGet() { // status positionné selon les propriétés et les headers
    super(STATUS_AUTO);
  }

  public HttpRespGet(int pStatus){ // force un status particulier
    super(pStatus);
  }

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception{
    try{
      ServletBase.setHeaderNoCache(pResponse);
      String vRangeHeader = (fStatus == STATUS_AUTO) ? pRequest.getHeader("Range") : null;
      HttpRange vRange = null;
      if(vRangeHeader != null){
        vRange = new HttpRange(vRangeHeader, fLength);
      }
      OutputStream vRespOutputStream;

      if(vRange != null && vRange.isValid()){ // On a une valeur de Range à utiliser
        vRespOutputStream = vRange.partialResponse(pResponse);
      }else { // envoi complet
        vRespOutputStream = pResponse.getOutputStream();
        // A forced positive status is applied; STATUS_AUTO leaves the container's default.
        if(fStatus > 0) pResponse.setStatus(fStatus);
        // Known length: byte ranges are advertised.
        if(fLength >= 0){
          pResponse.setHeader("Accept-Ranges", "bytes");
          if(fStream != null || pRequest.getMethod().equals("HEAD")){
            // on positionne la contentLength pour HEAD aussi
            pResponse.setContentLengthLong(fLength);
          }
        }else {
          // Unknown length: ranges are declared unsupported and the length is passed as -1.
          pResponse.setHeader("Accept-Ranges", "none");
          pResponse.setContentLengthLong(-1);
        }
      }
      pResponse.setContentType(fContentType == null ? sDefaultContentType : fContentType);
      // A date of 0 still passes this test; only a negative date skips Last-Modified.
      if(fLastModifDate >= 0) pResponse.setDateHeader("Last-Modified", fLastModifDate);
      if(fContentLocation != null) pResponse.setHeader("Content-Location", fContentLocation);
      String vEtag = xGetETag();
      if(vEtag != null) pResponse.setHeader("Etag", vEtag);
      // An empty fCacheControl is passed as a null value instead of an empty header.
      if(fCacheControl != null) pResponse.setHeader("Cache-Control", (fCacheControl.length()>0 ? fCacheControl : null));
      // Extra headers use addHeader, so they add values beside headers set above rather than
      // replacing them.
      if(fHeaders != null) for (int i = 0; i < fHeaders.size(); i++) {
        pResponse.addHeader(fHeaders.getKeyByIndex(i), fHeaders.getValueByIndex(i));
      }
      if(fDownloadNameFile != null){
        pResponse.setHeader("Content-Disposition", HUrl.buildContentDispositionHeader(fDownloadNameFile, true));
      }
      // Exact string match only; the 304 keeps the headers already set and writes no body.
      if(vEtag != null && vEtag.equals(pRequest.getHeader("If-None-Match"))){
        pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      } else {
        // HEAD never writes a body, even when a stream is present.
        if(fStream != null && ! pRequest.getMethod().equals("HEAD")){
          if(fStream instanceof IByteStream) ((IByteStream) fStream).writeIn(vRespOutputStream);
          else StreamUtils.write((InputStream) fStream, vRespOutputStream);
        }
      }
    }finally{
      // The stream is closed on every path: after a full copy, after a 304 or HEAD, and when
      // sending throws.
      if(fStream != null){
        if(fStream instanceof IByteStream) ((IByteStream) fStream).closeStream();
        else ((InputStream) fStream).close();
      }
    }
  }

  // pour stocker le contenu dans un stream de contenu
  public void writeDialogResult(IDialog pDialog, OutputStream pStream) throws Exception{
    // Copies then closes the source; does nothing when no stream was set.
    if(fStream != null){
      if(fStream instanceof IByteStream) {
        IByteStream vByteStream = ((IByteStream) fStream);
        vByteStream.writeIn(pStream);
        vByteStream.closeStream();
      }
      else {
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

  /** A utiliser de préférence à getByteStream. */
  public InputStream getInputStream() throws Exception{
    // An InputStream is returned as is; an IByteStream is asked for an InputStream view.
    if(fStream == null) return null;
    if(fStream instanceof InputStream)  return (InputStream) fStream;
    return ((IByteStream)fStream).getInputStream(false);
  }

  public IByteStream getByteStream(){
    // Returns null when the stream is a plain InputStream or unset.
    if(fStream instanceof IByteStream)  return (IByteStream) fStream;
    return null;
  }

  public void close() throws Exception{
    if(fStream != null){
      if(fStream instanceof IByteStream) ((IByteStream) fStream).closeStream();
      else ((InputStream) fStream).close();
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

  public void setCacheControl(String pCacheControl) {
    fCacheControl = pCacheControl;
  }

  public void addHeader(String pKey, String pValue) {
    // The header list is created on first use.
    if (fHeaders == null) fHeaders = new CouplesObjectObject<String, String>();
    fHeaders.addCouple(pKey, pValue);
  }

  public CouplesObjectObject<String, String> getHeaders() {
    return fHeaders;
  }

  /**
   * A surcharger si le calcul de la valeur de cache etag est différent.
   * Par défaut, calculé à partir du content-length et du last-modif-date
   */
  protected String xGetETag() {
    // Null only when the length is unknown and the date is 0. Length 1234 and date 5678 give
    // "1234-5678" with the quotes; unknown length with date 5678 gives "-1-5678".
    if (fLength < 0 && fLastModifDate == 0) return null;
    return "\"" + fLength + "-" + fLastModifDate + "\"";
  }

  /**
   * Détecte et retient à la fois si le range demandé par le header
   * HTTP est valide et dans ce cas note les offset de début et de fin
   */
  protected boolean parseRange(String pRange){
    try{
      // Without a length neither suffix nor open-ended ranges can be resolved.
      if(fLength < 0){
        if(sTraceMultiRange.isEnabled()){
          sTraceMultiRange.publishDebug("Range requested without Content-Length in the response:"+pRange);
        }
        return false;
      }
      // Several ranges would need a multipart reply, so any comma refuses the header.
      if(pRange.indexOf(',') >= 0){
        if(sTraceMultiRange.isEnabled()){
          sTraceMultiRange.publishDebug("Multi-range not implemented: "+pRange);
        }
        return false;
      }
      if(!pRange.startsWith("bytes=")) {
        if(sTraceMultiRange.isEnabled()){
          sTraceMultiRange.publishDebug("Range type unkonwn: "+pRange);
        }
        return false;
      }
      // The search starts after the 6 characters of "bytes=".
      int vDash = pRange.indexOf('-', 6);
      if(vDash < 0){
        if(sTraceMultiRange.isEnabled()){
          sTraceMultiRange.publishDebug("Range not well-formed: "+pRange);
        }
        return false;
      }
      String vFirst = pRange.substring(6, vDash).trim();
      String vLast = pRange.substring(vDash+1).trim();
      if(vFirst.length() == 0) {
        if(vLast.length() == 0){
          if(sTraceMultiRange.isEnabled()){
            sTraceMultiRange.publishDebug("Range not well formed: "+pRange);
          }
          return false;
        }
        // Suffix range: with length 1000, "bytes=-300" gives 700 to 999; a suffix larger than the
        // length starts at 0.
        fRangeStartOffset = Math.max(0L, fLength - Long.parseLong(vLast));
        fRangeEndOffset = fLength-1;
      } else {
        fRangeStartOffset = Long.parseLong(vFirst);
        // Open-ended "bytes=200-" gives 200 to 999 with length 1000; "bytes=200-299" gives 200 to
        // 299.
        fRangeEndOffset = (vLast.length() == 0) ? fLength-1 : Long.parseLong(vLast);
      }
      // Reversed bounds, such as "bytes=500-100", are refused.
      if(fRangeEndOffset < fRangeStartOffset){
        if(sTraceMultiRange.isEnabled()){
          sTraceMultiRange.publishDebug("Range not well defined : "+pRange);
        }
        return false;
      }
    } catch(Exception ex){
      if(sTraceMultiRange.isEnabled()){
        LogMgr.publishException(ex, "Range invalid : "+pRange, ILogMsg.LogType.Info);
      } else {
        LogMgr.removeException(ex);
      }
      return false;
    }
    return true;
  }

}
