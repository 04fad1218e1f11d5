package eu.velvevo.orient.synch.client;

import java.io.InputStream;

/**
 * The link of a client engine with its server.
 */
public interface ICSynchConnection {

  /**
   * Values returned by getConnStatus.
   */
  String STATUS_CONNECTED = "connected";
  String STATUS_DISCONNECTED = "disconnected";
  String STATUS_AUTHFAILED = "authFailed";
  String STATUS_ERROR = "error";

  /**
   * ScenariConnection keeps the engine to reach the server url, so this is needed before any call
   * that connects.
   */
  void initConnection(ICSynchEngine pEngine);

  /**
   * Connects, with the options account and password, or else those of the connection properties
   * of the server; fails if the server refuses them.
   */
  void authenticate(Object[] pOptions) throws Exception;

  /**
   * Forgets the stored sign-in; later sends fail until authenticate succeeds again.
   */
  void disconnect(Object[] pOptions) throws Exception;

  /**
   * @param pCheck asks the server again when connected.
   * @return one of the STATUS_* constants.
   */
  String getConnStatus(boolean pCheck);

  /**
   * Sends a synch request (FastInfoset) to the server.
   * 
   * @return the response (FastInfoset).
   */
  InputStream sendSynch(byte[] pRequest) throws Exception;
}
