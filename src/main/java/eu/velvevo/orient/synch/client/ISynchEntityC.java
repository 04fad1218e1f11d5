package eu.velvevo.orient.synch.client;

import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;

/**
 * A thing synchronised by a client engine, handled on the server by the synch object factory of
 * its code.
 */
public interface ISynchEntityC {

  /**
   * Code of the synch object factory of the server.
   */
  String getSynchObjectCode();

  /**
   * Writes the attributes and content of its element &lt;entity&gt; of the request (its start
   * element, with code and action, is already written).
   */
  void writeRequest(String pAction, SynchOutput pOut, ICSynchEngine pEngine) throws Exception;

  /**
   * Reads its element &lt;entity&gt; of the response: pIn is on its start element and is left on
   * its end element.
   */
  void readResponse(String pAction, SynchInput pIn, ICSynchEngine pEngine) throws Exception;
}
