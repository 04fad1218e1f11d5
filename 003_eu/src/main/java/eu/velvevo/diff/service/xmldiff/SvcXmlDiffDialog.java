/*
 * Handles one diff request. The reader fills the base, candidate and config parameters.
 * xExecuteDialog then parses both XML strings into DOM documents, builds base and candidate diff
 * trees that skip whitespace, and stores the engine's list of differences for the sender to write.
 * Any exception during execution is caught and kept in fError instead of propagating, so the
 * sender must check getError before it reads getDiff. Only the GetDiff action does any work, and
 * it is also the default action.
 */
package eu.velvevo.diff.service.xmldiff;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.bcd.api.IDifference;
import eu.velvevo.diff.bcd.engine.DiffEngine;
import eu.velvevo.diff.tree.DiffTreeFactory;
import eu.velvevo.diff.tree.XhtmlSkipWhiteSpaces;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.StringReader;
import java.util.List;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SvcXmlDiffDialog extends SvcDialogBase {
        public static final String CDACTION_GetDiff = "GetDiff";

        protected Document fBaseDoc;
        protected Document fCandidateDoc;
        protected String fParamBaseXmlStream;
        protected String fParamCandidateXmlStream;
        protected String fParamConfig;
        protected List<IDifference> fDiff;
        protected ILogMsg fError;

        public SvcXmlDiffDialog(IService pService) {
                super(pService);
        }
        public void setParamBaseXmlStream(String pXmlStream) {
                fParamBaseXmlStream = pXmlStream;
        }
        public String getParamBaseXmlStream() {
                return fParamBaseXmlStream;
        }
        public void setParamCandidateXmlStream(String pParamXmlStream) {
                this.fParamCandidateXmlStream = pParamXmlStream;
        }
        public String getParamCandidateXmlStream() {
                return fParamCandidateXmlStream;
        }
        public void setParamConfig(String pParamConfig) {
                this.fParamConfig = pParamConfig;
        }
        public String getParamConfig() {
                return fParamConfig;
        }
        @Override
        public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
                // Uses the params initializer declared in the exec frame when there is one;
                // otherwise the reader that maps request parameters onto this dialog.
                return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcXmlDiffReader.SINGLETON;
        }
        @Override
        public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
                // Uses the result sender declared in the exec frame when there is one; otherwise
                // the XML diff sender.
                return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcXmlDiffSender.SINGLETON;
        }
        public List<IDifference> getDiff() {
                return fDiff;
        }
        public ILogMsg getError() {
                return fError;
        }
        @Override
        protected String getDefaultCdAction() {
                return CDACTION_GetDiff;
        }
        @Override
        protected IDialog xExecuteDialog() throws Exception {
                IDialog vResult = this;
                String vCdAction = getCdAction();
                try {
                        if(CDACTION_GetDiff.equals(vCdAction)) {
                                // The permission check runs only when enhanced security is on; any
                                // exception it throws is recorded in fError, like every failure in
                                // this block.
                                if(ScSecurity.isEnhancedSecurity()) getUniverse().checkPermission(SvcXmlDiff_Perms.GetDiff);
                                // The engine is found by the config parameter; a missing or
                                // unknown name yields null, and the exception from the next call
                                // is recorded in fError.
                                DiffEngine vDiffEngine = ((SvcXmlDiff)fService).getDiffEngines().get(fParamConfig);
                                // The same context is passed to both tree builds and to the
                                // difference computation.
                                IDiffContext vDiffContext = vDiffEngine.popContext();
                                fBaseDoc = parseDom(fParamBaseXmlStream);
                                fCandidateDoc = parseDom(fParamCandidateXmlStream);
                                compareDocs(fBaseDoc, fCandidateDoc, vDiffContext);
                        }
                }
                catch (Exception e) { fError = LogMgr.getMessage(e); }
                // The dialog is returned whether execution succeeded or failed; the outcome lives
                // in fDiff or fError.
                return vResult;
        }

        /**
         * Parses an XML string with a pooled SAX reader into a DocumentImpl. A failure is wrapped
         * in an exception whose message contains the whole input text.
         */
        public static Document parseDom(String pContent) {
            XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true, false);
            try {
                InputSource vSaxSource = new InputSource(new StringReader(pContent));
                DocumentImpl vDoc = new DocumentImpl();
                StreeDOMBuilder vContentHandler = new StreeDOMBuilder(vDoc);
                vXmlReader.setContentHandler(vContentHandler);
                // The standard SAX lexical-handler property routes comments and CDATA events into
                // the same builder as the content events.
                vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vContentHandler);
                vXmlReader.parse(vSaxSource);
                return vDoc;
            } catch (Exception e) {
                throw LogMgr.wrapMessage(e, "Parsing failed: "+pContent);
            } finally {
                // The reader goes back to the pool on success and on failure alike.
                PoolXmlReader.singleton().freeXmlReader(vXmlReader);
            }

        }

        /**
         * Both trees are built with the same context and the same whitespace filter, so their
         * nodes are comparable. The engine is reached through the context, not through the
         * service's map.
         */
        protected void compareDocs(Document pBDoc,  Document pCDoc, IDiffContext pContext) {
                IDiffBNode vBNode =  DiffTreeFactory.get().buildBNodeFromDom(pBDoc, XhtmlSkipWhiteSpaces.SINGLETON, pContext);
                IDiffCNode vCNode = DiffTreeFactory.get().buildCNodeFromDom(pCDoc, XhtmlSkipWhiteSpaces.SINGLETON, pContext);
                fDiff = pContext.getEngine().computeDifferences(vBNode, vCNode, pContext);
        }
}
