/*
 * Ant task that runs one XSLT stylesheet over each file of its filesets and each nested resource,
 * writing the result back over the input. execute drives the loop, and each input goes through
 * process. process parses the source into a DOM, applies the optional XPath filter, builds a
 * transformer and serialises according to the stylesheet's output method. The compiled stylesheet
 * and filter are built on first use and kept in fields for the rest of the run, then cleared when
 * execute ends, so each execute compiles them again. Nested resources must be AntResourceSrcNode
 * instances, since each is cast to read its node.
 */
package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.path.PathUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.SerializerFactory;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.templates.StylesheetRoot;
import eu.velvevo.xml.xalan.utils.PrefixResolver;
import eu.velvevo.xml.xalan.utils.PrefixResolverStatic;
import eu.velvevo.xml.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.XSLTProcess.OutputProperty;
import org.apache.tools.ant.taskdefs.XSLTProcess.Param;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.Union;
import org.w3c.dom.Document;

public class ApplyXslBase extends MatchingTask {
  /**
   * Name of the transform parameter that receives the source node being processed.
   */
  public static String PARAM_XSL_SRCNODE = "pCurrentSrcNode";
  
  /** The base directory against which file names will be resolved. */
  protected File fBaseDir = null;

  /** The stylesheet where the transformation parameters are contained */
  protected String fStyle = null;

  /** Additional Parameters passed to XSLT processor */
  protected List<Param> fParams = new ArrayList<Param>();
  
  /** Additional output properties for the XSLT transformation */
  protected List<OutputProperty> fOutputProperties = new ArrayList<OutputProperty>();

  /**
   * A source is transformed only when this expression evaluates true against its DOM; null or
   * empty disables the filter.
   */
  protected String          fFilterXPath              = null;
  /**
   * Namespace declarations for the prefixes used in fFilterXPath, parsed by PrefixResolverStatic.
   */
  protected String          fFilterXPathNs            = null;
  /**
   * Compiled filter, built by getXPath and cleared at the end of execute.
   */
  protected XPath           fXPath                    = null;
  /**
   * Compiled stylesheet, built by createTransformer and cleared at the end of execute.
   */
  protected StylesheetRoot  fStylesheet;

  /** The filesets on which the transformation must be applied. */
  protected ArrayList<FileSet> fFilesets = null;

  /**
   * When true, a failure stops the task with a BuildException; otherwise it is logged and the
   * remaining inputs are still processed wherever process catches the failure.
   */
  protected boolean fFailonerror = false;
  
  /**
   * When true, a source that cannot be parsed as XML is skipped instead of being reported as a
   * failure.
   */
  protected boolean fSkipOnXmlParsingFailed = false;

  /** Collection of Resource Collections holding files we want to transform. */
  protected Union fResources = null;

  /**
   * Replaces the text after the last dot and accepts the new extension with or without its dot:
   * "a/b.xml" with "html" or ".html" gives "a/b.html". With no dot at all the extension is
   * appended, so "readme" with "txt" gives "readme.txt".
   */
  public static String replaceExtension(String pUrl, final String pNewExtension) {
    int vIdx = pUrl.lastIndexOf('.');
    if(vIdx >= 0) {
      if(pNewExtension.startsWith("."))
        pUrl = pUrl.substring(0, vIdx).concat(pNewExtension);
      else
        pUrl = pUrl.substring(0, vIdx + 1).concat(pNewExtension);
    } else {
      if(pNewExtension.startsWith("."))
        pUrl = pUrl.concat(pNewExtension);
      else
        pUrl = pUrl + "." + pNewExtension;
    }
    return pUrl;
  }

  protected void validate() {}

  /**
   * Fails early without a stylesheet. Filesets are processed before resources. An error escaping
   * the loops is rethrown only when fFailonerror is set; otherwise it is logged and ends the run.
   */
  public void execute() throws org.apache.tools.ant.BuildException {
    Project vProject = getProject();
    try {
      validate();
      if (fStyle == null) {
        throw new BuildException("no stylesheet specified");
      }

      // Defaults to the project's base directory when basedir is not set.
      if (fBaseDir == null)
        fBaseDir = vProject.resolveFile(".");

      log("- Execute XSL '" + fStyle + "'", Project.MSG_INFO);

      // deal with the filesets
      if (fFilesets != null) {
        for (FileSet fs : fFilesets) {
          // Each included name is relative to the scanner's base directory, which process resolves
          // it against.
          DirectoryScanner ds = fs.getDirectoryScanner(getProject());
          String[] includedFiles = ds.getIncludedFiles();
          for (String includedFile : includedFiles) {
            if (process(ds.getBasedir(), includedFile))
              log("applyXsl on '" + includedFile + "'", Project.MSG_INFO);
          }
        }
      }
      if (fResources != null) {
        for (Resource pResource : fResources) {
          // The cast requires every nested resource to be an AntResourceSrcNode.
          ISrcNode vSrcNode = ((AntResourceSrcNode)pResource).getSrcNode();
          if (process(vSrcNode))
            log("applyXsl on '" + vSrcNode.getSrcUri() + "'", Project.MSG_INFO);
        }
      }
    } catch (Exception e) {
      if (fFailonerror) {
        throw e;
      } else {
        log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
      }
    } finally {
      // Cleared whatever the outcome, so a later execute compiles the stylesheet and filter again.
      fStylesheet = null;
      fXPath = null;
    }
  }

