package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.templates.StylesheetRoot;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.XSLTProcess;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Union;
import org.w3c.dom.Document;

/**
 * Tâche ANT appliquant une transformation XSL sur des fichiers ou ressources, en réécrivant chaque source avec le résultat.
 */
public class MigrateXslTask extends MatchingTask {

  /**
   * The base directory against which to resolve the includes and excludes, if these are relative. If not set, the
   * project's base directory will be used.
   */
  protected File fBaseDir = null;

  /**
   * XSL file to use.
   */
  protected String fStyle = null;

  /**
   * Parameters (name-value pairs) for transformation.
   */
  protected Vector fParams = new Vector();

  /**
   * Output properties to be used for transformation
   */
  protected Vector fOutputProperties = new Vector();

  /**
   * Filtre XPath selection (optionnel)
   */
  protected String fFilterXPath = null;
  protected String fFilterXPathNs = null;
  protected XPath fXPath = null; // Optimisation

  /**
   * Stylesheet loaded from style attribute
   */
  protected StylesheetRoot fStylesheet;

  /**
   * List of filesets operated on by this task.
   */
  protected ArrayList fFilesets = null;

  /**
   * Whether to fail on an error.
   */
  protected boolean fFailonerror = false;

  /**
   * Whether to skip files that are not well formed xml.
   */
  protected boolean fSkipOnXmlParsingFailed = false;

  /**
   * The Nom du paramètre XSL pour récupérer l'ISrcNode courant
   */
  static String PARAM_XSL_SRCNODE = "pCurrentSrcNode";

  /**
   * Pour capturer une liste de ressources
   */
  protected Union fResources = null;

  /** Utility method for transformations to replace the extension of
   * an URL by another extension.
   * @param pUrl the input URL
   * @param pNewExtension the new extension
   * @return the URL with replaced extension
   */
  public static String replaceExtension(String pUrl, String pNewExtension) {
    // Check if we have an extension at all
    int i = pUrl.lastIndexOf('.');
    // The last dot of the whole URL is used, even one in a directory name. "doc.txt" with "xml" or
    // ".xml" gives "doc.xml". "a.b/c" with "xml" gives "a.xml".
    if (i >= 0) {
      if (pNewExtension.startsWith("."))
        return pUrl.substring(0, i).concat(pNewExtension);
      else return pUrl.substring(0, i + 1).concat(pNewExtension);
    } else {
      // Without a dot the extension is appended: "doc" with "xml" gives "doc.xml".
      if (pNewExtension.startsWith("."))
        return pUrl.concat(pNewExtension);
      else return pUrl + "." + pNewExtension;
    }
  }

  /**
   * this method does not do anything because the super class is dumb about validating nested elements and we
   * just want the default behaviour: any attributes are valid. So just override to remove the check for nested
   * elements when in FileNameMapper mode.
   */
  protected void validate() {
  }

  /**
   * Executes the task.
   * @throws BuildException if any errors happen.
   */
  @Override
  public void execute() throws BuildException {
    Project vProject = getProject();

    try {
      validate();

      if (this.fStyle == null)
        throw new BuildException("no stylesheet specified");
      // Déclare le répertoire de base
      if (this.fBaseDir == null)
        this.fBaseDir = vProject.resolveFile(".");
      log("Execute XSL '" + this.fStyle + "'", Project.MSG_INFO);

      // Processing des fichiers
      if (this.fFilesets != null) {
        Iterator itFSets = this.fFilesets.iterator();
        while (itFSets.hasNext()) {
          FileSet fs = (FileSet) itFSets.next();
          // Files are resolved against each fileset's own directory, not against fBaseDir.
          DirectoryScanner ds = fs.getDirectoryScanner(getProject());
          String[] includedFiles = ds.getIncludedFiles();
          // Itère chaque XML match
          for (int i = 0; i < includedFiles.length; i++) {
            if (process(ds.getBasedir(), includedFiles[i]))
              log("migrateXsl on '" + includedFiles[i] + "'", Project.MSG_INFO);
          }
        }
      }

      // Processing des Ressources
      if (this.fResources != null) {
        Iterator itRes = this.fResources.iterator();
        while (itRes.hasNext()) {
          ISrcNode vSrcNode = ((AntResourceSrcNode) itRes.next()).getSrcNode();
          if (process(vSrcNode))
            log("migrateXsl on '" + vSrcNode.getSrcUri() + "'", Project.MSG_INFO);
        }

      }
    } catch (Exception e) {
      // Without failOnError, an exception escaping the loops is logged and the remaining files and
      // resources are not processed.
      if (this.fFailonerror)
        throw e;
      log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
    } finally {
      // The stylesheet and filter are cached for one run only, so the next execute reloads them
      // after attribute changes.
      this.fStylesheet = null;
      this.fXPath = null;
    }
  }

