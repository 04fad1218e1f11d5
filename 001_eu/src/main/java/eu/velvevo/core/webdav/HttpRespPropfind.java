/*
 * Builds the body of a multi-status reply to a PROPFIND. Callers add WebdavResource objects and
 * may switch to names-only mode; xWriteResponses then emits one D:response per resource, in the
 * order they were added. Each response holds the URL-encoded href and one propstat with status
 * 200, listing only the properties the resource actually has.
 */
package eu.velvevo.core.webdav;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.syntax.xml.IXmlWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * La réponse pour une propfind
 * 
 */
public class HttpRespPropfind extends HttpRespMultiStatus {

	protected static final SimpleDateFormat sModifDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	static {
		sModifDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Resources in the order they are written. getResources returns this same list, so anything
	 * added through it is also written.
	 */
	protected ArrayList fResources = null;

	/**
	 * When true, each present property is written as an empty element carrying no value.
	 */
	protected boolean fOnlyNames = false;

	public HttpRespPropfind() {
		fResources = new ArrayList();
	}

	public HttpRespPropfind(int pNbResources) {
		fResources = new ArrayList(pNbResources);
	}

	public List getResources() {
		return fResources;
	}

	public void setOnlyNames(boolean pOnlyNames) {
		fOnlyNames = pOnlyNames;
	}

	public void addResource(WebdavResource pRes) {
		fResources.add(pRes);
	}

	public int getSize() {
		return fResources.size();
	}

	/*
	 * (non-Javadoc)
	 * @see eu.velvevo.core.webdav.HttpRespMultiStatus#xWriteResponses(eu.velvevo.commons.syntax.xml.IXmlWriter, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void xWriteResponses(IXmlWriter pWriter, HttpServletRequest pRequest) throws Exception {

		for (int i = 0; i < fResources.size(); i++) {
			WebdavResource vResource = (WebdavResource) fResources.get(i);

			pWriter.writeOpenTag("D:response");

			// The request's character encoding drives href encoding, falling back to the inherited
			// sEncodingUrl when the request declares none.
			String vEncoding = pRequest.getCharacterEncoding();
			if (vEncoding == null) {
				vEncoding = sEncodingUrl;
			}
			String vUrl = HUrl.encodeUrl(vResource.getPath(), vEncoding);
			pWriter.writeTag("D:href", vUrl);

			pWriter.writeOpenTag("D:propstat");
			pWriter.writeOpenTag("D:prop");

			String vVal = null;
			Date vDate = null;

			vVal = vResource.getResourceType();
			if (vVal != null) {
				// Only the value "collection" in full mode gets a nested D:collection. Any other
				// non-null type, or any type in names-only mode, yields an empty D:resourcetype.
				if (!fOnlyNames && "collection".equals(vVal)) {
					pWriter.writeOpenTag("D:resourcetype");
					pWriter.writeEmptyTag("D:collection");
					pWriter.writeCloseTag("D:resourcetype");
				} else {
					pWriter.writeEmptyTag(WebdavConstant.DAVPROPERTY_RESOURCETYPE_TAGNAME);
				}
			}

			vVal = vResource.getDisplayName();
			if (vVal != null) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag(WebdavConstant.DAVPROPERTY_DISPLAYNAME_TAGNAME);
				} else {
					pWriter.writeTag(WebdavConstant.DAVPROPERTY_DISPLAYNAME_TAGNAME, vVal);
				}
			}

			vDate = vResource.getCreationDate();
			if (vDate != null) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag(WebdavConstant.DAVPROPERTY_CREATIONDATE_TAGNAME);
				} else {
					pWriter.writeTag(WebdavConstant.DAVPROPERTY_CREATIONDATE_TAGNAME, WebdavConstant.formatHttpHeaderDate(vDate));
				}
			}

			vDate = vResource.getModifDate();
			if (vDate != null) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag(WebdavConstant.DAVPROPERTY_GETLASTMODIFIED_TAGNAME);
				} else {
					pWriter.writeTag(WebdavConstant.DAVPROPERTY_GETLASTMODIFIED_TAGNAME, WebdavConstant.formatHttpHeaderDate(vDate));
				}
			}

			long vLength = vResource.getContentLength();
			// A length of 0 is still written as "0"; a negative value such as -1 leaves the
			// property out entirely.
			if (vLength >= 0) {
				if (fOnlyNames) {
					pWriter.writeEmptyTag(WebdavConstant.DAVPROPERTY_GETCONTENTLENGTH_TAGNAME);
				} else {
					pWriter.writeTag(WebdavConstant.DAVPROPERTY_GETCONTENTLENGTH_TAGNAME, Long.toString(vLength));
				}
			}

			pWriter.writeCloseTag("D:prop");

			pWriter.writeTag("D:status", "HTTP/1.1 200 OK");
			pWriter.writeCloseTag("D:propstat");

			pWriter.writeCloseTag("D:response");
		}
	}

}
