package eu.velvevo.wspodb.wsp.src;

/** Switch of the nodes reached from another workspace. */
public class OdbTransientSrcNode {

  /** True: a node of another workspace is reached through a proxy made in the workspace reaching it (see NetProxyEngine). */
  public static boolean sEnableProxy = false;
}
