/*
 * Matches a diff node only when it is an element (type 1) that has an attribute whose local name
 * equals the one read from the "attrLocalName" configuration attribute. initFromXml must run
 * before isMatch; otherwise the searched name is null.
 */
package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.tree.api.IDiffNode;

import org.xml.sax.Attributes;

public class HtmlAttrMatcher implements IDiffCustomAnalyzerMatcher {
        protected String fAttrLocalName;

        @Override
        public boolean isMatch(IDiffNode pNode) {
                // 1: element node
                if(pNode.getType() == 1) {
                        IDiffNode[] fAttrs = pNode.getAttributes();
                        // A node without an attribute array cannot match.
                        if(fAttrs==null) return false;
                        for(IDiffNode vAttr : fAttrs) {
                                if(vAttr.getLName().equals(fAttrLocalName)) {
                                        return true;
                                }
                        }
                }
                return false;
        }
        @Override
        public void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) {
                fAttrLocalName = pAtts.getValue("attrLocalName");
        }
}
