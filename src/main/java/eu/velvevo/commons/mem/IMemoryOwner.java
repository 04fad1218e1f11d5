package eu.velvevo.commons.mem;

/**
 * Holder of memory that can be given back on demand (caches, loaded data...). See
 * {@link MemoryMgr}.
 */
public interface IMemoryOwner {

  /**
   * Frees what can be freed at this priority.
   *
   * @param pPriority from 0 (the memory is almost unused: free only what is long unused) to 10 (the
   *          memory is nearly full: free all that can be).
   * @return an estimate of the bytes freed.
   */
  long freeMemory(int pPriority) throws Exception;

}
