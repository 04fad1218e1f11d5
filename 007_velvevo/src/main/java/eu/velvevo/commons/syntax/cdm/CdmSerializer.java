/*
 * Writes the notation read by CdmParser, either as an ICdmHandler receiving events or from a tree
 * of Maps, Lists and scalars through serializeCdmObject. That method recurses and turns each node
 * into start/end or property calls on one serializer. fPreviousIsCoat records whether a closing
 * quote was just written, so the next quote gets a separator and the pair isn't read back as an
 * escaped quote. Property names made only of '0'..'z' characters are written bare; any other
 * property name is quoted like a value.
 */
package eu.velvevo.commons.syntax.cdm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdmSerializer implements ICdmHandler {

  protected Appendable fAppendable;
  protected boolean fPreviousIsCoat = false;

  /**
   * The root gets an empty name, so a Map becomes (...), a List *...- and a text just its quoted
   * value. A null pAppendable makes the constructor write to a new StringBuilder, which is
   * returned.
   */
  public static Appendable serializeCdmObject(Object pSource, Appendable pAppendable) throws Exception {
    CdmSerializer vSer = new CdmSerializer(pAppendable);
    serializeCdmObject(pSource, "", vSer); //$NON-NLS-1$
    return vSer.getAppendable();
  }

  protected static void serializeCdmObject(Object pSource, CharSequence pPropertyHolderName, CdmSerializer pSerializer)
      throws Exception {
    // A null node writes nothing, so a map entry whose value is null vanishes entirely.
    if(pSource == null) {
      return;
    }
    if(pSource instanceof CharSequence) {
      pSerializer.property(pPropertyHolderName, (CharSequence) pSource);
    } else if(pSource instanceof Map) {
      pSerializer.startObject(pPropertyHolderName);
      Iterator vIt = ((Map) pSource).entrySet().iterator();
      while(vIt.hasNext()) {
        Map.Entry vEntry = (Map.Entry) vIt.next();
        serializeCdmObject(vEntry.getValue(), vEntry.getKey().toString(), pSerializer);
      }
      pSerializer.endObject();
    } else if(pSource instanceof List) {
      pSerializer.startArray(pPropertyHolderName);
      // Elements get empty names, which writeName skips, so only their values and markers are
      // written.
      for(Object vChild : (List) pSource) {
        serializeCdmObject(vChild, "", pSerializer); //$NON-NLS-1$
      }
      pSerializer.endArray();
    } else {
      pSerializer.property(pPropertyHolderName, pSource.toString());
    }
  }

  public CdmSerializer() {
    fAppendable = new StringBuilder();
  }

  public CdmSerializer(Appendable pAppendable) {
    if(pAppendable == null) {
      fAppendable = new StringBuilder();
    } else {
      fAppendable = pAppendable;
    }
  }

  public Appendable getAppendable() {
    return fAppendable;
  }

  @Override
  public void property(CharSequence pName, CharSequence pValue) throws Exception {
    writeName(pName);
    value(pValue);
  }

  public void value(CharSequence pValue) throws Exception {
    // Without the '.', two values 'a' and 'b' would give 'a''b', read back as the single value
    // a'b. With it, a list of a and b is written as *'a'.'b'-, and the parser skips the '.'.
    if(fPreviousIsCoat) {
      fAppendable.append('.');
    }
    fAppendable.append('\'');
    int l = pValue.length();
    for(int i = 0; i < l; i++) {
      char vC = pValue.charAt(i);
      // Une apostrophe est échappée en la doublant
      if(vC == '\'') {
        fAppendable.append('\'');
      }
      fAppendable.append(vC);
    }
    fAppendable.append('\'');
    fPreviousIsCoat = true;
  }

  /**
   * An empty name writes nothing. A quoted name gets a space after a preceding closing quote and
   * then sets the flag, so a key "my key" with value v is written as 'my key'.'v'.
   */
  protected void writeName(CharSequence pName) throws Exception {
    if(pName.length() == 0) {
      return;
    }
    if(isEscapingNeeded(pName)) {
      if(fPreviousIsCoat) {
        fAppendable.append(' ');
      }
      fAppendable.append('\'');
      int l = pName.length();
      for(int i = 0; i < l; i++) {
        char vC = pName.charAt(i);
        // Une apostrophe est échappée en la doublant
        if(vC == '\'') {
          fAppendable.append('\'');
        }
        fAppendable.append(vC);
      }
      fAppendable.append('\'');
      fPreviousIsCoat = true;
    } else {
      fAppendable.append(pName);
      fPreviousIsCoat = false;
    }
  }

  protected boolean isEscapingNeeded(CharSequence pName) {
    int l = pName.length();
    for(int i = 0; i < l; i++) {
      if(!CdmParser.isNameChar(pName.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void startObject(CharSequence pName) throws Exception {
    fAppendable.append(pName);
    fAppendable.append('(');
    fPreviousIsCoat = false;
  }

  @Override
  public void endObject() throws Exception {
    fAppendable.append(')');
    fPreviousIsCoat = false;
  }

  @Override
  public void startArray(CharSequence pName) throws Exception {
    fAppendable.append(pName);
    fAppendable.append('*');
    fPreviousIsCoat = false;
  }

  @Override
  public void endArray() throws Exception {
    fAppendable.append('-');
    fPreviousIsCoat = false;
  }

}
