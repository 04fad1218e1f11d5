package eu.velvevo.wspodb.wsp;

/** Makes the versions (snapshots) of the workspaces of an {@link OdbWspProvider}. */
public interface ISnapshotController {

  /** Builds the version of a tree of nodes (see ValueWsp.copyForVersion). */
  interface INetSnapshotEngine {
  }
}