  /**
   * Resolves the file relative to the base directory and processes it in place.
   */
  protected boolean process(File baseDir, String xmlFile) throws BuildException {
    // The file name is converted to the source path format and looked up under the base directory
    // node. A lookup failure is thrown with the file location even when fFailonerror is false.
    try {
      ISrcNode vFile = SrcFeaturePaths.findNodeByPath(FsMiniFactory.newNodeFromCanonicalFile(baseDir, true), PathUtils.toPathFormat(Paths.get(xmlFile)),
          false);
      return process(vFile);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Failed to process " + baseDir + "/" + xmlFile);
    }
  }

  /**
   * Transforms a node in place: it is both source and destination.
   */
  protected boolean process(ISrcNode pSrc) throws BuildException {
    return process(pSrc, pSrc);
  }

  /**
   * Returns false when the source or destination is a folder, when an unparsable source is
   * skipped, or when the filter rejects the document. It returns true otherwise, also for a source
   * with any status other than 1 or 2, which is logged as missing, and for a failure that was only
   * logged. A failure is thrown, wrapped with the source URI, only when fFailonerror is set.
   */
  protected boolean process(ISrcNode pSrc, ISrcNode pDst) throws BuildException {
    try {
      int vSt = pSrc.getContentStatus();
      if(vSt == 2) {
        log("Skipping " + pSrc.getSrcUri() + ": it is a directory.", Project.MSG_VERBOSE);
        return false;
      }
      if(pDst.getContentStatus() == 2) {
        log("Skipping " + pDst.getSrcUri() + ": it is a directory.", Project.MSG_VERBOSE);
        return false;
      }
      if(vSt == 1) {
        Document vDoc;
        try {
          vDoc = SrcFeatureCachedObjects.getDom(pSrc, true);
        } catch (Exception e) {
          if(fSkipOnXmlParsingFailed) {
            log("Skipping " + pSrc.getSrcUri() + ": it is not a well formed xml file.", Project.MSG_VERBOSE);
            return false;
          } else {
            throw e;
          }
        }
        
        XPath vXPath = getXPath();
        // The same XPath context serves the filter and is handed to createTransformer.
        XPathContext vXpathCtx = new XPathContext();
        
        if(vXPath != null) {
          XObject vRes = vXPath.execute(vXpathCtx, vDoc);
          if(!vRes.bool())
            return false;
        }
        Transformer vTransf = createTransformer(vXpathCtx);
        
        initTransformer(vTransf, pSrc);
        // URIs the stylesheet resolves while transforming are looked up from the source node.
        vTransf.setURIResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
        // The source DOM is fully loaded before the destination is opened, so writing over the
        // source (pSrc == pDst) still reads the original content. The result is built in memory and
        // written only once the transform succeeded.
        try (ByteArrayOutputStream vOut = new ByteArrayOutputStream()) {
          // Set after initTransformer, so the source node reaches the stylesheet under this name
          // as well as pCurrentItem.
          vTransf.setParameter(PARAM_XSL_SRCNODE, pSrc);
          String vMethod = vTransf.getOutputProperty(OutputKeys.METHOD);
          // The stylesheet's output method picks the serialisation. text is streamed as is, and
          // json, js and xhtmlpoly go through the serializer registered for that method with UTF-8
          // and indenting. Any other method, or none, goes through transformToXml.
          if(vMethod != null && vMethod.equals("text")) {
            vTransf.transform(new DOMSource(vDoc), new StreamResult(vOut));
          } else if(vMethod != null && ((vMethod.equals("json")) || (vMethod.equals("js")) || (vMethod.equals("xhtmlpoly")))) {
            OutputFormat vFormat = new OutputFormat("xml","UTF-8", true);
            vTransf.transform(new DOMSource(vDoc),new SAXResult(SerializerFactory.getSerializerFactory(vMethod).makeSerializer(vOut,vFormat).asContentHandler()));
          } else {
            transformToXml(pSrc, vDoc, vTransf, vOut);
          }
          try (OutputStream vDstOut = pDst.newOutputStream(false)) {
            vOut.writeTo(vDstOut);
          }
        }
      } else {
        log("File '" + pSrc.getSrcUri() + " does not exist. Ignored", Project.MSG_INFO);
      }      
    } catch (Exception e) {
      if (fFailonerror) {
        throw LogMgr.wrapMessage(e, "Failed to process " + pSrc.getSrcUri());
      } else {
        log("Failed to process " + pSrc.getSrcUri() + " :\n" + LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR);
      }
    }
    return true;
  }
  
