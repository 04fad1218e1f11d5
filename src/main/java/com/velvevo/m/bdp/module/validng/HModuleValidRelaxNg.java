package com.velvevo.m.bdp.module.validng;

import com.bluecast.xml.Piccolo;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Validates the content of the items against a RelaxNG schema (jing): each error becomes a content
 * error "system.valid.relaxng" of the item. Called as a genItem module of the save module.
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
    return 1;
  }

  @Override
  public void hFillItem(IItem pItem, Document pDom) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public void hFillItem(IItem pItem, InputStream pStream) throws Exception {
    if (fSchema == null) return;
    if (pStream == null) {
      pItem.addContentError("system.valid.relaxng", "Empty content.", null);
      return;
    }
    PropertyMapBuilder vProps = new PropertyMapBuilder();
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
    vReader.setFeature("http://xml.org/sax/features/namespaces", true);
    vReader.setContentHandler(vValidator.getContentHandler());
    try {
      vReader.parse(new InputSource(pStream));
    } catch (SAXParseException e) {
      if (pItem.getContentProblemByCode("system.xmlnotwellformed") == null) pItem.addContentError("system.xmlnotwellformed", e.getMessage(), "line " + e.getLineNumber());
    }
  }
}
