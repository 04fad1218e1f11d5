/*
 * Shared base for task searches over a workspace's reverse links to acts. init copies the period
 * operator, period, stage and ordering settings from the expression. ActIt turns these settings
 * into a key range over the completed, pending and forthcoming act maps, merges the selected maps
 * in key order, and loads each surviving entry as a task row. Rows are ordered by act sorting date
 * and then by act id, ascending or reversed, and the predicate form's match is not implemented.
 */
package eu.velvevo.wspodb.search.execexp;

import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.SrcFeatureTasks;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.base.ExpActBase;
import com.velvevo.src.search.helpers.util.ResultRowTask;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinkKeyAct;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Classe d'execution des expressions d'acts
 *
 */
public abstract class ActExecExpBase extends ExecutableExpBase {

	/**
	 * Orders task rows by act sorting date and breaks ties on act id, so rows with equal dates
	 * still get a total order; checked exceptions from the act accessors are wrapped because
	 * compare cannot throw them.
	 */
	public static final Comparator<ISearchResultRow.ISearchResultRowInternal> COMPARATOR_TASKS = new Comparator<ISearchResultRow.ISearchResultRowInternal>() {
		@Override
		public int compare(ISearchResultRow.ISearchResultRowInternal pO1, ISearchResultRow.ISearchResultRowInternal pO2) {
			try {
				long vT1 = pO1.getAct().getActSortingDt(), vT2 = pO2.getAct().getActSortingDt();
				if (vT1 > vT2)
					return 1;
				if (vT1 < vT2)
					return -1;
				return pO1.getAct().getActId().compareTo(pO2.getAct().getActId());
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}
	};
	public static final Comparator<ISearchResultRow.ISearchResultRowInternal> COMPARATOR_TASKS_REVERSED = Collections.reverseOrder(COMPARATOR_TASKS);

	/**
	 * Orders reverse-link entries by their act key; used when merging the per-stage iterators so
	 * that the union stays sorted.
	 */
	protected static final Comparator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> COMPARATOR_REVLINKENTRY = new Comparator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>>() {
		@Override
		public int compare(Map.Entry<ValueRevLinkKeyAct, IValue<?>> pO1, Map.Entry<ValueRevLinkKeyAct, IValue<?>> pO2) {
			return pO1.getKey().compareTo(pO2.getKey());
		}
	};

	/**
	 * Same as COMPARATOR_REVLINKENTRY with the arguments swapped, giving descending key order.
	 */
	protected static final Comparator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> COMPARATOR_REVLINKENTRY_REVERSED = new Comparator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>>() {
		@Override
		public int compare(Map.Entry<ValueRevLinkKeyAct, IValue<?>> pO1, Map.Entry<ValueRevLinkKeyAct, IValue<?>> pO2) {
			return pO2.getKey().compareTo(pO1.getKey());
		}
	};

	/**
	 * Period operator taken from the expression, or null for no period bound; it selects how
	 * fPeriod is turned into a key range in ActIt.initIterator.
	 */
	protected String fOpPeriod;

	protected ISearchFunction fPeriod;

	protected ISearchFunction fActStages;

	/**
	 * True when the expression asks for descending order; it picks the reversed comparator and
	 * makes range iteration throw.
	 */
	protected boolean fReverse;

	/**
	 * match always throws, and initPredicate returns the instance unchanged.
	 */
	public static class ActPredicate implements ISearchPredicate {

		protected boolean fResultAttempted;

		public ActPredicate(boolean pResultAttempted) {
			fResultAttempted = pResultAttempted;
		}

		protected ISearchPredicate initPredicate(ActExecExpBase pExecExp, ISearchContext.ISearchContextInternal pContext) {
			return this;
		}

		@Override
		public boolean match(ISearchResultRow.ISearchResultRowInternal pEntry) {
			throw new ScException("Not implemented...");
		}

		@Override
		public int getCostHint() {
			return 2;
		}
	}

	/**
	 * initIterator must be called before hasNext, since it sets the context and the merged key
	 * iterator.
	 */
	public static class ActIt extends IteratorBufferedNextBase<ISearchResultRow.ISearchResultRowInternal> {

		protected ISearchContext.ISearchContextInternal fContext;

		protected Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> fSubIt;

		protected ActIt initIterator(ActExecExpBase pExecExp, ISearchContext.ISearchContextInternal pContext, ValueRevLinksAct pRevLinks) {
			fContext = pContext;
			// Bounds are built as a half-open range [min, max), so inclusive upper ends and
			// exclusive lower ends are shifted by one. For example, "lt=.lt=" with bounds 10 and
			// 20 gives min 10 and max 21, while "lt.lt" gives min 11 and max 20. A null bound
			// leaves that side open.
			ValueRevLinkKeyAct vMinInclusive = null, vMaxExclusive = null;
			long[] vBounds;
			String vOp = pExecExp.fOpPeriod;
			// An operator matching none of these branches leaves both bounds null, so the whole
			// map is scanned.
			if (vOp != null)
				if (vOp == "lt=.lt=") {
					vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0]);
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1] + 1L);
				} else if (vOp == "lt=.lt") {
					vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0]);
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1]);
				} else if (vOp == "lt.lt") {
					vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0] + 1L);
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1]);
				} else if (vOp == "lt.lt=") {
					vBounds = ObjectConverter.getBoundLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBounds[0] + 1L);
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBounds[1] + 1L);
				} else if (vOp == "=") {
					long vBound = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBound);
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBound + 1L);
				} else if (vOp == "lt") {
					long vBound = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBound);
				} else if (vOp == "lt=") {
					long vBound = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
					vMaxExclusive = ValueRevLinkKeyAct.createBoundMax(vBound + 1L);
				} else if (vOp == "gt") {
					long vBound = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBound + 1L);
				} else if (vOp == "gt=") {
					long vBound = ObjectConverter.getLong(pExecExp.fPeriod.evaluate(pContext));
					vMinInclusive = ValueRevLinkKeyAct.createBoundMin(vBound);
				}
			// An empty stage list selects all three stages; each selected stage map is folded into
			// the running iterator through getIterator, in the order completed, pending,
			// forthcoming.
			String[] vActStages = ObjectConverter.getStringList(pExecExp.fActStages.evaluate(pContext));
			if (vActStages.length == 0 || ObjectConverter.stringListContain(vActStages, IAct.ActStage.completed.name()))
				fSubIt = getIterator(pRevLinks.getCompletedActs(), vMinInclusive, vMaxExclusive, pExecExp.fReverse, null);
			if (vActStages.length == 0 || ObjectConverter.stringListContain(vActStages, IAct.ActStage.pending.name()))
				fSubIt = getIterator(pRevLinks.getPendingActs(), vMinInclusive, vMaxExclusive, pExecExp.fReverse, fSubIt);
			if (vActStages.length == 0 || ObjectConverter.stringListContain(vActStages, IAct.ActStage.forthcoming.name()))
				fSubIt = getIterator(pRevLinks.getForthcomingActs(), vMinInclusive, vMaxExclusive, pExecExp.fReverse, fSubIt);
			// No stage map contributed entries, so the shared empty iterator is stored; isEmpty
			// checks for it by identity.
			if (fSubIt == null)
				fSubIt = CollectionUtil.EMPTY_ITERATOR;
			return this;
		}

		public boolean isEmpty() {
			return fSubIt == CollectionUtil.EMPTY_ITERATOR;
		}

		/**
		 * Restricts pBigMap to the key range with tailMap, subMap or headMap and merges the result
		 * with pPreviousIt. A null map or an empty range returns pPreviousIt unchanged, so empty
		 * views never enter the union. Descending order throws whenever the map is non-null.
		 */
		protected Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> getIterator(ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> pBigMap, ValueRevLinkKeyAct pMin, ValueRevLinkKeyAct pMax,
				boolean pReverse, Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> pPreviousIt) {
			if (pBigMap == null)
				return pPreviousIt;
			SortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = null;
			if (pMin == null && pMax == null)
				vMap = pBigMap.getPojo();
			else {
				if (pMin != null) {
					if (pMax == null)
						vMap = pBigMap.getPojo().tailMap(pMin);
					else
						vMap = pBigMap.getPojo().subMap(pMin, pMax);
				} else
					vMap = pBigMap.getPojo().headMap(pMax);
			}
			if (pReverse)
				throw new ScException("Descendant tasks search not implemented!");
			if (vMap.isEmpty())
				return pPreviousIt;
			Iterator<Map.Entry<ValueRevLinkKeyAct, IValue<?>>> vSubIt = vMap.entrySet().iterator();
			if (pPreviousIt != null)
				vSubIt = CollectionUtil.newUnionSortedIterator(pPreviousIt, vSubIt, pReverse ? COMPARATOR_REVLINKENTRY_REVERSED : COMPARATOR_REVLINKENTRY);
			return vSubIt;
		}

		/**
		 * Buffers the next row in fNext: it skips entries rejected by matchConditions, then loads
		 * the task by the entry's rid from the search source. Runtime exceptions pass through
		 * unchanged, and checked ones are wrapped because hasNext cannot declare them.
		 */
		@Override
		public boolean hasNext() {
			try {
				if (fNext != null)
					return true;
				Map.Entry<ValueRevLinkKeyAct, IValue<?>> vNext = null;
				while (fSubIt.hasNext()) {
					vNext = fSubIt.next();
					if (matchConditions(vNext))
						break;
					vNext = null;
				}
				if (vNext == null)
					return false;
				ISrcTask vTask = SrcFeatureTasks.loadTask(vNext.getKey().getRid(), fContext.getSrcFrom());
				fNext = new ResultRowTask(vTask, fContext);
				return true;
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw TunneledException.wrap(e);
			}
		}

		/**
		 * Hook for per-entry filtering before the task is loaded; here it accepts everything.
		 */
		protected boolean matchConditions(Map.Entry<ValueRevLinkKeyAct, IValue<?>> pNext) {
			return true;
		}

	}

	public ActExecExpBase(ISearchExecutor pExecutor) {
		super(pExecutor);
	}

	/**
	 * Must run before search or match, because it fills the fields that ActIt and getNaturalOrder
	 * read.
	 */
	public ActExecExpBase init(ExpActBase pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext) {
		fOpPeriod = pExp.getOpPeriod();
		fPeriod = pExp.getPeriod();
		fActStages = pExp.getActStages();
		fReverse = !pExp.isOrderingAscendant();
		return this;
	}

	@Override
	public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext) {
		return new ActPredicate(matchValue()).initPredicate(this, pContext);
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder() {
		return fReverse ? COMPARATOR_TASKS_REVERSED : COMPARATOR_TASKS;
	}

}
