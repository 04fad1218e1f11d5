package eu.velvevo.diff.bcd.engine;

import eu.velvevo.diff.bcd.analyzer.AttrAnalyzer;
import eu.velvevo.diff.bcd.analyzer.ElementAnalyzer;
import eu.velvevo.diff.bcd.analyzer.TextAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffSchema;
import eu.velvevo.diff.bcd.config.IDiffCustomAnalyzerMatcher;
import eu.velvevo.diff.tree.api.IDiffNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analyzers chosen, in this order: by the first custom matcher matching the node, by the node's
 * type and name, by the node's type (documents take the element analyzer).
 */
public class DiffSchemaDefault implements IDiffSchema {

  /**
   * Keyed by DOM node type 1, 2 or 3; documents (9) are looked up as 1.
   */
  protected final Map<Short, IDiffAnalyzer> fByType = new HashMap<>();
  /**
   * Keys built by xKey from type, namespace and local name.
   */
  protected final Map<String, IDiffAnalyzer> fByName = new HashMap<>();
  /**
   * Parallel lists: the analyzer at index i, which may be null, goes with the matcher at index i.
   */
  protected final List<IDiffCustomAnalyzerMatcher> fMatchers = new ArrayList<>();
  protected final List<IDiffAnalyzer> fMatcherAnalyzers = new ArrayList<>();

  /**
   * Sets the analyzers of the node types not set yet: {@link ElementAnalyzer} for elements,
   * {@link AttrAnalyzer} for attributes, {@link TextAnalyzer} for texts; then gives this schema to
   * the parentable analyzers.
   */
  public DiffSchemaDefault initDefault() {
    // putIfAbsent keeps the analyzers set from the configuration.
    fByType.putIfAbsent((short) 1, new ElementAnalyzer());
    fByType.putIfAbsent((short) 2, new AttrAnalyzer());
    fByType.putIfAbsent((short) 3, new TextAnalyzer());
    // Must come after the defaults so that the default analyzers get this schema too.
    initSchemaOfAnalyzers();
    return this;
  }

  /** Analyzer of the nodes of type pNodeType (1, 2 or 3) without one of their own. */
  public void setTypeAnalyzer(short pNodeType, IDiffAnalyzer pAnalyzer) {
    fByType.put(pNodeType, pAnalyzer);
  }

  /** Analyzer of the elements or attributes (pNodeType 1 or 2) of a name. */
  public void setNameAnalyzer(short pNodeType, String pNsUri, String pLName, IDiffAnalyzer pAnalyzer) {
    fByName.put(xKey(pNodeType, pNsUri, pLName), pAnalyzer);
  }

  /**
   * Analyzer of the nodes pMatcher matches. A null analyzer keeps the one the matcher sets on the
   * node.
   */
  public void addCustomAnalyzer(IDiffCustomAnalyzerMatcher pMatcher, IDiffAnalyzer pAnalyzer) {
    // Order of addition is the order of matching.
    fMatchers.add(pMatcher);
    fMatcherAnalyzers.add(pAnalyzer);
  }

  /** Gives this schema to the parentable analyzers. */
  public void initSchemaOfAnalyzers() {
    // The set gives setSchema once to an analyzer registered under several keys; null analyzers
    // fail the instanceof and are skipped.
    Set<IDiffAnalyzer> vAll = new LinkedHashSet<>(fByType.values());
    vAll.addAll(fByName.values());
    vAll.addAll(fMatcherAnalyzers);
    for (IDiffAnalyzer vAnalyzer : vAll) {
      if (vAnalyzer instanceof IDiffAnalyzer.IDiffAnalyzerParentable) ((IDiffAnalyzer.IDiffAnalyzerParentable) vAnalyzer).setSchema(this);
    }
  }

  @Override
  public IDiffAnalyzer findAnalyzer(IDiffNode pNode) {
    for (int i = 0; i < fMatchers.size(); i++) {
      if (fMatchers.get(i).isMatch(pNode)) {
        IDiffAnalyzer vAnalyzer = fMatcherAnalyzers.get(i);
        // Even with a null analyzer, the first match ends the search and the node keeps its
        // current analyzer.
        return vAnalyzer != null ? vAnalyzer : pNode.getAnalyzer();
      }
    }
    // A document (9) is looked up as an element.
    short vType = pNode.getType() == 9 ? 1 : pNode.getType();
    // Texts have no name, so only their type is used.
    if (vType != 3) {
      IDiffAnalyzer vAnalyzer = fByName.get(xKey(vType, pNode.getNsUri(), pNode.getLName()));
      if (vAnalyzer != null) return vAnalyzer;
    }
    // Null when nothing is set for the type, as before initDefault.
    return fByType.get(vType);
  }

  protected static String xKey(short pNodeType, String pNsUri, String pLName) {
    // Example: type 1, no namespace and name p give "1{}p"; a null and an empty namespace give the
    // same key.
    return pNodeType + "{" + (pNsUri != null ? pNsUri : "") + "}" + pLName;
  }
}
