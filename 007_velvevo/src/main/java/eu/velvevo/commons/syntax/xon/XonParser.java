/*
 * Parses an XML encoding of JSON-like values into plain Java objects: o becomes a HashMap, a an
 * ArrayList, s a String, n an Integer or Double, true and false Booleans, and null or any other
 * tag null. XonSaxHandler keeps a stack of open containers whose bottom entry is the result. Each
 * finished value is attached to the top container: added to a list, or put into a map under the
 * key from a k attribute. Each parseValue overload takes a pooled reader, registers a fresh
 * handler, parses, and returns the root.
 */
package eu.velvevo.commons.syntax.xon;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XonParser {

  /**
   * The handler compares names with ==, so they match only when the reader delivers the same
   * interned String instances as these literals.
   */
  public static final String TAG_OBJECT = "o";
  public static final String TAG_ARRAY = "a";
  public static final String TAG_FIELD = "f";
  public static final String TAG_STRING = "s";
  public static final String TAG_NUMBER = "n";
  public static final String TAG_TRUE = "true";
  public static final String TAG_FALSE = "false";
  public static final String TAG_NULL = "null";
  public static final String ATT_KEY = "k";
  
  public static class XonSaxHandler extends FragmentSaxHandlerBase implements IObjectLoader<Object> {
    /**
     * Holds the text seen since the latest s or n start tag, which resets it.
     */
    protected StringBuilder fSb = new StringBuilder();
    /**
     * Open containers, with the root at index 0; the root is never popped, and a top-level scalar
     * is pushed here as the root.
     */
    protected ArrayList<Object> fStack = new ArrayList<Object>(12);
    protected int fPos = -1;
    /**
     * Key for the next value put into a map; it is cleared only when a map consumes it.
     */
    protected String fCurrentKey;
    
    @Override
    public Object getLoadedObject() {
      return fStack.isEmpty() ? null : fStack.get(0);
    }
    
    /**
     * Pre-seeds the root as a map filled from the given attributes, so the parsed top element is
     * put inside it rather than becoming the root. It throws once anything is on the stack, so it
     * must be called before parsing.
     */
    public XonSaxHandler startObject(Attributes pAttributes) {
      if(fStack.size()>0){
        throw new ScException("Parsing already started.");
      }
      HashMap vMap = new HashMap<>();
      fStack.add(vMap);
      if(pAttributes != null) {
        for(int i=0;i<pAttributes.getLength(); i++) {
          vMap.put(pAttributes.getQName(i), getValue(pAttributes.getValue(i)));
        }
      }
      return this;
    }
    
    public XonSaxHandler startArray() {
      if(fStack.size()>0){
        throw new ScException("Parsing already started.");
      }
      fStack.add(new ArrayList<>());
      return this;
    }
    
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      // A pending key is kept: in <f k="x"><s>v</s></f>, the f element sets x and the s inside it
      // uses x.
      if(fCurrentKey==null) {
        fCurrentKey = pAttributes.getValue(ATT_KEY);
      }
      if(pLocalName == TAG_ARRAY) {
        Object vNewObj = new ArrayList<>();
        if(fStack.size()>0) {
          Object vParent = fStack.get(fStack.size()-1);
          if(vParent.getClass() == ArrayList.class) {
            ((ArrayList)vParent).add(vNewObj);
          } else {
            if(fCurrentKey==null) {
              throw new ScException("Field key not defined in an object context.");
            }            
            ((HashMap)vParent).put(fCurrentKey, vNewObj);
            fCurrentKey = null;
          }
        }      
        fStack.add(vNewObj);        
      } else if(pLocalName == TAG_OBJECT) {
        HashMap vNewObj = new HashMap<>();
        if(fStack.size()>0) {
          Object vParent = fStack.get(fStack.size()-1);
          if(vParent.getClass() == ArrayList.class) {
            ((ArrayList)vParent).add(vNewObj);
          } else {
            if(fCurrentKey==null) {
              throw new ScException("Field key not defined in an object context.");
            }            
            ((HashMap)vParent).put(fCurrentKey, vNewObj);
            fCurrentKey = null;
          }
        }
        fStack.add(vNewObj);
        // Other attributes of an o element become String fields of the map; k is skipped because
        // it names the map itself.
        for(int i=0; i<pAttributes.getLength(); i++) {
          String vK= pAttributes.getQName(i);
          if(vK != ATT_KEY)
            vNewObj.put(vK, getValue(pAttributes.getValue(i)));
        }
      } else if(pLocalName == TAG_STRING || pLocalName == TAG_NUMBER) {
        // accumulate characters
        fSb.setLength(0);
      }
      return false;
    }
    
    @Override
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
      // Ending a container pops it unless it is the root, which getLoadedObject still needs; f
      // elements add nothing.
      if(pLocalName == TAG_ARRAY || pLocalName == TAG_OBJECT) {
        if(fStack.size()>1) {
          fStack.remove(fStack.size()-1);
        }
      } else if(pLocalName != TAG_FIELD) {
        Object vNewObj;
        if(pLocalName == TAG_STRING) {
          vNewObj = getValue(fSb.toString());
        } else if(pLocalName == TAG_NUMBER) {
          String vNum = getValue(fSb.toString());
          try {
            int vNumLength = vNum.length();
            // Only the first digit is checked: a 0 followed directly by another digit is rejected,
            // so 010 and -01 fail while 0, 0.5 and 10 pass.
            for (int i = 0; i < vNumLength;i++) {
              char c = vNum.charAt(i);
              if(Character.isDigit(c)) {
                // reject leading zeros such as 010 or 020
                if(c == '0' && vNumLength > i+1 && Character.isDigit(vNum.charAt(i+1))) {
                  throw new ScException("Unsupported number format: "+vNum);
                }
                break;
              }
            }
            // Whole values become Integer: 3.0 gives 3, 2.5 stays a Double, and 1e10 stays a
            // Double because the int cast saturates at 2147483647.
            double vDval = Double.parseDouble(vNum);
            int vIval = (int)vDval;
            if(vIval==vDval) {
              vNewObj = vIval;
            } else {
              vNewObj =vDval;
            }
          } catch (NumberFormatException e) {
            throw new ScException("Unsupported number format: "+vNum);
          }
        } else if(pLocalName == TAG_TRUE) {
          vNewObj = Boolean.TRUE;
        } else if(pLocalName == TAG_FALSE) {
          vNewObj = Boolean.FALSE;
        } else { // null or empty value
          vNewObj = null;
        }
        if(fStack.size()>0) {
          Object vParent = fStack.get(fStack.size()-1);
          if(vParent.getClass() == ArrayList.class) {
            ((ArrayList)vParent).add(vNewObj);
          } else {
            if(fCurrentKey==null) {
              throw new ScException("Field key not defined in an object context.");
            }            
            ((HashMap)vParent).put(fCurrentKey, vNewObj);
            fCurrentKey = null;
          }
        } else {
          fStack.add(vNewObj);
        }
      }      
    }
    
    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      // Also receives whitespace between container elements; that text is discarded because fSb is
      // reset at the next s or n start.
      fSb.append(pCh, pStart, pLength);
    }
    
    /**
     * Hook applied to string text, number text and object attribute values, but never to keys;
     * here it returns its input unchanged.
     */
    protected String getValue(String pValue) {
      return pValue;
    }
  }
  
  /**
   * Sends those values through replaceSystemProps; none of the parseValue overloads use this
   * handler.
   */
  public static class XonReplacePropsSaxHandler extends XonSaxHandler {
    @Override
    protected String getValue(String pValue) {
      return replaceSystemProps(pValue);
    }
  }
  
  /**
   * Only this overload puts the input text into the failure message. On failure the exception is
   * rethrown, so no partial result is returned.
   */
  public Object parseValue(CharSequence pXon) {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    XonSaxHandler vHandler = new XonSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    try {
      vReader.parse(new InputSource(new StringReader(pXon.toString())));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to parse Xon: "+pXon);
    } 
    return vHandler.getLoadedObject();
  }
  
  public Object parseValue(InputStream pXon) {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    XonSaxHandler vHandler = new XonSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    try {
      vReader.parse(new InputSource(pXon));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to parse Xon.");
    } 
    return vHandler.getLoadedObject();
  }
  
  public Object parseValue(Reader pXon) {
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    XonSaxHandler vHandler = new XonSaxHandler();
    vHandler.initSaxHandlerForRoot(vReader);
    try {
      vReader.parse(new InputSource(pXon));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to parse Xon.");
    } 
    return vHandler.getLoadedObject();
  }
}
