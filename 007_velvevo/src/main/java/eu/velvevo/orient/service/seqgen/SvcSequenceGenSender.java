/*
 * HTTP sender that answers a sequence request with the next counter value as a JSON object, for
 * example {"nextValue": 42}. The database service code and the sequence key come from service
 * attributes. The counter manager is looked up on the thread-local database by that key, and if
 * absent it is created, configured and added to the driver. Any failure is only logged, and the
 * writer is closed in finally.
 */
package eu.velvevo.orient.service.seqgen;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.generic.SvcGenericDialog;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.counter.CounterMgr;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSequenceGenSender extends SenderHttpResponseBase {
  @Override
  public void xSendDialogResult(final IDialog pDialog, final HttpServletRequest pReq, final HttpServletResponse pResp) throws Exception {
    final SvcGenericDialog vDialog = (SvcGenericDialog)pDialog;
    // The content type is set before the writer is obtained, so the UTF-8 charset applies to it.
    pResp.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
    final Writer vWriter = getWriterUTF8(pResp);
    final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try{
      final String vCdDb = vDialog.getSvcAttribute("codeServiceDb"); //$NON-NLS-1$
      // A missing service, or one that is not an ISvcDbDriver, raises an exception that the catch
      // below only logs.
      final IDbDriver vDriver = ((ISvcDbDriver)vDialog.getUniverse().getService(vCdDb)).getDbDriver();
      final IDatabase vDb = vDriver.getThreadLocalDatabase();
      final String vKeySequence = vDialog.getSvcAttribute("keySequence"); //$NON-NLS-1$
      CounterMgr vCounterMgr = (CounterMgr)vDb.getManager(vKeySequence);
      // startValue and offsetBySeries are read only on this creation path, never for a manager
      // that already exists.
      if(vCounterMgr == null) {
        vCounterMgr = new CounterMgr(vKeySequence,vDriver);
        final String vStartValue = vDialog.getSvcAttribute("startValue"); //$NON-NLS-1$
        if(vStartValue!=null) {
          // A non-numeric value throws NumberFormatException before any JSON is written.
          vCounterMgr.setStartValue(Long.parseLong(vStartValue));
        }
        final String vOffsetBySeries = vDialog.getSvcAttribute("offsetBySeries"); //$NON-NLS-1$
        if(vOffsetBySeries != null) {
          vCounterMgr.setOffsetBySeries(Integer.parseInt(vOffsetBySeries));
        }
        // The new manager is added to the driver, while the lookup above goes through the
        // database.
        vDriver.addManager(vCounterMgr);
      }
      vJsonWriter.startObject();
      vJsonWriter.key("nextValue").valNumber(vCounterMgr.nextValue());
      vJsonWriter.endObject();
    } catch(final Exception ex){
      // No error status is sent; the response just ends with whatever was written before the
      // failure.
      LogMgr.publishException(ex,"Getting sequence failed.");
    } finally {
      vWriter.close();
    }
  }
}
