/*
 * Provides shared helpers for job stores: a comparator ordering handlers by their sort time and
 * static builders for filter predicates. Each builder returns null when its argument asks for no
 * filtering, so callers can skip a null filter instead of testing a match-everything one.
 * moveJobInQueue defaults to -1 for stores that do not support reordering.
 */
package eu.velvevo.core.executor.store;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.IJobStorage;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public abstract class JobStorageBase implements IJobStorage {

  /**
   * Ascending by getSortedTime; comparing instead of subtracting avoids overflow on large
   * differences.
   */
  public static final Comparator<IJobHandler> JOB_COMP = (pO1, pO2) -> {
    long v1 = pO1.getSortedTime();
    long v2 = pO2.getSortedTime();
    return v1 > v2 ? 1 : v1 < v2 ? -1 : 0;
  };

  protected volatile IExecutor.IExecutorInternal fExecutor;

  /**
   * Default for stores that cannot reorder; subclasses override it.
   */
  @Override
  public int moveJobInQueue(IJobHandler pJobHandler, int pOffset) {
    return -1;
  }

  public static IPredicate<IJobHandler> buildCreatorPredicate(String pAccountCreator) {
    if (pAccountCreator == null) {
      return null;
    }
    return new IPredicate<>() {
      @Override
      public boolean match(@NotNull IJobHandler pEntry) {
        String vCreator = pEntry.getCreatedBy();
        if (vCreator == null) {
          return false;
        }
        return vCreator.equals(pAccountCreator);
      }
    };
  }

  /**
   * The pattern is compiled once when the predicate is built, so an invalid expression throws
   * PatternSyntaxException here. matches() needs the whole signature to match, not a substring.
   */
  public static IPredicate<IJobHandler> buildRegexpSgnPredicate(String pRegexpSgn) {
    if (pRegexpSgn == null) {
      return null;
    }
    Pattern vRegexp = Pattern.compile(pRegexpSgn);
    return new IPredicate<>() {
      @Override
      public boolean match(@NotNull IJobHandler pEntry) {
        String vSgn = pEntry.getJob().getJobSgn();
        if (vSgn == null) {
          return false;
        }
        return vRegexp.matcher(vSgn).matches();
      }
    };
  }

  /**
   * Returns null when the set holds waiting, launched and pending together; otherwise tests the
   * handler's last status.
   */
  public static IPredicate<IJobHandler> buildInQueueStatusPredicate(EnumSet<IJobHandler.EJobStatus> pStatuses) {
    if (pStatuses == null) {
      return null;
    }
    if (pStatuses.contains(IJobHandler.EJobStatus.waiting) && pStatuses.contains(IJobHandler.EJobStatus.launched) && pStatuses.contains(IJobHandler.EJobStatus.pending)) {
      return null;
    }
    return new IPredicate<>() {
      @Override
      public boolean match(@NotNull IJobHandler pEntry) {
        return pStatuses.contains(pEntry.getLastJobStatus());
      }
    };
  }

  /**
   * A bound of 0 or less is ignored; pAfter is inclusive and pBefore exclusive. With pAfter 100
   * and pBefore 200, time 100 matches and 200 does not. Handlers whose sort time is -1 never
   * match.
   */
  public static IPredicate<IJobHandler> buildTimePredicate(long pAfter, long pBefore) {
    if (pAfter < 0 && pBefore < 0) {
      return null;
    }
    return new IPredicate<>() {
      @Override
      public boolean match(@NotNull IJobHandler pEntry) {
        long vTime = pEntry.getSortedTime();
        if (vTime == -1) {
          return false;
        }
        if (pAfter > 0 && vTime < pAfter) {
          return false;
        }
        if (pBefore > 0 && vTime >= pBefore) {
          return false;
        }
        return true;
      }
    };
  }
}
