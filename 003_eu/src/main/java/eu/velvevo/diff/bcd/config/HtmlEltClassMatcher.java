/*
 * Matches diff nodes against a CSS-like selector list such as "div.note, .warn.big":
 * comma-separated alternatives, each an optional element name followed by dot-separated classes
 * that must all be present. initFromString, or initFromXml through the "select" attribute, builds
 * one selector per non-empty alternative. isMatch passes the node's local name and "class"
 * attribute to test, which succeeds as soon as any selector accepts them. Selectors must be built
 * before matching, because fSelectors stays null until then.
 */
package eu.velvevo.diff.bcd.config;

import eu.velvevo.commons.util.xml.SaxNsResolver;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class HtmlEltClassMatcher implements IDiffCustomAnalyzerMatcher {

        protected class HtmlEltClassSelector {
                protected String fElt;
                protected List<String> fClasses;

                public HtmlEltClassSelector() {
                }
                public void setElt(String pElt) {
                        fElt = pElt;
                }
                public void setClasses(List<String> pClasses) {
                        fClasses = pClasses;
                }
                /**
                 * The selector accepts when it has no element name or the name is equal, and every
                 * configured class is among the whitespace-separated tokens of pClass; for
                 * example, classes [a, b] pass against "b x a" and fail against "a".
                 */
                public boolean test(String pEltName, String pClass) {
                        if(fElt!=null && !fElt.equals(pEltName)) return false;

                        // A missing class attribute is treated as an empty string, so any selector
                        // that requires a class rejects the node.
                        List<String> vSearchedClasses = Arrays.asList(sBlankSeparator.split(pClass!=null ? pClass : ""));
                        if(fClasses!=null) {
                                for(String vClass : fClasses) {
                                        if(!vSearchedClasses.contains(vClass)) return false;
                                }
                        }
                        return true;
                }
        }

        protected static Pattern sCommaSeparator = Pattern.compile(",");
        protected static Pattern sDotSeparator = Pattern.compile("\\.");
        protected static Pattern sBlankSeparator = Pattern.compile("\\s+");
        protected List<HtmlEltClassSelector> fSelectors;

        @Override
        public boolean isMatch(IDiffNode pNode) {
                return test(pNode.getLName(), pNode.getAttrValue(null, "class"));
        }

        /**
         * Returns false when the list is empty, for example after a select string made only of
         * commas and blanks.
         */
        public boolean test(String pEltName, String pClass) {
                for(HtmlEltClassSelector vSelector : fSelectors) {
                        if(vSelector.test(pEltName, pClass)) return true;
                }
                return false;
        }
        public HtmlEltClassMatcher initFromString(String pSelect) {
                String vSelect = pSelect;
                fSelectors = new ArrayList<>();
                // Trace of "p.a.b, .c": the comma split gives "p.a.b" and " .c"; the first becomes
                // element p with classes [a, b], and the second, once trimmed, splits to ["",
                // "c"], giving no element constraint and class [c].
                String[] vCommaSplit = sCommaSeparator.split(vSelect);
                for(int i = 0; i<vCommaSplit.length; i++) {
                        String vEltBtwCommas = vCommaSplit[i].trim();
                        // Empty alternatives, such as the middle one in "a,,b", are skipped rather
                        // than turned into a selector that accepts everything.
                        if(!vEltBtwCommas.isEmpty()) {
                                HtmlEltClassSelector vSelector = new HtmlEltClassSelector();
                                String[] vDotSplit = sDotSeparator.split(vEltBtwCommas);
                                // An empty first piece leaves the element name null, so the
                                // selector accepts any element name.
                                if(!vDotSplit[0].isEmpty()) vSelector.setElt(vDotSplit[0]);
                                if(vDotSplit.length>1) {
                                        List<String> vClasses = new ArrayList<>();
                                        for(int j = 1; j<vDotSplit.length; j++) {
                                                vClasses.add(vDotSplit[j]);
                                        }
                                        vSelector.setClasses(vClasses);
                                }
                                fSelectors.add(vSelector);
                        }
                }
                // Returns the matcher itself so that construction and initialisation can be
                // chained.
                return this;
        }
        @Override
        public void initFromXml(Attributes pAtts, SaxNsResolver pNsResolver) {
                initFromString(pAtts.getValue("select"));
        }
}
