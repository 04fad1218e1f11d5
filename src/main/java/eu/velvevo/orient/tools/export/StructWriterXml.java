package eu.velvevo.orient.tools.export;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;

import java.util.Base64;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * {@link IStructWriter} writing the calls it receives as XML elements, for people and for
 * {@link XmlImportHelper}, which writes them again to rebuild the binary form: a value is a "v"
 * element (attributes "struct", the full struct id, and "name"), each datum an element named by its
 * type (byte, bool, short, int, long, dynInt, dynLong, str, chars, bytes, raw), byte arrays in base 64. A
 * label given by {@link #info(String)} is the "info" attribute of the next element.
 */
public class StructWriterXml implements IStructWriter {

  public static final String ELT_VALUE = "v";

  protected final ContentHandler fOut;
  /**
   * One-shot label, consumed by the next element.
   */
  protected String fInfo;

  public StructWriterXml(ContentHandler pOut) {
    fOut = pOut;
  }

  protected AttributesImpl newAttributes() {
    AttributesImpl vAtts = new AttributesImpl();
    if(fInfo != null) {
      vAtts.addAttribute("", "info", "info", "CDATA", fInfo);
      // Cleared, so that a label applies to one element only.
      fInfo = null;
    }
    return vAtts;
  }

  protected void writeData(String pElement, String pText) {
    try {
      fOut.startElement("", pElement, pElement, newAttributes());
      // No text node for an empty string, so null and "" give the same element.
      if(pText != null && pText.length() > 0) fOut.characters(pText.toCharArray(), 0, pText.length());
      fOut.endElement("", pElement, pElement);
    } catch(SAXException e) {
      // IStructWriter methods declare no checked exception, so the SAXException is tunneled.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void startValue(IStruct<?> pStruct, int pEstimatedLen) {
    // Taken first, so that a pending label goes on the value element.
    AttributesImpl vAtts = newAttributes();
    vAtts.addAttribute("", "struct", "struct", "CDATA", pStruct.getFullStructId());
    vAtts.addAttribute("", "name", "name", "CDATA", pStruct.getStructName());
    try {
      fOut.startElement("", ELT_VALUE, ELT_VALUE, vAtts);
    } catch(SAXException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void endValue(IStruct<?> pStruct) {
    try {
      // pStruct is not written. Nesting relies on balanced startValue/endValue calls.
      fOut.endElement("", ELT_VALUE, ELT_VALUE);
    } catch(SAXException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void addAsByte(byte pValue) {
    writeData("byte", Byte.toString(pValue));
  }

  @Override
  public void addAsBoolean(boolean pValue) {
    writeData("bool", Boolean.toString(pValue));
  }

  @Override
  public void addAsShort(short pValue) {
    writeData("short", Short.toString(pValue));
  }

  @Override
  public void addAsInteger(int pValue) {
    writeData("int", Integer.toString(pValue));
  }

  @Override
  public void addAsLong(long pValue) {
    writeData("long", Long.toString(pValue));
  }

  @Override
  public void addAsIntDynLength(int pValue) {
    writeData("dynInt", Integer.toString(pValue));
  }

  @Override
  public void addAsLongDynLength(long pValue) {
    writeData("dynLong", Long.toString(pValue));
  }

  @Override
  public void addAsString(CharSequence pValue) {
    writeData("str", pValue != null ? pValue.toString() : "");
  }

  @Override
  public void addAsChars(CharSequence pValue) {
    writeData("chars", pValue != null ? pValue.toString() : "");
  }

  @Override
  public void addAsByteArray(byte[] pValue) {
    // A null array gives an empty element, like a zero-length one.
    writeData("bytes", pValue != null ? Base64.getEncoder().encodeToString(pValue) : "");
  }

  @Override
  public void addAsValue(IValue<?> pValue) {
    // The value writes itself into this writer, which gives nested "v" elements.
    pValue.writeValue(this);
  }

  /**
   * A null value is written as ValueNull.NULL, so an element is always produced.
   */
  @Override
  public void addAsValueOrNull(IValue<?> pValue) {
    (pValue != null ? pValue : ValueNull.NULL).writeValue(this);
  }

  @Override
  public void writeBytes(byte[] pBytes, int pOffset, int pLen) {
    // Copies only the range, because the encoder takes a whole array: offset 2 and length 3 of a
    // 10-byte array encode 3 bytes.
    byte[] vBytes = new byte[pLen];
    System.arraycopy(pBytes, pOffset, vBytes, 0, pLen);
    writeData("raw", Base64.getEncoder().encodeToString(vBytes));
  }

  @Override
  public boolean isForHumanRead() {
    return true;
  }

  @Override
  public void info(String pInfo) {
    fInfo = pInfo;
  }
}
