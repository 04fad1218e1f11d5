package eu.velvevo.core.executor;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Searches the jobs of a storage. A null account or signature regexp does not filter.
 */
public interface IJobFinder {

  /**
   * Gives at most pMaxCount jobs, keeping only the statuses in pStatuses.
   */
  Iterator<IJobHandler> findJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, int pMaxCount);

  /**
   * Only jobs whose sort time (see IJobHandler#getSortedTime) is from pAfter (included) to pBefore
   * (excluded); a bound of 0 or less is open.
   */
  Iterator<IJobHandler> findJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, long pAfter, long pBefore, int pMaxCount);

  /**
   * Jobs in the queue, from the place pFrom (negative: counted from the end) in queue order.
   */
  Iterator<IJobHandler> findJobsInQueue(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn, int pFrom, int pMaxCount);

  /**
   * Number of the jobs findJobs would give without a maximum.
   */
  default int countJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pRegexpSgn) {
    int vCount = 0;
    // Walks the whole result, so the cost grows with the number of matching jobs;
    // Integer.MAX_VALUE is used as "no maximum".
    for (Iterator<IJobHandler> vIt = findJobs(pStatuses, pAccountCreator, pRegexpSgn, Integer.MAX_VALUE); vIt.hasNext(); vIt.next())
      vCount++;
    return vCount;
  }
}
