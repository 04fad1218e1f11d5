package com.velvevo.m.co.ant;

import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;
import com.velvevo.xsldom.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Parameter;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.selectors.ResourceSelector;
import org.apache.tools.ant.types.selectors.BaseExtendSelector;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Select resources based upon their content. This selector allows you to filter the files you will be processing based upon the
 * content of the file. The content of the file is filtered with an XPath expression and if the expression matches the file is
 * selected. Otherwise, it is not.
 *
 */
public class XpathSelector extends BaseExtendSelector implements ResourceSelector {

   /** The xpath filter for file selection. */
   private String fFilterXPath = null;
   /**
    * Namespace declarations for the prefixes used in the XPath, parsed by PrefixResolverStatic.
    */
   private String fFilterXPathNs = null;
   /**
    * Compiled on first use and then kept. Changing filterXPath or filterXPathNs afterwards has no
    * effect on this instance.
    */
   private XPath fXPath = null;

   /** parameter name for xpath filter attribute */
   public static final String EXPRESSION_XPATH = "filterXPath";
   public static final String EXPRESSION_NS = "filterXPathNs";

   /**
    * Returns the string representation of this XpathSelector.
    *
    * @return the string representation of this XpathSelector.
    */
   @Override
   public String toString() {
      StringBuffer buf = new StringBuffer("{xpathselector expression: ");
      buf.append(fFilterXPath);
      buf.append("}");
      return buf.toString();
   }

   /**
    * Retrieve user-set parameters for this selector
    *
    * @param pParameters the parameters that are set for this class.
    */
   @Override
   public void setParameters(Parameter[] pParameters) {
      super.setParameters(pParameters);
      if (pParameters != null) {
         for (int i = 0; i < pParameters.length; i++) {
            String paramname = pParameters[i].getName();
            // Names are compared ignoring case. An unknown name records an error, which validate()
            // then reports.
            if (EXPRESSION_XPATH.equalsIgnoreCase(paramname)) {
               fFilterXPath = pParameters[i].getValue();
            }
            else if (EXPRESSION_NS.equalsIgnoreCase(paramname)) {
               fFilterXPathNs = pParameters[i].getValue();
            }
            else {
               setError("Invalid parameter " + paramname);
            }
         }
      }
   }

   /**
    * Set the <code>xpath</code> used to filter files.
    *
    * @param pFilterXPath the xpath expression to filter on.
    */
   public void setFilterXPath(String pFilterXPath) {
      fFilterXPath = pFilterXPath;
   }

   public void setFilterXPathNs(String pFilterXPathNs) {
      fFilterXPathNs = pFilterXPathNs;
   }

   /**
    * When using this as a ExtendFileSelector, you need to call this method before {@link #isSelected(File,String,File) isSelected}
    * in order to check whether all required parameters are set.
    *
    */
   public void verifySettings() {
      // An empty expression passes this check. getXPath then returns null and every resource is
      // selected.
      if (fFilterXPath == null) {
         setError("The filterXPath attribute is required");
      }
   }

   /**
    * The heart of the matter. This is where the selector gets to decide on the inclusion of a file in a particular fileset.
    *
    * @param basedir A java.io.File object for the base directory
    * @param filename The name of the file to check
    * @param file A java.io.File object for this filename
    * @return whether the file should be selected or not
    */
   public boolean isSelected(File basedir, String filename, File file) {
      // The file variant wraps the file in a FileResource, so both paths share one implementation.
      return isSelected(new FileResource(file));
   }

   public boolean isSelected(Resource pRes) {
      XPathContext vXPathCtx = null;
      DocumentImpl vDoc = null;
      validate();
      // Directories are always selected and never parsed.
      if (pRes.isDirectory()) return true;
      XPath vXPath;
      try {
         vXPath = getXPath();
      } catch (Exception e) {
         LogMgr.addMessage(e, "Could not compile Xpath "+fFilterXPath);
         getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
         throw new BuildException(e);
      }
      // No compiled expression, from a null or empty filterXPath, selects everything.
      if(vXPath == null) return true;
      try {
         InputStream vInput = pRes.getInputStream();
         if (vInput != null) {
            XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true,false);
            InputSource vSaxSource = new InputSource();
            try {
               vSaxSource.setByteStream(vInput);
               // For source nodes, entities are resolved through the node, and the system id lets
               // relative references resolve.
               if (pRes instanceof AntResourceSrcNode) {
                  vXmlReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(((AntResourceSrcNode) pRes).getSrcNode(), null));
                  vSaxSource.setSystemId(SrcFeaturePaths.getXmlSystemId(((AntResourceSrcNode) pRes).getSrcNode()));
               }
               vDoc = new DocumentImpl();
               StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
               vXmlReader.setContentHandler(vContentHandler);
               // The builder is also registered as lexical handler, so lexical events such as
               // comments reach the tree.
               vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
               vXmlReader.parse(vSaxSource);
            } catch (Exception e) {
               // A parse failure is rethrown and ends up in the outer catch, which turns it into a
               // BuildException.
               throw LogMgr.addMessage(e, "Le parsing du fichier " + pRes + " a échoué.");
            } finally {
               if (vInput != null) {
                  try {
                     vInput.close();
                  } catch (Exception e) {
                     LogMgr.publishException(e);
                  }
               }
               // The reader goes back to the pool even when parsing fails.
               PoolXmlReader.singleton().freeXmlReader(vXmlReader);
            }
         }
      } catch (Exception e) {
         LogMgr.addMessage(e, "Could not get InputStream from " + pRes.toLongString());
         getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
         throw new BuildException(e);
      }
      try {
         vXPathCtx = new XPathContext();
         XObject vRes = vXPath.execute(vXPathCtx, vDoc);
         // The result is converted to boolean. For example, a non-empty node-set or a non-zero
         // number selects the resource.
         return vRes.bool();
      } catch (Exception e) {
         LogMgr.addMessage(e, "Could not execute Xpath : "+fXPath);
         getProject().log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_INFO);
         throw new BuildException(e);
      }
   }

   protected XPath getXPath() throws Exception{
      if(fXPath == null && this.fFilterXPath != null && this.fFilterXPath.length()>0){
         PrefixResolver vResolver;
         // Without namespace declarations, the default prefix resolver is used.
         if(fFilterXPathNs == null || fFilterXPathNs.length() <= 0){
            vResolver = PrefixResolver.DEFAULT;
         }
         else {
            vResolver = new PrefixResolverStatic();
            ((PrefixResolverStatic)vResolver).parseNsDecl(fFilterXPathNs);
         }
         fXPath = XPath.createXPath(fFilterXPath, null, vResolver, 0);
      }
      return fXPath;
   }
}