  /**
   * Process the file found in the base directory, overwriting it with the result of the transformation.
   * @param baseDir base directory for resolving files.
   * @param xmlFile name of the xml file to process.
   * @throws BuildException if errors happen during the transformation
   */
  protected boolean process(File baseDir, String xmlFile)
    throws BuildException {
    try {
      // récupère le nodeRoot
      ISrcNode vFile = FsMiniFactory.newNodeFromCanonicalFile(baseDir, true).findNodeByUri("/" + xmlFile);
      return process(vFile);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Failed to process " + baseDir + "/" + xmlFile);
    }
  }

  /**
   * Process the source, overwriting it with the result of the transformation.
   * @param pSrc the source to process
   * @throws BuildException if errors happen during the transformation
   */
  protected boolean process(ISrcNode pSrc) throws BuildException {
    // In-place migration: the source is overwritten with its own transformation result.
    return process(pSrc, pSrc);
  }

  /**
   * Process the source into the destination with the transformer.
   * @param pSrc the source to process
   * @param pDst the destination of the result
   * @throws BuildException if errors happen during the transformation
   */
  protected boolean process(ISrcNode pSrc, ISrcNode pDst) throws BuildException {
    File outFile = null;
    try {
      // Statut 2 : répertoire, statut 1 : fichier
      int vSt = pSrc.getContentStatus();
      if (vSt == 2) {
        log("Skipping " + pSrc.getSrcUri() + ": it is a directory.", Project.MSG_VERBOSE);
        return false;
      } else if (pDst.getContentStatus() == 2) {
        log("Skipping " + pDst.getSrcUri() + ": it is a directory.", Project.MSG_VERBOSE);
        return false;
      }
      if (vSt == 1) {

        // Chargement Dom (avec test qu'il soit bien formé)
        Document vDoc;
        try {
          // The whole document is read into memory before the destination is opened. This is what
          // lets pSrc and pDst be the same node, as in process(ISrcNode).
          vDoc = SrcFeatureCachedObjects.getDom(pSrc, true);
        } catch (Exception e) {
          if (this.fSkipOnXmlParsingFailed) {
            log("Skipping " + pSrc.getSrcUri() + ": it is not a well formed xml file.", Project.MSG_VERBOSE);
            return false;
          } else throw e;
        }
        // Test du filtre
        XPath vXPath = getXPath();
        // The same context serves the filter and the transformer.
        XPathContext vXpathCtx = new XPathContext();
        if (vXPath != null) {
          XObject vRes = vXPath.execute(vXpathCtx, vDoc);
          // If the filter evaluates to false, the file is left unchanged and reported as not
          // processed.
          if (!vRes.bool())
            return false;
        }
        // Création du transfo
        try {
          Transformer vTransf = createTransformer(vXpathCtx);
          // Déclare les paramètres par défaut
          initTransformer(vTransf, pSrc);
          // Déclare l'URIResolver en fonction du fichier source
          vTransf.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
          // Processing de la transformation
          ByteArrayOutputStream vBuf = new ByteArrayOutputStream();
          // This is set after initTransformer, which in turn runs after the user parameters from
          // createTransformer. Built-in names therefore override nested params with the same
          // name.
          vTransf.setParameter(PARAM_XSL_SRCNODE, pSrc);
          vTransf.transform(new DOMSource(vDoc), new StreamResult(vBuf));
          OutputStream vOut = pDst.newOutputStream(false);
          try {
            vBuf.writeTo(vOut);
          } finally {
            vOut.close();
          }
        } catch (TransformerException e) {
          throw e;
        }
      } else log("File '" + pSrc.getSrcUri() + " does not exist. Ignored", Project.MSG_INFO);
    } catch (Exception e) {
      if (this.fFailonerror)
        throw LogMgr.wrapMessage(e, "Failed to process " + pSrc.getSrcUri());
      log("Failed to process " + pSrc.getSrcUri() + " :\n" + LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
      // A logged failure still returns true, so the caller also logs the source as migrated.
      return true;
    }

    finally {
      if (outFile != null)
        outFile.delete();
    }
    return true;
  }

  /**
   * Déclare les paramètres par défaut du transformeur (item courant et son uri).
   */
  protected void initTransformer(Transformer pTransf, ISrcNode pSrc) {
    pTransf.setParameter("pCurrentItem", pSrc);
    pTransf.setParameter("pCurrentItemUri", pSrc.getSrcUri());
  }

  /**
   * Loads the stylesheet and set xsl:param parameters and output properties.
   * @param pXpathCtx le contexte XPath
   * @return le transformer
   * @throws Exception si problème
   */
  protected Transformer createTransformer(XPathContext pXpathCtx) throws Exception {
    // The stylesheet is compiled once per execute. A new Transformer is built for each file from
    // the shared compiled stylesheet.
    if (this.fStylesheet == null) {
      Project vProject = getProject();
      File vStylesheetFile = vProject.resolveFile(this.fStyle);
      TransformerFactoryImpl factory = new com.velvevo.m.co.xpath.dom.XslTransformerFactory();
      this.fStylesheet = (StylesheetRoot) factory.newTemplates(new StreamSource(vStylesheetFile));
    }

    Transformer vTransformer = this.fStylesheet.newTransformer();
    // Process the parameters
    Enumeration e = this.fParams.elements();
    while (e.hasMoreElements()) {
      XSLTProcess.Param p = (XSLTProcess.Param) e.nextElement();
      // The expression is passed as a plain string parameter value.
      vTransformer.setParameter(p.getName(), p.getExpression());
    }

    // Set the output properties
    for (int i = 0; i < this.fOutputProperties.size(); i++) {
      XSLTProcess.OutputProperty vProperty = (XSLTProcess.OutputProperty) this.fOutputProperties.elementAt(i);
      vTransformer.setOutputProperty(vProperty.getName(), vProperty.getValue());
    }

    return vTransformer;
  }

  /**
   * Accesseur pour le filtre XPath. Le test est basique, sauf si le namespace de declaration comporte une valeur
   * non nulle.
   * @return le filtre xPath
   * @throws Exception si problème de création du filtre XPath
   */
  protected XPath getXPath() throws Exception {
    // A null or empty filter means no filtering, and null is returned.
    if ((this.fXPath == null) && (this.fFilterXPath != null) && (this.fFilterXPath.length() > 0)) {

      PrefixResolver vResolver;
      // The declaration string has the form "xmlns:t='…' xmlns:x=…". Without it, only the default
      // prefix resolver is used.
      if ((this.fFilterXPathNs != null) && (this.fFilterXPathNs.length() > 0)) {
        vResolver = new PrefixResolverStatic();
        ((PrefixResolverStatic) vResolver).parseNsDecl(this.fFilterXPathNs);
      } else vResolver = PrefixResolver.DEFAULT;

      this.fXPath = XPath.createXPath(this.fFilterXPath, null, vResolver, XPath.SELECT);
    }
    return this.fXPath;
  }

  // ///////////
  // PARAMETRAGE
  //

  public XSLTProcess.Param createParam() {
    XSLTProcess.Param p = new XSLTProcess.Param();
    this.fParams.addElement(p);
    return p;
  }

  public XSLTProcess.OutputProperty createOutputProperty() {
    XSLTProcess.OutputProperty p = new XSLTProcess.OutputProperty();
    this.fOutputProperties.addElement(p);
    return p;
  }

  /**
   * Set the base directory; optional, default is the project's basedir.
   * @param pDir The new base dir
   */
  public void setBasedir(File pDir) {
    this.fBaseDir = pDir;
  }

  /**
   * Add a new fileset.
   * @param pFileset The feature to be added to the Fileset attribute
   */
  public void addFileset(FileSet pFileset) {
    if (this.fFilesets == null)
      this.fFilesets = new ArrayList();
    this.fFilesets.add(pFileset);
  }

  /**
   * @param pStyle le fichier xsl
   */
  public void setStyle(String pStyle) {
    this.fStyle = pStyle;
  }

  /**
   * @param pFilterXpath un XPath évalué sur le document ; le fichier n'est traité que si le résultat est vrai
   */
  public void setFilterXPath(String pFilterXpath) {
    this.fFilterXPath = pFilterXpath;
  }

  /**
   * @param pFilterXpathNs xmlns:t='http://...' xmlns:x=...
   */
  public void setFilterXPathNs(String pFilterXpathNs) {
    this.fFilterXPathNs = pFilterXpathNs;
  }

  /**
   * Set whether to fail when we got a transformation error.
   * @param pFailonerror the new value for the failonerror flag.
   */
  public void setFailOnError(boolean pFailonerror) {
    this.fFailonerror = pFailonerror;
  }

  /**
   * Set whether to skip when we got a xml parsing exception.
   */
  public void setSkipOnXmlParsingFailed(boolean pSkipOnXmlParsingFailed) {
    this.fSkipOnXmlParsingFailed = pSkipOnXmlParsingFailed;
  }

  /**
   * Ajoute une ResourceCollection en source.
   * @param rc La collection s'ajoute à celle déjà géré
   */
  public void add(ResourceCollection rc) {
    // Ajoute vers la collection géré
    if (this.fResources == null)
      this.fResources = new Union();
    // A Union merges identical resources, so each one is processed once.
    this.fResources.add(rc);
  }

}
