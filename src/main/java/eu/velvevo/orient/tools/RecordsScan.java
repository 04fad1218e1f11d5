package eu.velvevo.orient.tools;

import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Walk over the record structs of the clusters of a database whose name matches a pattern.
 */
public abstract class RecordsScan {

  /**
   * @return the clusters of pDb whose name matches pPattern.
   */
  public static List<String> listClusters(IDatabase pDb, Pattern pPattern) {
    List<String> vResult = new ArrayList<>();
    for(String vCluster : pDb.getClusterNames()) {
      // matches() needs the whole cluster name to match, not just a part of it.
      if(pPattern.matcher(vCluster).matches()) vResult.add(vCluster);
    }
    return vResult;
  }

  /**
   * Calls {@link #onRecord} for each record struct of the clusters.
   */
  public void scan(IDatabase pDb, Pattern pPattern) throws Exception {
    // A database with no matching cluster scans nothing and calls onRecord zero times.
    for(String vCluster : listClusters(pDb, pPattern)) {
      ORecordIteratorCluster<ORecordInternal<?>> vIt = pDb.browseCluster(vCluster);
      while(vIt.hasNext()) {
        ORecordInternal<?> vRecord = vIt.next();
        // Records of other kinds are skipped without notice.
        if(vRecord instanceof IRecordStruct) onRecord((IRecordStruct<?>) vRecord);
      }
    }
  }

  protected abstract void onRecord(IRecordStruct<?> pRecord) throws Exception;

  /**
   * @return the pattern given by the option "clusterPattern", or the default one.
   */
  public static Pattern getClusterPattern(Object[] pOptions, Pattern pDefault) {
    if(pOptions != null) {
      // Options are key/value pairs. A key in last place without a value is ignored.
      for(int i = 0; i + 1 < pOptions.length; i += 2) {
        // A null value falls back to the default. An invalid expression throws
        // PatternSyntaxException from this call.
        if("clusterPattern".equals(pOptions[i]) && pOptions[i + 1] != null) return Pattern.compile(pOptions[i + 1].toString());
      }
    }
    return pDefault;
  }

  /**
   * @return true unless the option is "false".
   */
  public static boolean isOptionEnabled(Object[] pOptions, String pKey) {
    return !Options.isFalse(pOptions, pKey);
  }
}
