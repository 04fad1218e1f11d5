/*
 * Parses the whole XML stream with one SAX handler before any database call, collecting for each
 * record to import its rid and the bytes rebuilt by a StructWriter. Value elements nest: each
 * opening one starts a struct on the writer and is pushed on a stack, so that each closing one
 * ends the struct it opened. Text is gathered between tags and read at each closing tag as the
 * content of a primitive element. Updates are applied only after parsing succeeds, so a malformed
 * document or an unknown struct changes nothing; a failure during the updates rolls the
 * transaction back.
 */
package eu.velvevo.orient.tools.export;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Updates records from the XML of {@link XmlExportHelper}: each "record" element with a "rid" is
 * written again into the binary form and replaces the content of the record. The records are
 * updated in one transaction.
 */
public class XmlImportHelper {

  /**
   * Incremented once per saved record and never reset, so it adds up over several calls on the
   * same helper and still counts records saved before a rollback.
   */
  protected int fCountUpdated;

  public int getCountUpdated() {
    return fCountUpdated;
  }

  public void updateFromXml(InputStream pInput, final IDatabase pDb) throws Exception {
    // Pairs {rid string, record bytes} in document order, filled by the handler and read only
    // after parsing ends.
    final ArrayList<Object[]> vRecords = new ArrayList<>();
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace awareness makes the parser fill pLocalName, which the handler compares with
    // element names.
    vFactory.setNamespaceAware(true);
    // These features make the parser refuse any DOCTYPE and never load external entities.
    vFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    vFactory.newSAXParser().parse(pInput, new DefaultHandler() {
      // Null outside a record to import; the value and primitive branches check it, so the content
      // of a record with no rid or null="true" is ignored.
      StructWriter fWriter;
      String fRid;
      // Stack of the structs of the open value elements.
      ArrayList<IStruct<?>> fStructs = new ArrayList<>();
      // Cleared at each start and end tag, so at a closing tag it holds only the text since the
      // previous tag: for a primitive element, its own content.
      StringBuilder fText = new StringBuilder();

      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        fText.setLength(0);
        if(pLocalName.equals("record")) {
          fRid = "true".equals(pAtts.getValue("null")) ? null : pAtts.getValue("rid");
          fWriter = fRid != null ? new StructWriter() : null;
        } else if(fWriter != null && pLocalName.equals(StructWriterXml.ELT_VALUE)) {
          IStruct<?> vStruct = StructProvider.getStructByFullId(pAtts.getValue("struct"));
          // Throwing here aborts the parse, so no record of the document is updated.
          if(vStruct == null) throw new ScException("Unknown struct " + pAtts.getValue("struct") + " in record " + fRid);
          fStructs.add(vStruct);
          fWriter.startValue(vStruct, 0);
        }
      }

      @Override
      public void characters(char[] pCh, int pStart, int pLength) {
        fText.append(pCh, pStart, pLength);
      }

      @Override
      public void endElement(String pUri, String pLocalName, String pQName) {
        if(pLocalName.equals("record")) {
          // Only a record with a rid produced a writer, so only such records are queued.
          if(fWriter != null) vRecords.add(new Object[] {fRid, fWriter.toBytes()});
          fWriter = null;
          return;
        }
        if(fWriter == null) return;
        String vText = fText.toString();
        fText.setLength(0);
        switch(pLocalName) {
          case StructWriterXml.ELT_VALUE:
            fWriter.endValue(fStructs.remove(fStructs.size() - 1));
            break;
          case "byte":
            // Numbers are trimmed so surrounding whitespace is allowed; a malformed number throws
            // and aborts the whole import.
            fWriter.addAsByte(Byte.parseByte(vText.trim()));
            break;
          case "bool":
            fWriter.addAsBoolean(Boolean.parseBoolean(vText.trim()));
            break;
          case "short":
            fWriter.addAsShort(Short.parseShort(vText.trim()));
            break;
          case "int":
            fWriter.addAsInteger(Integer.parseInt(vText.trim()));
            break;
          case "long":
            fWriter.addAsLong(Long.parseLong(vText.trim()));
            break;
          case "dynInt":
            fWriter.addAsIntDynLength(Integer.parseInt(vText.trim()));
            break;
          case "dynLong":
            fWriter.addAsLongDynLength(Long.parseLong(vText.trim()));
            break;
          case "str":
            // String content is kept untrimmed, so leading and trailing spaces are part of the
            // value.
            fWriter.addAsString(vText);
            break;
          case "chars":
            fWriter.addAsChars(vText);
            break;
          case "bytes":
            fWriter.addAsByteArray(Base64.getDecoder().decode(vText.trim()));
            break;
          case "raw": {
            // The decoded bytes go into the writer unchanged.
            byte[] vBytes = XmlExportHelper.decodeRaw(vText);
            fWriter.writeBytes(vBytes, 0, vBytes.length);
            break;
          }
          // Any other element, such as a record's container, adds nothing.
          default:
        }
      }
    });
    pDb.begin();
    try {
      for(Object[] vRecord : vRecords) {
        String vRid = (String) vRecord[0];
        // A leading '#' is dropped: "#12:3" and "12:3" both give the record id 12:3.
        ORecordInternal<?> vLoaded = pDb.load(new ORecordId(vRid.startsWith("#") ? vRid.substring(1) : vRid));
        if(vLoaded == null) throw new ScException("Record not found: " + vRid);
        vLoaded.fromStream((byte[]) vRecord[1]);
        // Marks the record as changed so that save writes the new content.
        vLoaded.setDirty();
        pDb.save(vLoaded);
        fCountUpdated++;
      }
    } catch(Exception e) {
      pDb.rollback();
      throw e;
    }
    pDb.commit();
  }
}
