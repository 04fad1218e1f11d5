package eu.velvevo.orient.synch.vocab;

import eu.velvevo.xml.fastinfoset.Vocabulary;

/**
 * Names of the synch stream common to every synch object:
 * <pre>
 * request:  &lt;synch&gt;&lt;entity code="factory code" action="update|commit" ...&gt;...&lt;/entity&gt;...&lt;/synch&gt;
 * response: &lt;synch&gt;&lt;entity code="..."&gt;...&lt;/entity&gt;...&lt;/synch&gt; where a failure ends the entities with &lt;error msg="..."/&gt;
 * </pre>
 */
public class CommonVocab {

  public static final String TAG_SYNCH = "synch";
  public static final String TAG_ENTITY = "entity";
  public static final String TAG_ERROR = "error";
  public static final String ATT_CODE = "code";
  public static final String ATT_ACTION = "action";
  public static final String ATT_MSG = "msg";

  /** Client to server: the server state is sent to the client. */
  public static final String ACTION_UPDATE = "update";
  /** Client to server: the client state is written on the server. */
  public static final String ACTION_COMMIT = "commit";

  /**
   * Adds the names of the version 1 of the stream.
   */
  @SuppressWarnings("unchecked")
  public static void fillAll_v1(Vocabulary pVocab) {
    pVocab.localNames.add(TAG_SYNCH);
    pVocab.localNames.add(TAG_ENTITY);
    pVocab.localNames.add(TAG_ERROR);
    pVocab.localNames.add(ATT_CODE);
    pVocab.localNames.add(ATT_ACTION);
    pVocab.localNames.add(ATT_MSG);
    pVocab.attributeValues.add(ACTION_UPDATE);
    pVocab.attributeValues.add(ACTION_COMMIT);
  }
}
