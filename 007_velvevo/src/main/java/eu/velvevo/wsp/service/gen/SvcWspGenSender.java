/*
 * Builds the HTTP answer for a generation dialog. A dialog error becomes a 500, and
 * UpdateExtrasInfos gets an empty 204. Every other action gets an XML gen element from
 * writeInfoGen. writeInfoGen writes the start tag, then all attributes: module, status, last
 * generation, publication paths, mode, skin, user, language and stored props. Only after that does
 * it close the start tag, and only if skin or extras-infos children follow. When there are no
 * children the element ends as an empty tag.
 */
package eu.velvevo.wsp.service.gen;

import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.module.gen.IModuleGen;

import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspGenSender extends SenderHttpResponseBase {

  public static final SvcWspGenSender SINGLETON = new SvcWspGenSender();
  
  /**
   * SimpleDateFormat is not thread-safe, and this instance is shared by all requests, so
   * writeInfoGen locks on it while formatting. The pattern is two-digit day, month and year, then
   * 24-hour time.
   */
  protected static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspGenDialog vDialog = (SvcWspGenDialog)pDialog;
    // An error takes precedence over any action-specific answer.
    if(vDialog.getError() != null) sendError500(vDialog.getError(), pResp);
    else {
      if(vDialog.getCdAction().equals("UpdateExtrasInfos")){
        // This action answers 204 with an explicit zero length and writes no XML.
        pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        pResp.setContentLength(0);
      } else {
        pResp.setContentType("text/xml; charset=UTF-8");
        IXmlWriter vWriter = getXmlWriterUTF8(pResp, true);
        // The finally block closes the writer even if writing the gen element throws.
        try{
          writeInfoGen(vWriter, vDialog.getInfoGen(), pReq, vDialog);
        } finally{vWriter.close();}
      }
    }
  }

  /**
   * Requires pWriter to be positioned where a new element may start. Without a module it writes a
   * bare <gen/> with no attributes.
   */
  public static void writeInfoGen(IXmlWriter pWriter, SvcWspGenDialog.InfoGen pInfoGen, HttpServletRequest pReq, SvcWspGenDialog pDialog) throws Exception{
    pWriter.writeStartTag("gen");
    IModuleGen vModule = pInfoGen.getModuleGen();
    if(vModule != null){
      pWriter.writeAttribute("code", vModule.hGetCodeModule());
      pWriter.writeAttribute("title", vModule.getGeneratorTitle());
      if(pInfoGen.getUriSubInst() != null) pWriter.writeAttribute("uriSubInst", pInfoGen.getUriSubInst());
      int vStatus = pInfoGen.getDestStatus();
      pWriter.writeAttribute("status", GeneratorStatic.getGenStatusDest(vStatus));
      // Statut de destination verrouillee
      if(vStatus == 5) pWriter.writeAttribute("reason", "destinationLocked");
      
      Date vLastGen = pInfoGen.getLastGen();
      if(vLastGen != null){
        // The lock is held only around the format call.
        synchronized (sFormatDate) {
          pWriter.writeAttribute("lastGen", sFormatDate.format(vLastGen));
        }
      }
      // Uri Publication
      String vUriHome = pInfoGen.getUriPublication();
      if(vUriHome != null){
        pWriter.writeAttribute("uriPub", vUriHome);
      }
      
      
      ISrcNode vDestRoot = pInfoGen.getDestRoot();
      // Chemin physique de publication
      if(vDestRoot != null && !pDialog.getWorkspace().hGetRepository().isServerMode()){
        // Le node qui pointe sur la http home
        String vPathHome = pInfoGen.getDestHomePath();
        ISrcNode vHomeSrc = null;
        // A null or empty home path makes the destination root itself the home node.
        if(vPathHome != null && vPathHome.length() > 0){
          vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
        } else {
          vHomeSrc = vDestRoot;
        }
        // Le mapping physique (contexte local)
        String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
        if(vLocalPath != null) pWriter.writeAttribute("localPathPub", vLocalPath);
      }

      String vUriFileTrace = pInfoGen.getUriFileTrace();
      if(vUriFileTrace != null) pWriter.writeAttribute("uriTraces", vUriFileTrace);
      
      // Type Mime de download
      String vMimeDownload = pInfoGen.getMimeDownload();
      if(vMimeDownload != null){
        pWriter.writeAttribute("mimeDownload", vMimeDownload);
      }
      // Mode de generation
      if(pInfoGen.getDestMode() != null) pWriter.writeAttribute("mode", pInfoGen.getDestMode());
      
      // Skin de generation
      if(pInfoGen.getDestSkin() != null) pWriter.writeAttribute("skin", pInfoGen.getDestSkin());
      
      // Utilisateur de generation
      if(pInfoGen.getDestUser() != null) pWriter.writeAttribute("user", pInfoGen.getDestUser());
      
      // Langue de generation
      if(pInfoGen.getDestLang() != null) pWriter.writeAttribute("lang", pInfoGen.getDestLang());
      
      // props stockees pour la publication (on les envoie en json)
      if(pInfoGen.getStoredGenProps() != null){
        // The pooled builder is handed back by getStringAndFreeStringBuilder, which also returns
        // its text. For example, props {a=1} become the attribute value {"a":"1"}, since every
        // value is written as a JSON string.
        StringBuilder vBuf = PoolBuffers.popStringBuilder();
        IJsonSerializer vJson = new JsonSerializer(vBuf);
        vJson.startObject();
        for(Map.Entry<String, String> vProps : pInfoGen.getStoredGenProps().entrySet()){
          vJson.key(vProps.getKey()).valString(vProps.getValue());
        }
        vJson.endObject();
        pWriter.writeAttribute("storedProps", PoolBuffers.getStringAndFreeStringBuilder(vBuf));
      }
      
      // Once this is true the start tag is closed, so no more attributes can be written and the
      // element must end with </gen>.
      boolean vTagGenOpened = false;
      
      // Skins
      Map<String, ? extends ISkin> vSkins = pInfoGen.getMapSkins();
      if(vSkins != null && vSkins.size() > 0){
        // Closing the start tag here ends the attribute list, which is why every attribute is
        // written above this point.
        pWriter.writeEndOpenTag();
        vTagGenOpened = true;
        for (ISkin vSkin : vSkins.values()) {
          pWriter.writeStartTag("skin");
          pWriter.writeAttribute("code", vSkin.getCode());
          pWriter.writeAttribute("owner", vSkin.getOwner());
          pWriter.writeAttribute("title", vSkin.getTitle());
          // Only a flag is sent; the icon itself is not written.
          if(vSkin.getIcon() != null) pWriter.writeAttribute("hasIcon", "true");
          pWriter.writeEndEmptyTag();
        }
      }
      
      // extras infos
      CharBuffer vExtrasInfos = pInfoGen.getExtrasInfosAsJson();
      if(vExtrasInfos != null){
        // Skins may already have closed the start tag; closing it twice would corrupt the XML.
        if(vTagGenOpened == false){
          pWriter.writeEndOpenTag();
          vTagGenOpened = true;
        }
        pWriter.writeOpenTag("extrasInfos");
        // For an array-backed buffer, the backing array is passed with its offset and limit. Any
        // other buffer goes through the CharBuffer overload.
        if(vExtrasInfos.hasArray()){
          pWriter.characters(vExtrasInfos.array(),vExtrasInfos.arrayOffset(), vExtrasInfos.limit());
        } else {
          pWriter.characters(vExtrasInfos);
        }
        pWriter.writeCloseTag("extrasInfos");
      }
      
      // Children present end the element as </gen>; otherwise the still-open start tag becomes
      // <gen .../>.
      if(vTagGenOpened) pWriter.writeCloseTag("gen");
      else pWriter.writeEndEmptyTag();
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

}
