/*
 * Gathers the HTTP and WebDAV names and codes shared by the webdav classes: request headers,
 * method names, DAV property names with their D:-prefixed tag forms, and numeric status codes. A
 * static table maps status codes to reason phrases for getStatusText. formatHttpHeaderDate renders
 * dates in the RFC 1123 pattern through a single shared GMT formatter.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.util.collections.CouplesIntObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Constantes pour le webdav
 * 
 */
public class WebdavConstant {

	/**
	 * Namespace du DAV
	 */
	public static final String NS_DAV = "DAV:";

	// Headers requests
	public static final String HEAD_DEPTH = "Depth";
	public static final String HEAD_DESTINATION = "Destination";
	public static final String HEAD_OVERWRITE = "Overwrite";
	/**
	 * WebdavDialogBase uses this as the starting value of fParamDepth until setParamDepth supplies
	 * another.
	 */
	public static final int HEAD_DEPTH_INFINITY = 100;

	// Valeurs Overwrite
	public static final String HEAD_OVERWRITE_TRUE = "T";
	public static final String HEAD_OVERWRITE_FALSE = "F";

	// Methods. on ajoute HEAD et TRACE pour compléter...
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_PROPFIND = "PROPFIND";
	public static final String METHOD_PROPPATCH = "PROPPATCH";
	public static final String METHOD_MKCOL = "MKCOL";
	public static final String METHOD_COPY = "COPY";
	public static final String METHOD_MOVE = "MOVE";
	public static final String METHOD_LOCK = "LOCK";
	public static final String METHOD_UNLOCK = "UNLOCK";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_OPTIONS = "OPTIONS";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_TRACE = "TRACE";

	// Propriétés DAV
	public static final String DAVPROPERTY_CREATIONDATE = "creationdate";
	/**
	 * The _TAGNAME forms carry the D: prefix that HttpRespPropfind writes. Only creationdate,
	 * displayname, resourcetype, getcontentlength and getlastmodified have one.
	 */
	public static final String DAVPROPERTY_CREATIONDATE_TAGNAME = "D:creationdate";
	public static final String DAVPROPERTY_DISPLAYNAME = "displayname";
	public static final String DAVPROPERTY_DISPLAYNAME_TAGNAME = "D:displayname";
	public static final String DAVPROPERTY_RESOURCETYPE = "resourcetype";
	public static final String DAVPROPERTY_RESOURCETYPE_TAGNAME = "D:resourcetype";
	public static final String DAVPROPERTY_GETCONTENTLENGTH = "getcontentlength";
	public static final String DAVPROPERTY_GETCONTENTLENGTH_TAGNAME = "D:getcontentlength";
	public static final String DAVPROPERTY_GETCONTENTTYPE = "getcontenttype";
	public static final String DAVPROPERTY_GETLASTMODIFIED = "getlastmodified";
	public static final String DAVPROPERTY_GETLASTMODIFIED_TAGNAME = "D:getlastmodified";
	public static final String DAVPROPERTY_GETCONTENTLANGUAGE = "getcontentlanguage";
	public static final String DAVPROPERTY_GETETAG = "getetag";
	public static final String DAVPROPERTY_SOURCE = "source";
	public static final String DAVPROPERTY_LOCKDISCOVERY = "lockdiscovery";
	public static final String DAVPROPERTY_SUPPORTEDLOCK = "supportedlock";

	/**
	 * Status code Les codes sont repris de ServletBase<br/> et complétés si besoin.
	 */
	public static final int SC_OK = 200;
	public static final int SC_CREATED = 201;
	public static final int SC_ACCEPTED = 202;
	public static final int SC_NO_CONTENT = 204;
	public static final int SC_MOVED_PERMANENTLY = 301;
	public static final int SC_MOVED_TEMPORARILY = 302;
	/**
	 * SC_FOUND shares 302 with SC_MOVED_TEMPORARILY, and the table registers 302 only once, so
	 * getStatusText(302) returns "Moved Temporarily".
	 */
	public static final int SC_FOUND = 302;
	/**
	 * 303 and 307 get no entry in the table below, so getStatusText returns an empty string for
	 * them.
	 */
	public static final int SC_SEE_OTHER = 303;
	public static final int SC_NOT_MODIFIED = 304;
	public static final int SC_TEMPORARY_REDIRECT = 307;
	public static final int SC_BAD_REQUEST = 400;
	public static final int SC_UNAUTHORIZED = 401;
	public static final int SC_FORBIDDEN = 403;
	public static final int SC_NOT_FOUND = 404;
	public static final int SC_INTERNAL_SERVER_ERROR = 500;
	public static final int SC_NOT_IMPLEMENTED = 501;
	public static final int SC_BAD_GATEWAY = 502;
	public static final int SC_SERVICE_UNAVAILABLE = 503;

	// Ajouts par rapport à ServletBase
	public static final int SC_CONTINUE = 100;
	public static final int SC_METHOD_NOT_ALLOWED = 405;
	public static final int SC_CONFLICT = 409;
	public static final int SC_PRECONDITION_FAILED = 412;
	public static final int SC_REQUEST_TOO_LONG = 413;
	public static final int SC_UNSUPPORTED_MEDIA_TYPE = 415;

