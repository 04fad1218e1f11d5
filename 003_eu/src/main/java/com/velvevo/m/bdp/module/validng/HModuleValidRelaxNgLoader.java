/*
 * Reads the XML description of a RelaxNG validation module as SAX events. The root element picks
 * or creates fModule. A schema element names, through a namespaced refUri attribute, a workspace
 * node. If that node has content status 1, it is compiled with the Jing SAXSchemaReader into
 * fModule.fSchema. Otherwise a compile problem is recorded on the type. The root must come first,
 * because the schema branch reads fModule.
 */
package com.velvevo.m.bdp.module.validng;

import com.bluecast.xml.Piccolo;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.wsp.item.impl.ItemProblem;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class HModuleValidRelaxNgLoader extends HModuleLoader {

  public static final String TAG_SCHEMA    = "schema";

  protected HModuleValidRelaxNg      fModule;

  /****************************************************/

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  /****************************************************/

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // instanceof also reuses subclasses registered under the same code.
      if (vModule instanceof HModuleValidRelaxNg) {
        fModule = (HModuleValidRelaxNg) vModule;
      }
      else {
        fModule = new HModuleValidRelaxNg(fType, vCodeModule);
      }
    }
    else if (pLocalName == TAG_SCHEMA) {
      // Only the namespace-qualified attribute is read; an unqualified refUri is not seen.
      String vRefUri = pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri");
      // An absent or empty reference is skipped without recording a problem.
      if (vRefUri != null && vRefUri.length() > 0) {
        IHWorkspace vWsp = fModule.getType().getWorkspace();
        ISrcNode vRngFile = vWsp.findNodeByUri(vRefUri);
        // Only a node with status 1 is read; any other status leads to the compile problem below.
        if (vRngFile.getContentStatus() == 1) {
          // Contitionnement des propiété jing de l'analyseur RelaxNG
          PropertyMapBuilder vPropsBuilder = new PropertyMapBuilder();
          // Jing is given the Piccolo SAX parser by class name to read the schema.
          vPropsBuilder.put(ValidateProperty.XML_READER_CREATOR, new Sax2XMLReaderCreator(Piccolo.class.getName()));
          // Lecture du schema depuis l'inputSource ; en cas d'erreur on ferme l'inputstream puis on fait suivre l'exception
          SchemaReader vSchemaReader = SAXSchemaReader.getInstance();
          InputStream vIn = vRngFile.newInputStream(false);
          try {
            // Each schema element that compiles replaces the schema set before it.
            fModule.fSchema = vSchemaReader.createSchema(new InputSource(vIn), vPropsBuilder.toPropertyMap());
          } catch (Exception e) {
            // On failure the stream is closed, and an error while closing is only logged. The
            // original exception is then rethrown.
            try {
              vIn.close();
            } catch (Exception ee) {
              LogMgr.publishException(ee);
            }
            throw e;
          }
        } else {
          // Loading goes on after the problem is recorded, and fSchema keeps its previous value.
          fType.addCompilProblem(new ItemProblem("Error", "system.module.valid.relaxng.schemanotfound", "Relax NG file '"
              + vRefUri + "' soes not exist in  module '" + fModule.hGetCodeModule() + "'.", null));
        }
      }
    }
    // Every element, including unknown ones, is reported as processed.
    return true;
  }

  /****************************************************/

}
