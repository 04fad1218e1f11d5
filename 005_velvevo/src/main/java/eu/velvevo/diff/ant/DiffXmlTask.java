package eu.velvevo.diff.ant;

import com.velvevo.xerces.serialize.OutputFormat;
import com.velvevo.xerces.serialize.impl.XMLSerializer;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.xml.SaxAttributes;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.config.DiffConfigSaxHandler;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.diff.bcd.engine.DiffSchemaDefault;
import eu.velvevo.diff.tree.DiffTreeFactory;
import eu.velvevo.diff.tree.SkipWhiteSpaces;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Tache ant permettant de diffuser 2 fichiers XML afin de déterminer s'ils sont équivalents ou non, si ce n'est pas le cas, d'énumérer les différences ou de les mettre à
 * disposition dans une property ant.
 * 
 */
public class DiffXmlTask extends Task {
  /**
   * Base and candidate files are required; execute rejects either one missing before any parsing
   * starts.
   */
  protected File fBaseFile = null;
  protected File fCandidateFile = null;
  protected File fConfigFile = null;
  /**
   * Both fail flags default to true, so by default a processing error or any difference fails the
   * build.
   */
  private boolean fFailOnError = true;
  private boolean fFailOnDiff = true;
  protected String fResultproperty = null;
  /**
   * Only "text" and "html" (case-insensitive) are recognised; any other value produces the XML
   * report.
   */
  protected String fResultFormat = "xml";

  @Override
  public void execute() {
    // Récupère les infos du projet courant.
    Project vProject = getProject();

    // Valide les données.
    if (fBaseFile == null) throw new BuildException("baseFile att is required", this.getLocation());
    if (fCandidateFile == null) throw new BuildException("candidateFile tag is required", this.getLocation());

    try {
      // l'engine du diff
      DiffEngine vEngine = new DiffEngine();
      // A config file that is missing or unreadable does not fail the task; the engine falls back
      // to the default schema.
      if (fConfigFile != null && fConfigFile.canRead()) {
        xLoadConfig(vEngine, fConfigFile);
      } else {
        vEngine.setAnalyzerFinder(new DiffSchemaDefault().initDefault());
      }
      // le contexte de la comparaison à 2 fichiers
      IDiffContext vContext = vEngine.popContext();

      // Construction des arbres B et C
      IDiffBNode vBNode = DiffTreeFactory.get().buildBNodeFromDom(xGetDom(fBaseFile), SkipWhiteSpaces.SINGLETON, vContext);
      // Both trees share one context and the same whitespace filter, so they are compared under
      // one configuration.
      IDiffCNode vCNode = DiffTreeFactory.get().buildCNodeFromDom(xGetDom(fCandidateFile), SkipWhiteSpaces.SINGLETON, vContext);

      // le diff
      List<IDifference> vDifferences = vContext.getEngine().computeDifferences(vBNode, vCNode, vContext);

      // With no differences nothing is set and the task succeeds silently.
      if (!vDifferences.isEmpty()) {
        // Si on est en fail sur différence
        if (fFailOnDiff) {
          // Failing on difference takes precedence, so the result property is never set while
          // failOnDiff is true.
          throw new BuildException(xDiffToTxt(vDifferences, fBaseFile, fCandidateFile));
        }
        if (fResultproperty != null) {
          if (fResultFormat.equalsIgnoreCase("text")) {
            vProject.setProperty(fResultproperty, xDiffToTxt(vDifferences, fBaseFile, fCandidateFile));
          } else if (fResultFormat.equalsIgnoreCase("html")) {
            vProject.setProperty(fResultproperty, xDiffToListHtml(vDifferences, fBaseFile, fCandidateFile));
          } else {
            vProject.setProperty(fResultproperty, xDiffToXml(vDifferences, fBaseFile, fCandidateFile));
          }
        }
      }
    } catch (BuildException e) {
      // Rethrown unchanged so a difference failure is neither logged as an error nor subject to
      // failOnError.
      throw e;
    } catch (Exception e) {
      LogMgr.addMessage(e, "Diff failed : " + fBaseFile + "/" + fCandidateFile);
      // With failOnError false the error is only logged, the build goes on and no result property
      // is set.
      if (fFailOnError) throw new BuildException(e);
      getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
    }
  }

  /**
   * Formatage en texte
   * 
   * @param pDifferences
   * @return
   */
  protected String xDiffToTxt(List<IDifference> pDifferences, File pBaseFile, File pCandidateFile) throws Exception {
    StringBuilder vTxt = new StringBuilder();
    vTxt.append("[" + pDifferences.size() + "] diffs :\n");
    int vPos = 1;
    // Index width follows the digit count of the total: 12 differences give width 2, so entries
    // read 01 to 12.
    int vPaddingSize = String.valueOf(pDifferences.size()).length();
    for (IDifference vDiff : pDifferences) {
      vTxt.append(String.format("%0" + vPaddingSize + "d", vPos++) + " : " + vDiff.toHumanReadable() + "\n");
    }
    return vTxt.toString();
  }

