package eu.velvevo.wspodb.wsp;

/** Decides which states of the nodes of the workspaces of an {@link OdbWspProvider} are kept in their history. */
public interface IHistoController {
}
