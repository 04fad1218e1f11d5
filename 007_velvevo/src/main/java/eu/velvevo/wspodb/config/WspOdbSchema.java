package eu.velvevo.wspodb.config;

public class WspOdbSchema{
  
  //Clef de version
  public static final String DBVERSION_wsp = "wsp";
  
  //Clusters
  public static final String CLUSTER_ROOTS = "roots";
  public static final String CLUSTER_HISTO = "histo";
  public static final String CLUSTER_VERSIONS = "versions";
  
  //Clefs des managers
  public static final String MGRKEY_REPOSPROPERTIES = "reposProperties";
  /**
   * The driver checks this key before adding its ScId factory manager.
   */
  public static final String MGRKEY_SCIDFACTORY = "ScIdFactory";
  /**
   * Both the driver configuration and ScIdRecIdentif use this key, so it must stay the same for
   * both.
   */
  public static final String MGRKEY_SCIDINDEX = "ScIdIndex";
  public static final String MGRKEY_WspAliasCode_INDEX = "WspAliasCode";
  
  //Clefs dans les propriétés de la BD
  public static final String PROPKEY_LASTSCID = "lastScId";
  
}