  /**
   * Serialises the result as XML with whitespace preserved; a subclass can override this to change
   * the XML output.
   */
  protected void transformToXml(ISrcNode pSrc, Document pSrcDoc, Transformer pTransf, OutputStream pOut) throws TransformerException {
    OutputFormat vFormat = new OutputFormat();
    vFormat.setPreserveSpace(true);
    pTransf.transform(new DOMSource(pSrcDoc), new SAXResult(new XMLSerializer(pOut, vFormat)));
  }
  
  /**
   * Passes the source node and its URI to the stylesheet, plus the project's vDialog reference
   * when there is one. This runs after createTransformer has set the nested params, so a nested
   * param with one of these names is replaced.
   */
  protected void initTransformer(Transformer pTransf, ISrcNode pSrc){
    pTransf.setParameter("pCurrentItem", pSrc);
    pTransf.setParameter("pCurrentItemUri", pSrc.getSrcUri());
    Object vDialog = getProject().getReference("vDialog");
    if(vDialog != null)
      pTransf.setParameter("vDialog", vDialog);
  }
  
  /**
   * Compiles the stylesheet at most once per execute, resolving fStyle against the project, and
   * creates a fresh transformer for each source. Each nested param's expression is passed as the
   * parameter value, and nested output properties override the stylesheet's own.
   */
  protected Transformer createTransformer(XPathContext pXpathCtx) throws Exception {
    if (fStylesheet == null) {
      Project vProject = getProject();
      File vStylesheetFile = vProject.resolveFile(fStyle);
      fStylesheet = (StylesheetRoot) new com.velvevo.m.co.xpath.dom.XslTransformerFactory().newTemplates(new StreamSource(vStylesheetFile));
    }
    Transformer vTransformer = fStylesheet.newTransformer();
    for (Param vParam : fParams)
      vTransformer.setParameter(vParam.getName(), vParam.getExpression());
    for (OutputProperty vProperty : fOutputProperties)
      vTransformer.setOutputProperty(vProperty.getName(), vProperty.getValue());
    return vTransformer;
  }

  /**
   * Builds the filter at most once per execute. Prefixes are resolved from fFilterXPathNs when it
   * is given, otherwise by the default resolver.
   */
  protected XPath getXPath() throws Exception {
    if ((fXPath == null) && (fFilterXPath!= null) && (fFilterXPath.length() > 0)) {
      PrefixResolver vResolver;
      if(fFilterXPathNs != null && fFilterXPathNs.length() > 0) {
        vResolver = new PrefixResolverStatic();
        ((PrefixResolverStatic)vResolver).parseNsDecl(fFilterXPathNs);
      } else {
        vResolver = PrefixResolver.DEFAULT;
      }
      fXPath  = XPath.createXPath(fFilterXPath, null, vResolver, XPath.SELECT);
    }
    return fXPath;
  }

  /**
   * Create an object for a parameter for the transformation.
   * 
   * @return a parameter for the transformation.
   */
  public Param createParam() {
    Param vParam = new Param();
    fParams.add(vParam);
    return vParam;
  }
  
  public OutputProperty createOutputProperty(){
    OutputProperty vProperty=new OutputProperty();
    fOutputProperties.add(vProperty);
    return vProperty;
  }

  public void setBasedir(File pDir) {
    fBaseDir = pDir;
  }

  public void addFileset(FileSet pFileset) {
    if (fFilesets == null) {
      fFilesets = new ArrayList<>();
    }
    fFilesets.add(pFileset);
  }

  public void setStyle(String pStyle) {
    fStyle = pStyle;
  }

  public void setFilterXPath(String pFilterXpath) {
    fFilterXPath = pFilterXpath;
  }
  
  public void setFilterXPathNs(String pFilterXpathNs) {
    fFilterXPathNs = pFilterXpathNs;
  }

  public void setFailOnError(boolean pFailonerror) {
    fFailonerror = pFailonerror;
  }

  public void setSkipOnXmlParsingFailed(boolean pSkipOnXmlParsingFailed) {
    fSkipOnXmlParsingFailed = pSkipOnXmlParsingFailed;
  }
  
  /**
   * Add a collection of resources to transform.
   * 
   * @param pRc
   *          a resource collection to add to this task's selector container.
   */
  public void add(ResourceCollection pRc) {
    // All nested resource collections are merged into one Union, which execute iterates after the
    // filesets.
    if (fResources == null) {
      fResources = new Union();
    }
    fResources.add(pRc);
  }
}
