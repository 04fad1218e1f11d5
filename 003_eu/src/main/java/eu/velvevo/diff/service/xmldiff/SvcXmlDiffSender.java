/*
 * Writes a diff dialog's outcome as an HTTP response. A recorded error becomes a 500 reply;
 * otherwise every difference is serialized as UTF-8 XML inside one sd:diff root element in the
 * "velvevo.eu:diff:1.0" namespace. It is the dialog's default result sender, shared as one
 * instance.
 */
package eu.velvevo.diff.service.xmldiff;

import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.diff.bcd.api.IDifference;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcXmlDiffSender extends SenderHttpResponseBase {
        public static final SvcXmlDiffSender SINGLETON = new SvcXmlDiffSender();

        @Override
        public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
                SvcXmlDiffDialog vDialog = (SvcXmlDiffDialog)pDialog;
                // The error is checked first because getDiff is not set when execution failed.
                if(vDialog.getError()!=null) {
                        sendError500(vDialog.getError(), pResp);
                        return;
                }
                List<IDifference> vDifferences = vDialog.getDiff();
                pResp.setContentType("text/xml; charset=UTF-8");
                try {
                        // One attribute object is used for the root element and handed to the
                        // writer of every difference.
                        SaxAttributes vAtts = new SaxAttributes(8);
                        OutputStreamWriter vWriter = new OutputStreamWriter(pResp.getOutputStream(), StandardCharsets.UTF_8);
                        OutputFormat vFormat = new OutputFormat();
                        XMLSerializer vXmlSerializer = new XMLSerializer(vWriter, vFormat);
                        vXmlSerializer.autoDeclareNamespaces(true);
                        vXmlSerializer.startDocument();
                        vXmlSerializer.startElement("velvevo.eu:diff:1.0", "diff", "sd:diff", vAtts);
                        for(IDifference vDiff : vDifferences) {
                                // Each difference writes its own XML into the serializer, using
                                // the shared attributes and output format.
                                vDiff.toXmlB2C(vXmlSerializer, vAtts, IDifference.EXpMode.wildcard, vFormat);
                        }
                        vXmlSerializer.endElement("velvevo.eu:diff:1.0", "diff", "sd:diff");
                        vXmlSerializer.endDocument();
                        // Closing the writer flushes the UTF-8 bytes it has buffered into the
                        // response stream.
                        vWriter.close();
                } catch (Exception e) {
                    // A write failure is printed and replaced by a generic exception whose message
                    // does not carry the cause.
                    e.printStackTrace();
                    throw LogMgr.newException("Diff result writing error");
                }
        }
}
