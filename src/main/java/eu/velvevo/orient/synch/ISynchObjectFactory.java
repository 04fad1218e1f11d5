package eu.velvevo.orient.synch;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.synch.util.SynchInput;
import eu.velvevo.orient.synch.util.SynchOutput;
import eu.velvevo.xml.fastinfoset.Vocabulary;

/**
 * Server side of a kind of synch object, registered in the synch services under a code
 * (&lt;synchObjectFactory code="" type="class"/&gt;): the entities of the requests whose code it is
 * are given to it.
 */
public interface ISynchObjectFactory {

  /**
   * Adds the names this factory writes in synch streams.
   */
  void fillVocabulary(Vocabulary pVocab, int pVersion);

  /**
   * Executes an entity of a request: pIn is on the start element &lt;entity&gt; (attributes code,
   * action and those of the entity) and is left on its end element; the start element &lt;entity&gt;
   * of the response is already written in pOut.
   * 
   * @param pAction {@link eu.velvevo.orient.synch.vocab.CommonVocab#ACTION_UPDATE} or
   *          {@link eu.velvevo.orient.synch.vocab.CommonVocab#ACTION_COMMIT}.
   * @param pDb the database of the server, in a transaction.
   */
  void synchEntity(String pAction, SynchInput pIn, SynchOutput pOut, IDatabase pDb) throws Exception;
}
