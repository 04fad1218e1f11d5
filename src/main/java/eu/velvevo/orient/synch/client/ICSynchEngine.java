package eu.velvevo.orient.synch.client;

import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.struct.lib.synch.ValueSynchServer;

import java.util.List;

/**
 * Client side of the synch with one server (a {@link ValueSynchServer} of the cluster "synchro").
 */
public interface ICSynchEngine {

  /**
   * The server record: id, url, title, connection properties.
   */
  ValueSynchServer getSynchServerProperties();

  /**
   * The connection that carries update and commit; it must be authenticated before either.
   */
  ICSynchConnection getConnection();

  /**
   * The database of the client.
   */
  IDbDriver getDbDriver();

  /**
   * Brings the state of the server to these entities, in one exchange.
   */
  void update(List<? extends ISynchEntityC> pEntities) throws Exception;

  /**
   * Writes the state of these entities on the server, in one exchange (one transaction there).
   */
  void commit(List<? extends ISynchEntityC> pEntities) throws Exception;
}
