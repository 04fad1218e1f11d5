package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;

/**
 * Handler keeping the path from its value to the current position: one entry per key of the
 * enclosing objects, and a null entry for the items of each enclosing array. So, in
 * <code>{"a":[{"b":1}]}</code>, the number 1 is read with the path ("a", null, "b"). Subclasses
 * record each key by {@link #addInStack(CharSequence, String...)} from {@link #xSetKey}, naming
 * the keys they test; other keys are kept as an entry that matches no name. The path is tested
 * with {@link #keysAre(String...)} and {@link #keysEndsWith(String...)}.
 */
public class JsonHandlerStack extends JsonHandlerBase {

  /** Entry of a key not named in addInStack: equal to no key name. */
  protected static final String OTHER_KEY = new String("*");

  /**
   * Path entries, outermost first: a tracked key, OTHER_KEY, or null for the items of an array.
   */
  protected ArrayList<String> fKeys = new ArrayList<>();

  @Override
  public void setKey(CharSequence pKey) {
    xSetKey(pKey);
  }

  /**
   * Records pKey, the key of the next member; by default as a key matching no name.
   */
  protected void xSetKey(CharSequence pKey) {
    addInStack(pKey);
  }

  /**
   * Pushes pKey on the path if it is one of pTrackedKeys, else an entry matching no name.
   */
  protected void addInStack(CharSequence pKey, String... pTrackedKeys) {
    for (String vKey : pTrackedKeys) {
      if (vKey.contentEquals(pKey)) {
        // Stores the String from pTrackedKeys, which keysAre and keysEndsWith compare by equals.
        fKeys.add(vKey);
        return;
      }
    }
    fKeys.add(OTHER_KEY);
  }

  /**
   * True if the path is exactly pKeys (null standing for an array item).
   */
  protected boolean keysAre(String... pKeys) {
    // With no pKeys, true only at the top level.
    return pKeys.length == fKeys.size() && xMatchFrom(0, pKeys);
  }

  /**
   * True if the path ends with pKeys (null standing for an array item).
   */
  protected boolean keysEndsWith(String... pKeys) {
    // Negative when the path is shorter than pKeys, which then cannot match.
    int vFrom = fKeys.size() - pKeys.length;
    return vFrom >= 0 && xMatchFrom(vFrom, pKeys);
  }

  protected boolean xMatchFrom(int pFrom, String[] pKeys) {
    for (int i = 0; i < pKeys.length; i++) {
      String vEntry = fKeys.get(pFrom + i);
      // OTHER_KEY is tested by identity first, so it matches no name, not even "*"; a null in
      // pKeys matches only an array entry.
      if (pKeys[i] == null ? vEntry != null : (vEntry == OTHER_KEY || !pKeys[i].equals(vEntry))) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void xStartObject() {
    xStartObject2();
  }

  /**
   * Called at the start of each object, the path being the one of that object.
   */
  protected void xStartObject2() {
  }

  @Override
  public void startArray() {
    // super.startArray() runs before the null is pushed, so it sees the path of the array itself.
    super.startArray();
    fKeys.add(null);
  }

  @Override
  public void endArray() {
    // The null entry leaves before super.endArray(), which then sees the path of the array itself.
    fKeys.remove(fKeys.size() - 1);
    super.endArray();
  }

  /**
   * A value is complete: the key it was the value of leaves the path.
   */
  @Override
  protected void xEndValue() {
    int vLast = fKeys.size() - 1;
    // Inside an array the last entry is null and stays, as every item shares it: in {"a":[1,2]}
    // the path stays ("a", null) until ']'.
    if (vLast >= 0 && fKeys.get(vLast) != null) {
      fKeys.remove(vLast);
    }
    super.xEndValue();
  }
}
