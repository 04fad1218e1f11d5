package eu.velvevo.orient.tools.export;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;
import eu.velvevo.orient.utils.collection.IRecordFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Exports records as XML: a "record" element (attributes "rid", "version", "type") holding, for a
 * record struct, its body written by a {@link StructWriterXml} (root value, count of the reverse
 * links collections, these collections), and for another record its bytes in base 64 ("raw"). The
 * document is ended when its root element is.
 */
public class XmlExportHelper {

  protected final ContentHandler fOut;
  /**
   * Consumed and replaced by the next startElement().
   */
  protected AttributesImpl fPendingAtts = new AttributesImpl();
  /**
   * Element nesting depth. The document ends when it returns to 0.
   */
  protected int fDepth;

  public XmlExportHelper(OutputStream pOut, OutputFormat pFormat) {
    try {
      fOut = new XMLSerializer(pOut, pFormat).asContentHandler();
      // The document is started here, so each helper writes a single document.
      fOut.startDocument();
    } catch(IOException | SAXException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Adds an attribute to the next element started.
   */
  public void addAttribute(String pName, String pValue) {
    // A null value adds no attribute at all.
    if(pValue != null) fPendingAtts.addAttribute("", pName, pName, "CDATA", pValue);
  }

  public void startElement(String pName) {
    try {
      AttributesImpl vAtts = fPendingAtts;
      // Replaced rather than cleared, so that the attributes handed to the serializer are not
      // changed afterwards.
      fPendingAtts = new AttributesImpl();
      fOut.startElement("", pName, pName, vAtts);
      fDepth++;
    } catch(SAXException e) {
      throw TunneledException.wrap(e);
    }
  }

  public void endElement(String pName) {
    try {
      fOut.endElement("", pName, pName);
      fDepth--;
      // Records and clusters must sit inside a root element started by the caller, or the document
      // ends after the first of them.
      if(fDepth == 0) fOut.endDocument();
    } catch(SAXException e) {
      throw TunneledException.wrap(e);
    }
  }

  public void exportRecordStruct(IRecordStruct<?> pRecord) {
    // The values are all decoded, so that they are written in detail.
    ((IRecordStruct.IRecordStructInternal) pRecord).accept(new IValueVisitor() {
      @Override
      public Result visitValue(IValue<?> pValue) {
        return Result.gotoNext;
      }
    });
    addAttribute("rid", pRecord.getIdentity().toString());
    // The record version, as a decimal int.
    addAttribute("version", Integer.toString(pRecord.getVersion()));
    addAttribute("type", "struct");
    startElement("record");
    StructWriterXml vWriter = new StructWriterXml(fOut);
    // A record without a root value still gets a null value element.
    vWriter.addAsValueOrNull(pRecord.getValue());
    if(pRecord instanceof RecordStruct) {
      java.util.List<IValue<?>> vRevLinks = ((RecordStruct) pRecord).getAllRevLinks();
      // With no reverse links, neither the count nor the label is written.
      if(!vRevLinks.isEmpty()) {
        vWriter.info("revLinks");
        // The count comes before the collections so that a reader knows how many values follow.
        vWriter.addAsIntDynLength(vRevLinks.size());
        for(IValue<?> vValue : vRevLinks) {
          vWriter.addAsValue(vValue);
        }
      }
    }
    endElement("record");
  }

  public void exportRecord(ORecordInternal<?> pRecord) {
    if(pRecord instanceof IRecordStruct) {
      exportRecordStruct((IRecordStruct<?>) pRecord);
      return;
    }
    addAttribute("rid", pRecord.getIdentity().toString());
    addAttribute("version", Integer.toString(pRecord.getVersion()));
    // The record type byte as a character, e.g. 'b'.
    addAttribute("type", Character.toString((char) pRecord.getRecordType()));
    startElement("record");
    byte[] vBytes = pRecord.toStream();
    // A record without a stream gives an empty "raw" element.
    new StructWriterXml(fOut).writeBytes(vBytes != null ? vBytes : new byte[0], 0, vBytes != null ? vBytes.length : 0);
    endElement("record");
  }

  /**
   * A reference to a record not found.
   */
  public void exportNullRecord(String pRefRecord) {
    addAttribute("ref", pRefRecord);
    addAttribute("null", "true");
    startElement("record");
    endElement("record");
  }

  public void exportCluster(IDatabase pDb, String pCluster, int pOffset, int pLimit) {
    exportCluster(pDb, pCluster, null, pOffset, pLimit);
  }

  /**
   * Exports the records of a cluster accepted by the filter (all if null): pOffset are skipped, then
   * pLimit at most are exported (all if negative).
   */
  public void exportCluster(IDatabase pDb, String pCluster, IRecordFilter pFilter, int pOffset, int pLimit) {
    addAttribute("name", pCluster);
    addAttribute("id", Integer.toString(pDb.getClusterIdByName(pCluster)));
    // The count is of the whole cluster, before the filter, the offset and the limit.
    addAttribute("count", Long.toString(pDb.countClusterElements(pCluster)));
    startElement("cluster");
    int vSkipped = 0;
    int vExported = 0;
    ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(pCluster);
    // The limit is checked before reading a record: pLimit 0 exports none, a negative one exports
    // all.
    while(vIt.hasNext() && (pLimit < 0 || vExported < pLimit)) {
      ORecordInternal<?> vRecord = vIt.next();
      // Filtered first, so the offset counts accepted records: offset 10 with limit 5 exports the
      // 11th to 15th accepted ones.
      if(pFilter != null && !pFilter.acceptRecord(vRecord)) continue;
      if(vSkipped < pOffset) {
        vSkipped++;
        continue;
      }
      exportRecord(vRecord);
      vExported++;
    }
    endElement("cluster");
  }

  /**
   * @return the bytes of a "raw" element.
   */
  static byte[] decodeRaw(String pText) {
    // Trimmed for the whitespace that indentation may add around the text.
    return Base64.getDecoder().decode(pText.trim());
  }
}