  /**
   * Formatage en HTML
   * 
   * @param pDifferences
   * @param pBaseFile
   * @param pCandidateFile
   * @return
   * @throws Exception
   */
  protected String xDiffToListHtml(List<IDifference> pDifferences, File pBaseFile, File pCandidateFile) throws Exception {
    StringBuilder vTxt = new StringBuilder();
    vTxt.append("<ol>");
    for (IDifference vDiff : pDifferences) {
      vTxt.append("<li>" + vDiff.toHumanReadable() + "</li>");
    }
    vTxt.append("</ol>");
    return vTxt.toString();
  }

  protected String xDiffToXml(List<IDifference> pDifferences, File pBaseFile, File pCandidateFile) throws Exception {
    // The pooled writer is returned in finally; the result string is built before the finally
    // block runs.
    StringWriter vW = PoolBuffers.popStringWriter();
    try {
      // A single attribute set is shared by the root element and every difference.
      SaxAttributes vAtts = new SaxAttributes(8);
      OutputFormat vFormat = new OutputFormat();
      vFormat.setPreserveSpace(true);
      XMLSerializer vWriter = new XMLSerializer(vW, vFormat);
      // Lets the serializer emit the declaration for the sd prefix of the root element.
      vWriter.autoDeclareNamespaces(true);
      vWriter.startDocument();
      vWriter.startElement("velvevo.eu:diff:1.0", "diff", "sd:diff", vAtts);
      for (IDifference vDiff : pDifferences) {
        vDiff.toXmlB2C(vWriter, vAtts, IDifference.EXpMode.localName);
      }
      vWriter.endElement("velvevo.eu:diff:1.0", "diff", "sd:diff");
      vWriter.endDocument();
      return vW.getBuffer().toString();
    } finally {
      PoolBuffers.freeStringWriter(vW);
    }
  }

  /**
   * Chargement de la config des diffuts
   * 
   * @param pEngine
   * @param pConfigFile
   */
  protected void xLoadConfig(DiffEngine pEngine, File pConfigFile) {
    // Ouverture du fichier de config
    FileInputStream vInput;
    try {
      vInput = new FileInputStream(pConfigFile);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Open stream '" + pConfigFile.getPath() + "' failed.");
    }

    // Récupération d'un parser Xml et parsing
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      DiffConfigSaxHandler vConfig = new DiffConfigSaxHandler(pEngine);
      vConfig.initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(new InputSource(vInput));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Parsing " + pConfigFile.getPath() + " failed.");
    } finally {
      // Libération du parser
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      // Fermeture du fichier
      try {
        vInput.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Parsing d'un fichier XML pour en faire une arbre Dom
   * 
   * @param pFile
   * @return
   */
  public static Document xGetDom(File pFile) {
    // Ouverture du fichier
    InputStream vInput;
    try {
      vInput = new FileInputStream(pFile);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Open stream '" + pFile.getPath() + "' failed.");
    }

    // Récupération d'un parser Xml et parsing
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try {
      DocumentImpl vDoc = new DocumentImpl();
      StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
      vXmlReader.setContentHandler(vContentHandler);
      // Also registered as lexical handler so the builder receives lexical events such as comments
      // and CDATA bounds.
      vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
      vXmlReader.parse(new InputSource(vInput));
      return vDoc;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Parsing " + pFile.getPath() + " failed.");
    } finally {
      // Libération du parser
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      // Fermeture du fichier
      try {
        vInput.close();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Setter of the attribute BaseFile
   * 
   * @param pFile
   */
  public void setBaseFile(File pFile) {
    fBaseFile = pFile;
  }

  /**
   * Setter of the attribute CandidateFile
   * 
   * @param pFile
   */
  public void setCandidateFile(File pFile) {
    fCandidateFile = pFile;
  }

  /**
   * Setter of the attribute fConfigFile
   * 
   * @param pFile
   */
  public void setConfigFile(File pFile) {
    fConfigFile = pFile;
  }

  /**
   * Setter of the attribute failOnError
   * 
   * @param pFailOnError
   */
  public void setFailOnError(boolean pFailOnError) {
    fFailOnError = pFailOnError;
  }

  /**
   * Setter of the attribute failOnDiff
   * 
   * @param pFailOnDiff
   */
  public void setFailOnDiff(boolean pFailOnDiff) {
    fFailOnDiff = pFailOnDiff;
  }

  /**
   * Setter of the attribute ResultProperty
   * 
   * @param pResultProperty
   */
  public void setResultProperty(String pResultProperty) {
    fResultproperty = pResultProperty;
  }

  /**
   * Setter of the attribute ResultFormat
   * 
   * @param pResultFormat
   */
  public void setResultFormat(String pResultFormat) {
    fResultFormat = pResultFormat;
  }
}
