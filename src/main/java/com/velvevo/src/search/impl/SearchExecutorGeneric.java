/*
 * Turns a search expression into an executable expression. Logical, field and full-text
 * expressions are handled here by predicates tested row by row; every other type is offered to the
 * configured executors, and the first non-null result wins. Logical expressions are built
 * recursively from their children. An and with a searchable child becomes searchable itself: it
 * lists that child's rows and filters them by the other children, while the other groups combine
 * their children's predicates.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.Field;
import com.velvevo.src.search.exp.FullText;
import com.velvevo.src.search.exp.Logical;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the expressions that need no index, row by row: and/or/not, field, fullText. The other
 * expressions go to the executors of the tree (pExecutors).
 */
public class SearchExecutorGeneric implements ISearchExecutor {

  protected final List<ISearchExecutor> fExecutors;

  public SearchExecutorGeneric(List<ISearchExecutor> pExecutors) {
    fExecutors = pExecutors;
  }

  @Override
  public ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    if (pExp instanceof Logical) {
      List<ISearchExecutableExp> vSubs = new ArrayList<>();
      // Children are converted first, so a child that no executor handles makes the whole group
      // fail with the exception at the end.
      for (ISearchExp vSub : ((Logical) pExp).getExps()) vSubs.add(makeExecutableExp(vSub, pMakeContext));
      Logical.Op vOp = ((Logical) pExp).getOp();
      if (vOp == Logical.Op.and) {
        // Listed by its first searchable expression (e.g. tasks), the rows then matched by the others (searchable ones by their rows).
        if (vSubs.size() == 1) return vSubs.get(0);
        // The first searchable child in list order drives the search; if none is searchable, the
        // and falls through to the row-by-row form below.
        for (ISearchExecutableExp vSearchable : vSubs) {
          if (vSearchable.isSearchable()) return new RowExecExp(this) {
            @Override
            protected ISearchPredicate xPredicate(ISearchContext.ISearchContextInternal pContext) {
              // When this and is itself tested row by row, for instance nested inside another
              // group, its own search runs once and rows are matched by URI.
              return new PredicateFromSearch(this, pContext);
            }

            @Override
            public boolean isSearchable() {
              return true;
            }

            @Override
            public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
              List<ISearchPredicate> vPreds = new ArrayList<>();
              // Each other child becomes a predicate: a searchable one runs once into a URI set
              // through PredicateFromSearch, and a row-level one gives its own predicate.
              for (ISearchExecutableExp vSub : vSubs) if (vSub != vSearchable) vPreds.add(vSub.isSearchable() ? new PredicateFromSearch(vSub, pContext) : vSub.match(pContext));
              List<ISearchResultRow.ISearchResultRowInternal> vRows = new ArrayList<>();
              // Rows are collected eagerly, so the driving search runs to its end before the
              // returned iterator yields anything; its order is kept, which is why getNaturalOrder
              // delegates to it.
              vSearchable.search(pContext).forEachRemaining(row -> {
                if (vPreds.stream().allMatch(p -> p.match(row))) vRows.add(row);
              });
              return vRows.iterator();
            }

            @Override
            public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
              return vSearchable.getNaturalOrder();
            }
          };
        }
      }
      return new RowExecExp(this) {
        @Override
        protected ISearchPredicate xPredicate(ISearchContext.ISearchContextInternal pContext) {
          // Child predicates are built once per call, not once per row.
          List<ISearchPredicate> vPreds = new ArrayList<>();
          for (ISearchExecutableExp vSub : vSubs) vPreds.add(vSub.match(pContext));
          return row -> {
            // Short-circuits: or returns true on the first match, and returns false on the first
            // miss, and not returns false on the first child that matches, so a not over several
            // children means none of them matches. With no children, or gives false, and and not
            // give true.
            for (ISearchPredicate vPred : vPreds) {
              boolean vMatch = vPred.match(row);
              if (vOp == Logical.Op.or && vMatch) return true;
              if (vOp != Logical.Op.or && vMatch == (vOp == Logical.Op.not)) return false;
            }
            return vOp != Logical.Op.or;
          };
        }
      };
    }
    if (pExp instanceof Field) {
      Field vField = (Field) pExp;
      return new RowExecExp(this) {
        @Override
        protected ISearchPredicate xPredicate(ISearchContext.ISearchContextInternal pContext) {
          // Evaluated once per predicate; a null value becomes the text "null" through
          // String.valueOf.
          String vValue = String.valueOf(vField.getValue().evaluate(pContext));
          return row -> {
            Object vFieldValue;
            try {
              // A failure reading the field counts as no match instead of aborting the search.
              vFieldValue = SrcFeatureFields.getField(row.getSrcNode(), vField.getName());
            } catch (Exception e) {
              return false;
            }
            if (vFieldValue == null) return false;
            String vStr = vFieldValue.toString();
            // Compared as strings; any op other than contains and startsWith means exact equality.
            switch (vField.getOp()) {
              case "contains": return vStr.contains(vValue);
              case "startsWith": return vStr.startsWith(vValue);
              default: return vStr.equals(vValue);
            }
          };
        }
      };
    }
    if (pExp instanceof FullText) {
      FullText vFullText = (FullText) pExp;
      return new RowExecExp(this) {
        @Override
        protected ISearchPredicate xPredicate(ISearchContext.ISearchContextInternal pContext) {
          String vText = String.valueOf(vFullText.getContains().evaluate(pContext));
          return row -> {
            ISrcNode vNode = row.getSrcNode();
            // Nodes whose content status is not 1 are skipped without being read.
            if (vNode.getContentStatus() != 1) return false;
            try (InputStream vIn = vNode.newInputStream(false)) {
              // The whole content is read into memory and decoded as UTF-8 before a substring
              // test; any read error counts as no match.
              return new String(vIn.readAllBytes(), StandardCharsets.UTF_8).contains(vText);
            } catch (Exception e) {
              return false;
            }
          };
        }
      };
    }
    // Executors are tried in list order, so that order decides which one handles an expression
    // that several of them support.
    for (ISearchExecutor vExecutor : fExecutors) {
      ISearchExecutableExp vExec = vExecutor.makeExecutableExp(pExp, pMakeContext);
      if (vExec != null) return vExec;
    }
    throw new ScException("No executor for the search expression " + pExp.getClass().getSimpleName() + " on this tree.");
  }

  /** An expression matched row by row. */
  protected abstract static class RowExecExp extends ExecutableExpBase {

    protected RowExecExp(ISearchExecutor pExecutor) {
      super(pExecutor);
    }

    protected abstract ISearchPredicate xPredicate(ISearchContext.ISearchContextInternal pContext);

    @Override
    public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
      // Each call builds a fresh predicate from the given context.
      return xPredicate(pContext);
    }
  }
}
