/*
 * Reads the item content once as a SAX stream. A filter in front of the jing validator copies
 * every refUri attribute into the item and then passes the element on. Validation errors reach the
 * item's content errors through an error handler. A parse failure ends the pass and adds one
 * not-well-formed error.
 */
package com.velvevo.m.bdp.module.validng;

import com.bluecast.xml.Piccolo;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Validates the content of the items against a RelaxNG schema (jing): each error becomes a content
 * error "system.valid.relaxng" of the item; each refUri attribute of the content becomes a "Ref"
 * attribute of the item. Called as a genItem module of the save module.
 */
public class HModuleValidRelaxNg extends HModule implements IHModuleGenItem {

  /** Set by the loader; null: no schema, nothing validated. */
  protected Schema fSchema;

  public HModuleValidRelaxNg(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    super(pType, pCdModule);
  }

  /** Reads the stream of the content. */
  @Override
  public int hGetParametersType() {
    // Returns 1 rather than 2, so under the module contract the content arrives as a stream and
    // only the stream overload is implemented.
    return 1;
  }

  @Override
  public void hFillItem(IItem pItem, Document pDom) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void hFillItem(IItem pItem, InputStream pStream) throws Exception {
    // Without a schema, the item gets neither errors nor Ref attributes.
    if (fSchema == null) return;
    // Empty content is reported as a schema error instead of being validated.
    if (pStream == null) {
      pItem.addContentError("system.valid.relaxng", "Empty content.", null);
      return;
    }
    PropertyMapBuilder vProps = new PropertyMapBuilder();
    // Warnings are dropped. Errors are recorded with their line and column and do not stop the
    // parse, and fatal errors are recorded the same way.
    vProps.put(ValidateProperty.ERROR_HANDLER, new ErrorHandler() {
      @Override
      public void warning(SAXParseException pE) {
      }

      @Override
      public void error(SAXParseException pE) {
        pItem.addContentError("system.valid.relaxng", pE.getMessage(), "line " + pE.getLineNumber() + ", column " + pE.getColumnNumber());
      }

      @Override
      public void fatalError(SAXParseException pE) {
        error(pE);
      }
    });
    Validator vValidator = fSchema.createValidator(vProps.toPropertyMap());
    XMLReader vReader = new Piccolo();
    // Namespace processing supplies the local names that both the refUri test and the validator
    // rely on.
    vReader.setFeature("http://xml.org/sax/features/namespaces", true);
    XMLFilterImpl vRefs = new XMLFilterImpl() {
      @Override
      public void startElement(String pNs, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
        for (int i = 0; i < pAtts.getLength(); i++) {
          // Matches on the local name only, so a refUri in any namespace counts, and each
          // occurrence adds one Ref attribute, duplicates included.
          if ("refUri".equals(pAtts.getLocalName(i)) && pItem instanceof Item) ((Item) pItem).addAttr(new Item.RefAttr(pAtts.getValue(i)));
        }
        super.startElement(pNs, pLocalName, pQName, pAtts);
      }
    };
    vRefs.setContentHandler(vValidator.getContentHandler());
    vReader.setContentHandler(vRefs);
    try {
      vReader.parse(new InputSource(pStream));
    } catch (SAXParseException e) {
      if (pItem.getContentProblemByCode("system.xmlnotwellformed") == null) pItem.addContentError("system.xmlnotwellformed", e.getMessage(), "line " + e.getLineNumber());
    }
  }
}