	// Ajouts spécifiques webdav
	public static final int SC_UNPROCESSABLE_ENTITY = 422;
	/**
	 * Both 418 and 422 map to the reason "Unprocessable Entity" in the table below.
	 */
	public static final int SC_DAV_UNPROCESSABLE_ENTITY = 418;
	public static final int SC_INSUFFICIENT_SPACE_ON_RESOURCE = 419;
	public static final int SC_METHOD_FAILURE = 420;

	public static final int SC_MULTI_STATUS = 207; // webdav
	public static final int SC_LOCKED = 423; // webdav

	/**
	 * Pattern pour formatter la date sur un header http
	 */
	public static final String DATEFORMAT_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Maps each status code to its reason phrase. The static block below fills it once at class
	 * initialisation; xAddStatusCodeMap is private and is called only from there.
	 */
	private static CouplesIntObject sMapStatusCodes = new CouplesIntObject();
	static {
		xAddStatusCodeMap(SC_OK, "OK");
		xAddStatusCodeMap(SC_CREATED, "Created");
		xAddStatusCodeMap(SC_ACCEPTED, "Accepted");
		xAddStatusCodeMap(SC_NO_CONTENT, "No Content");
		xAddStatusCodeMap(SC_MOVED_PERMANENTLY, "Moved Permanently");
		xAddStatusCodeMap(SC_MOVED_TEMPORARILY, "Moved Temporarily");
		xAddStatusCodeMap(SC_NOT_MODIFIED, "Not Modified");
		xAddStatusCodeMap(SC_BAD_REQUEST, "Bad Request");
		xAddStatusCodeMap(SC_UNAUTHORIZED, "Unauthorized");
		xAddStatusCodeMap(SC_FORBIDDEN, "Forbidden");
		xAddStatusCodeMap(SC_NOT_FOUND, "Not Found");
		xAddStatusCodeMap(SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
		xAddStatusCodeMap(SC_NOT_IMPLEMENTED, "Not Implemented");
		xAddStatusCodeMap(SC_BAD_GATEWAY, "Bad Gateway");
		xAddStatusCodeMap(SC_SERVICE_UNAVAILABLE, "Service Unavailable");

		xAddStatusCodeMap(SC_CONTINUE, "Continue");
		xAddStatusCodeMap(SC_METHOD_NOT_ALLOWED, "Method Not Allowed");
		xAddStatusCodeMap(SC_CONFLICT, "Conflict");
		xAddStatusCodeMap(SC_PRECONDITION_FAILED, "Precondition Failed");
		xAddStatusCodeMap(SC_REQUEST_TOO_LONG, "Request Too Long");
		xAddStatusCodeMap(SC_UNSUPPORTED_MEDIA_TYPE, "Unsupported Media Type");
		xAddStatusCodeMap(SC_UNPROCESSABLE_ENTITY, "Unprocessable Entity");

		xAddStatusCodeMap(SC_MULTI_STATUS, "Multi-Status");
		xAddStatusCodeMap(SC_DAV_UNPROCESSABLE_ENTITY, "Unprocessable Entity");
		xAddStatusCodeMap(SC_INSUFFICIENT_SPACE_ON_RESOURCE, "Insufficient Space On Resource");
		xAddStatusCodeMap(SC_METHOD_FAILURE, "Method Failure");
		xAddStatusCodeMap(SC_LOCKED, "Locked");
	}

	/**
	 * Retourne le texte associé au status code
	 * 
	 * @return chaîne vide si non connu.
	 */
	public static String getStatusText(int pHttpStatusCode) {
		// A code with no entry gives a null lookup, which becomes an empty string so callers such
		// as HttpRespSimpleStatus can concatenate the result without a null check. For example,
		// 999 yields an empty string.
		String vStr = (String) sMapStatusCodes.getOneValueByKey(pHttpStatusCode);
		return vStr == null ? "" : vStr;
	}

	private static void xAddStatusCodeMap(int pKey, String pVal) {
		sMapStatusCodes.addCouple(pKey, pVal);
	}

	/**
	 * SimpleDateFormat is not thread-safe, so this single instance is used only inside the
	 * synchronized block in formatHttpHeaderDate.
	 */
	static private SimpleDateFormat sDateFormat = new SimpleDateFormat(DATEFORMAT_RFC1123, Locale.US);
	static {
		// Fixing the zone to GMT makes the output independent of the server's default zone. For
		// example, a Date at epoch 0 formats as "Thu, 01 Jan 1970 00:00:00 GMT".
		sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Formate une date pour être écrite dans un header http (cf. DATEFORMAT_RFC1123)
	 */
	public static String formatHttpHeaderDate(Date pDate) {
		// Locking on the formatter serialises concurrent callers, whose interleaved use would
		// otherwise corrupt its shared calendar state.
		synchronized (sDateFormat) {
			return sDateFormat.format(pDate);
		}
	}

	/**
	 * Formate une date pour être écrite dans un header http (cf. DATEFORMAT_RFC1123)<br/> Date en long: délégation à Date(long)
	 */
	public static String formatHttpHeaderDate(long pDate) {
		// Milliseconds since the epoch are wrapped in a Date and formatted by the overload above,
		// so both overloads share the same lock and formatter.
		return formatHttpHeaderDate(new Date(pDate));
	}

}
