package eu.velvevo.core.agt;

/**
 * The type of a set of agents: it holds the data declared for them (see HADonneeMgr).
 */
public interface IAgtType {

}
