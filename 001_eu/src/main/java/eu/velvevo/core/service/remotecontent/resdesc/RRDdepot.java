/*
 * Builds a resource description by asking the depot for it: an api query parameter is appended to
 * the url, and the reply is read as UTF-8 and parsed as JSON straight into the caller's
 * serializer. While parsing, an aliasUrl key is added to the first object opened. On an http error
 * a small object is written by hand instead, and true is still returned. A transform error or any
 * other exception returns false, and only the latter logs a warning.
 */
package eu.velvevo.core.service.remotecontent.resdesc;

import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonSerializerHandler;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.spi.HttpVolatileException;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.URL;
import java.nio.CharBuffer;

public class RRDdepot extends RemoteResDescBase
{
	/**
	 * Call the depot to get its ResDesc.
	 * On an http error, only the url, the alias and the status are written.
	 */
	@Override
	public boolean fillResDesc(URL pUrl, IJsonSerializer pJson, ISvcRemoteContent pSvc)
	{
		final String vUrlBase = pUrl.toExternalForm();
		String vUrl = vUrlBase
				+ (pUrl.getQuery() == null
						? "?:api:=resDesc"
						: "&:api:=resDesc");
		try
		{
			CharBuffer vBuff = SrcFeatureStreams.getAsCharBuffer(pSvc.getContent(vUrl, false), "UTF-8", 1_000_000);
			// Nothing has been written to pJson yet, so the caller gets false and an untouched
			// serializer.
			if (vBuff == null)
				return false;
			JsonReader vParser = new JsonReader(new JsonSerializerHandler(pJson)
			{
				// Set after the first startObject so that nested objects in the reply get no alias
				// key.
				boolean fStartDone;
				
				@Override
				public void startObject()
				{
					// Called first so the alias key lands inside the object just opened.
					super.startObject();
					if(!fStartDone)
					{
						String vAliasUrl = pSvc.aliasUrl(vUrlBase);
						// This is a reference comparison: the alias is written only when aliasUrl
						// returned a different String instance.
						if (vAliasUrl != vUrlBase)
							pJson.key("aliasUrl").valString(vAliasUrl);
						fStartDone = true;
					}
				}
			});
			vParser.parseValue(vBuff);
		}
		catch (HttpVolatileException e)
		{
			// The reply body is dropped; url, optional alias and status still give the caller a
			// usable description.
			pJson.startObject();
			pJson.key("url").valString(vUrlBase);
			String vAliasUrl = pSvc.aliasUrl(vUrlBase);
			if (vAliasUrl != vUrlBase)
				pJson.key("aliasUrl").valString(vAliasUrl);
			pJson.key("status").valNumber(e.httpCode);
			pJson.endObject();
		}
		catch (TransformVolatileException e)
		{
			// The exception is removed from the log manager and no warning is published.
			LogMgr.removeException(e);
			return false;
		}
		catch (Exception e)
		{
			LogMgr.publishException(e, "Fail to get " + vUrl, ILogMsg.LogType.Warning);
			return false;
		}
		return true;
	}

}
