/*
 * Holds only string constants and no methods: the attribute keys of a JSON resource description,
 * then the tag values such a description may carry, grouped by a shared name prefix.
 */
package eu.velvevo.core.service.remotecontent.resdesc;

/**
 * RemoteResDesc fill a Json with informations about the remote resource
 *
 */
public interface IRemoteResDesc
{

	// ResDesc attribut name
	public static final String url      = "url";
	public static final String permaUrl = "permaUrl";
	/**
	 * RRDdepot writes an http error code under this same key text, as a number.
	 */
	public static final String status   = "status";
	public static final String type     = "type";
	public static final String length   = "length";
	public static final String title    = "title";
	public static final String tags     = "tags";
	public static final String label    = "label";
	public static final String alts     = "alts";
	public static final String path     = "path";
	// Attribut added when using alias on Url
	public static final String aliasUrl = "aliasUrl";
	/**
	 * Counterpart of aliasUrl for the permaUrl key; RRDdepot writes only the aliasUrl text, and
	 * only when the alias differs.
	 */
	public static final String aliasPermaUrl = "aliasPermaUrl";

	// ResDesc tags 
	public static final String tag_web             = "web";
	public static final String tag_web_embeddable  = "embeddable";
	public static final String tag_web_site        = "site";
	public static final String tag_web_image       = "img";
	public static final String tag_web_video       = "video";
	public static final String tag_web_audio       = "audio";
	public static final String tag_web_binary      = "binary";
	public static final String tag_web_pdf         = "pdf";
	public static final String tag_web_editor      = "editor";
	//
	public static final String tag_body            = "body";
	public static final String tag_body_poster     = "poster";
	public static final String tag_body_metas      = "metas";
	public static final String tag_body_abstract   = "abstract";
	public static final String tag_body_short      = "short";
	public static final String tag_body_full       = "full";
	//
	public static final String tag_quality         = "quality";
	public static final String tag_quality_lowest  = "lowest";
	public static final String tag_quality_fair    = "fair";
	public static final String tag_quality_highest = "highest";
	public static final String tag_quality_adapt   = "adapt";
	
}
