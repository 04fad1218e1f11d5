/*
 * Reads a compact notation: a name followed by '(' opens an object closed by ')', a name followed
 * by '*' opens an array closed by '-', and a name followed by quoted text is a property, with
 * quotes inside text doubled. parse reads a sequence and pushes each event to an ICdmHandler.
 * setSource followed by the goto methods walks the sequence one event at a time, with fCurrStatus
 * holding the last event. Both modes drive the same Name segment, which scans names and stacks
 * open groups, and the same Value segment, which reads quoted text. An instance therefore serves
 * one sequence at a time, and a static pool recycles instances.
 */
package eu.velvevo.commons.syntax.cdm;

import com.velvevo.s.fw.utils.CharSeqSegment;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.HIntArrayList;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;

public class CdmParser implements ICdmParser {

  /**
   * Idle parsers shared by all threads; both pool methods lock on the list itself before touching
   * it.
   */
  protected static ArrayList<CdmParser> sPool = new ArrayList<>();

  protected Name fCurrName = new Name();
  protected Value fValueParser = new Value();
  /**
   * Status of the pull walk. setSource puts it back to STATUS_START, and any goto method that
   * throws sets it to STATUS_FAILED. The goto methods switch on it to pick the offset they resume
   * from.
   */
  protected int fCurrStatus = STATUS_START;
  /**
   * Set only by nextData when a property is reached, and not cleared when the walk moves onto a
   * group, so it keeps the last property's value until setSource clears it.
   */
  protected CharSequence fCurrValue = null;

  /**
   * Takes the last freed parser, which is cheap to remove from the end of the list, or builds a
   * new one outside the lock when the pool is empty.
   */
  public static CdmParser getPooledParser() {
    synchronized(sPool) {
      int vL = sPool.size();
      if(vL > 0) {
        return sPool.remove(vL - 1);
      }
    }
    return new CdmParser();
  }

  /**
   * The source is cleared before pooling; the caller must stop using pParser, since another thread
   * may take it right away.
   */
  public static void freePooledParser(CdmParser pParser) {
    synchronized(sPool) {
      pParser.setSource(null);
      sPool.add(pParser);
    }
  }

  /**
   * Une CharSequence contenant le nom en cours. Si le nom est quoté, le nom déquoté est contenu dans {@link #fSubstitute}. Pour
   * gérer les imbrications, le type et la position de chaque groupe ouvert sont empilés dans {@link #fObjectStack}. <br>
   */
  public static class Name extends CharSeqSegment {
    /**
     * Position juste après la zone explicitant le nom.
     */
    protected int fNextWord = 0;

    /**
     * Pile des groupes ouverts : pour chacun, son type (objet ou tableau) puis sa position.
     */
    protected HIntArrayList fObjectStack = new HIntArrayList(9);

    /**
     * Nom déquotifié
     */
    protected CharSequence fSubstitute = null;

    /**
     * Created lazily by getEscapedName. It is separate from the parser's fValueParser so that a
     * quoted name and the value read right after it don't overwrite each other's segment or
     * builder.
     */
    protected Value fEscapedName;

    /**
     * Also empties the group stack and the quoted-name substitute, and moves an already created
     * escaped-name reader onto the new sequence.
     */
    @Override
    public void reset(CharSequence pSubCharSeq, int pStart, int pEnd) {
      super.reset(pSubCharSeq, pStart, pEnd);
      fObjectStack.clear();
      fSubstitute = null;
      if(fEscapedName != null) {
        fEscapedName.reset(pSubCharSeq, pStart, pEnd);
      }
    }

    /**
     * For a quoted name, returns the unquoted text; otherwise returns this segment, which is empty
     * for unnamed groups, array values and group ends.
     */
    public CharSequence getName() {
      return fSubstitute != null ? fSubstitute : this;
    }

    /**
     * Scans from fStart to the next event, returns its status and leaves fNextWord where scanning
     * resumes: just past a marker, or on the first character of a property value. Characters
     * outside '0'..'z' that aren't markers are skipped as separators. Trace on p(x'1'): 'p' is a
     * name, '(' pushes (OBJECT_START, 0) and fNextWord is 2. From 2, x is followed by a quote, so
     * fNextWord is 4 and PROPERTY is returned. After the value, ')' at 6 pops the pair and returns
     * OBJECT_END. From 7 the text is exhausted with an empty stack, so END is returned.
     */
    protected int searchNextName() {
      fSubstitute = null;
      int vLen = fSubCharSeq.length();
      fLength = 0;
      while(fStart < vLen) {
        char vChar = fSubCharSeq.charAt(fStart);
        // A close pops the pair pushed by its opener (position, then type), so fStart returns to
        // the group's saved start with zero length. A pair of the other type means the brackets
        // are crossed.
        if(vChar == ')') {
          fNextWord = fStart + 1;
          int vStackLen = fObjectStack.size();
          if(vStackLen == 0) {
            throw new ScException("Parsing CDM failed, too many ) : " + fSubCharSeq);
          }
          fLength = 0;
          fStart = fObjectStack.removeInt(--vStackLen);
          if(fObjectStack.removeInt(--vStackLen) != CdmParser.STATUS_OBJECT_START) {
            throw new ScException("CDM not well formed : " + fSubCharSeq);
          }
          return CdmParser.STATUS_OBJECT_END;
        } else if(vChar == '(') {
          fNextWord = fStart + 1;
          fLength = 0;
          fObjectStack.addInt(CdmParser.STATUS_OBJECT_START);
          fObjectStack.addInt(fStart);
          return CdmParser.STATUS_OBJECT_START;
        } else if(vChar == '\'') { // parser un mot quoté ou échappé
          if(isInArray()) {
            fNextWord = fStart + 1;
            fLength = 0;
            return CdmParser.STATUS_PROPERTY;
          } else {
            fSubstitute = getEscapedName().parseValue(fStart + 1);
            fNextWord = getEscapedName().fNextWord;
            fLength = 0;
            fStart = fNextWord;
            break;
          }
        } else if(vChar == '*') {
          fNextWord = fStart + 1;
          fLength = 0;
          fObjectStack.addInt(CdmParser.STATUS_ARRAY_START);
          fObjectStack.addInt(fStart);
          return CdmParser.STATUS_ARRAY_START;
        } else if(vChar == '-') {
          fNextWord = fStart + 1;
          fLength = 0;
          int vStackLen = fObjectStack.size();
          if(vStackLen == 0) {
            throw new ScException("Parsing CDM failed, too many - : " + fSubCharSeq);
          }
          fStart = fObjectStack.removeInt(--vStackLen);
          if(fObjectStack.removeInt(--vStackLen) != CdmParser.STATUS_ARRAY_START) {
            throw new ScException("CDM not well formed : " + fSubCharSeq);
          }
          return CdmParser.STATUS_ARRAY_END;
        } else if(isNameChar(vChar)) {
          break;
        }
        fStart++;
      }
      // A name was found, bare or quoted; otherwise the text is exhausted.
      if(fStart < vLen) {
        // A bare name spans the longest run of name characters; for ab12( that gives fLength 4,
        // with fNextWord on the '('.
        if(fSubstitute == null) {
          // fStart est positionné sur le premier caractère du mot
          int vEnd = fStart + 1;
          while(vEnd < vLen) {
            char vChar = fSubCharSeq.charAt(vEnd);
            if(!isNameChar(vChar)) {
              break;
            }
            ++vEnd;
          }
          fLength = vEnd - fStart;
          fNextWord = vEnd;
        }
        // Only separators may sit between a name and its kind marker: '(' for an object, '*' for
        // an array, a quote for a property. Another name character, or reaching the end, throws. A
        // group pushes the name's start, which its close later restores.
        if(fNextWord < vLen) {
          while(fNextWord < vLen) {
            char vChar = fSubCharSeq.charAt(fNextWord);
            if(vChar == '(') {
              fNextWord++;
              fObjectStack.addInt(STATUS_OBJECT_START);
              fObjectStack.addInt(fStart);
              return STATUS_OBJECT_START;
            } else if(vChar == '*') {
              fNextWord++;
              fObjectStack.addInt(STATUS_ARRAY_START);
              fObjectStack.addInt(fStart);
              return STATUS_ARRAY_START;
            } else if(vChar == '\'') { // parser un mot quoté ou échappé
              fNextWord++;
              return STATUS_PROPERTY;
            } else if(isNameChar(vChar)) {
              throw new ScException("Character '" + vChar + "' not allowed at offset " + fNextWord + " : " + fSubCharSeq);
            }
            fNextWord++;
          }
        }
        throw new ScException("Characters not allowed at the end : " + fSubCharSeq);
      } else {
        // Every group must be closed here. A quoted name that ends the text also lands here with
        // fSubstitute set, which parse reports as a root value.
        if(fObjectStack.size() != 0) {
          throw new ScException("Parsing CDM failed, not enough ): " + fSubCharSeq);
        }
        return STATUS_END;
      }
    }

    /**
     * Both callers pass true for objects and arrays alike. The group pair pushed for the current
     * start is dropped, and fNextWord moves back to the name segment's offset, so a scan resuming
     * from fNextWord meets that group start again and pushes it anew.
     */
    protected void rewindBeforeCurrName(boolean pIsObject) {
      if(pIsObject) {
        int vSize = fObjectStack.size() - 1;
        fObjectStack.removeInt(vSize--);
        fObjectStack.removeInt(vSize);
      }
      fNextWord = getStart();
    }

    /**
     * The stack holds (type, position) pairs, so the innermost group's type sits at size - 2.
     */
    protected boolean isInArray() {
      int vSize = fObjectStack.size();
      if(vSize == 0) {
        return false;
      }
      return fObjectStack.getInt(vSize - 2) == STATUS_ARRAY_START;
    }

    public Value getEscapedName() {
      if(fEscapedName == null) {
        fEscapedName = new Value();
        fEscapedName.reset(fSubCharSeq, fStart, fStart + fLength);
      }
      return fEscapedName;
    }

    public boolean isRoot() {
      return fObjectStack.size() == 0;
    }

  }

  /**
   * Représente la valeur d'une property. On essaie d'éviter de retourner une String : lorsque cela est possible (cas sans déquotification)
   * on peut directement accéder au CharSequence dans le CharSegment. 
   *
   */
  public static class Value extends CharSeqSegment {
    /**
     * Position juste après la quote fermante de la valeur.
     */
    protected int fNextWord = 0;

    /**
     * Filled only when the text contains a doubled quote, and reused by every call. Like the
     * segment itself, a returned builder is overwritten by the next parseValue, so a caller that
     * keeps a value must copy it.
     */
    protected StringBuilder fUnescapedValue = new StringBuilder();

    /**
     * Parse l'intérieur d'un mot CDM échappé et retourne l'intérieur déquoté
     * @param pStart le début à partir du premier caractère après la quote ouvrante
     * @return la valeur déquotée, ou null si le mot n'est pas clos
     */
    protected CharSequence parseValue(int pStart) {
      fStart = pStart; // on ignore la quote ouvrante
      fLength = 0;
      int vLen = fSubCharSeq.length();
      int vEnd = fStart;
      boolean vUseUnescapedValue = false;
      while(vEnd < vLen) {
        char vChar = fSubCharSeq.charAt(vEnd);
        switch(vChar) {
          // Trace on a''b' from offset 0. The quote at 1 is followed by another, so the builder
          // gets "a" and then one quote, and the second quote is skipped. 'b' is appended, and the
          // lone quote at 4 ends the word: fNextWord is 5 and the result is a'b.
          case '\'':
            if(vEnd + 1 >= vLen || fSubCharSeq.charAt(vEnd + 1) != vChar) {
              // fin du mot
              fNextWord = vEnd + 1;
              fLength = vEnd - fStart;
              // fLength spans the raw text, doubled quotes included (4 in the trace), so the
              // segment is returned only when nothing was unescaped.
              return vUseUnescapedValue ? fUnescapedValue : this;
            } else {
              // échappement détecté, on déquotifie.
              if(!vUseUnescapedValue) {
                vUseUnescapedValue = true;
                fUnescapedValue.setLength(0);
                fUnescapedValue.append(fSubCharSeq, fStart, vEnd);
              }
              // on ajoute le caractère échappé et on saute la quote suivante
              ++vEnd;
            }
            break;
        }
        if(vUseUnescapedValue) {
          fUnescapedValue.append(vChar);
        }
        ++vEnd;
      }
      // Parsing CDM failed, mot pas clos
      return null;
    }
  }

  /**
   * Walks the whole sequence: each status from searchNextName becomes a handler call, then
   * scanning restarts past the group marker or past the value's closing quote. The segments are
   * the ones the pull walk uses, so any walk in progress is lost.
   */
  @Override
  public void parse(CharSequence pSeq, ICdmHandler pHandler) throws Exception {
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    try {
      for(;;) {
        switch(fCurrName.searchNextName()) {
          case ICdmParser.STATUS_OBJECT_START:
            pHandler.startObject(fCurrName.getName());
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case ICdmParser.STATUS_ARRAY_START:
            pHandler.startArray(fCurrName.getName());
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case ICdmParser.STATUS_PROPERTY:
            CharSequence vVal = fValueParser.parseValue(fCurrName.fNextWord);
            if(vVal == null) {
              throw new ScException("Parsing CDM failed : " + pSeq);
            }
            // The name and value handed over are reused objects that change on the next event, so
            // a handler that keeps them must copy them.
            pHandler.property(fCurrName.getName(), vVal);
            fCurrName.setStart(fValueParser.fNextWord);
            break;
          case ICdmParser.STATUS_FAILED:
            throw new ScException("Parsing CDM failed : " + pSeq);
          case ICdmParser.STATUS_OBJECT_END:
            pHandler.endObject();
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case ICdmParser.STATUS_ARRAY_END:
            pHandler.endArray();
            fCurrName.setStart(fCurrName.fNextWord);
            break;
          case ICdmParser.STATUS_END:
            // Cas de CDM valide mais avec un root sous forme de property
            if(fCurrName.isRoot() && fCurrName.fSubstitute != null) {
              pHandler.property(null, fCurrName.getName());
            }
            return;
        }
      }
    } finally {
      // Runs even when the scan or the handler throws, leaving both segments on a null source.
      fCurrName.reset(null, 0, 0);
      fValueParser.reset(null, 0, 0);
    }
  }

  /**
   * Status goes back to START, so the first gotoNextData or gotoFirstChildData scans from offset
   * 0.
   */
  @Override
  public void setSource(CharSequence pSeq) {
    fCurrName.reset(pSeq, 0, 0);
    fValueParser.reset(pSeq, 0, 0);
    fCurrStatus = STATUS_START;
    fCurrValue = null;
  }

  @Override
  public CharSequence getSource() {
    return fCurrName.getSubCharSequence();
  }

  /**
   * On a group start, the whole content is skipped: the offset after the matching close is found,
   * the pair pushed on entry is dropped so the depth matches the sibling level, and scanning
   * resumes there. After an end or a property, this behaves like gotoNextData; any other status
   * throws.
   */
  @Override
  public int gotoNextSiblingData() {
    try {
      switch(fCurrStatus) {
        case STATUS_OBJECT_START:
          int vEnd = seekEndObject(fCurrName.fNextWord);
          fCurrName.rewindBeforeCurrName(true);
          nextData(vEnd);
          break;
        case STATUS_ARRAY_START:
          vEnd = seekEndArray(fCurrName.fNextWord);
          fCurrName.rewindBeforeCurrName(true);
          nextData(vEnd);
          break;
        case STATUS_OBJECT_END:
        case STATUS_ARRAY_END:
          nextData(fCurrName.fNextWord);
          break;
        case STATUS_PROPERTY:
          nextData(fValueParser.fNextWord);
          break;
        default:
          throw new ScException("CDM parser : gotoNextSiblingData() not allowed in this context.");
      }
      return fCurrStatus;
    } catch(RuntimeException e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * From START, reads the first event at offset 0. From a group start, reads the first event
   * inside the group, which is the group's own close when it is empty.
   */
  @Override
  public int gotoFirstChildData() {
    try {
      switch(fCurrStatus) {
        case STATUS_START:
          nextData(0);
          return fCurrStatus;
        case STATUS_OBJECT_START:
        case STATUS_ARRAY_START:
          nextData(fCurrName.fNextWord);
          return fCurrStatus;
      }
      throw new ScException("CDM parser : gotoFirstChildData() not allowed in this context.");
    } catch(Exception e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Steps depth-first, entering groups instead of skipping them. Once END is returned, a further
   * call throws.
   */
  @Override
  public int gotoNextData() {
    try {
      switch(fCurrStatus) {
        case STATUS_ARRAY_END:
        case STATUS_ARRAY_START:
        case STATUS_OBJECT_END:
        case STATUS_OBJECT_START:
          nextData(fCurrName.fNextWord);
          break;
        case STATUS_PROPERTY:
          nextData(fValueParser.fNextWord);
          break;
        case STATUS_START:
          nextData(0);
          break;
        default:
          throw new ScException("CDM parser : no more data.");
      }
      return fCurrStatus;
    } catch(RuntimeException e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * Needs an open group. An end offset is taken from the current status, then the innermost stack
   * pair is popped: the name segment goes to the popped position with zero length, fNextWord to
   * the offset, and OBJECT_END is reported even for an array.
   */
  @Override
  public int gotoEnd() {
    try {
      int vStackLen = fCurrName.fObjectStack.size();
      if(vStackLen == 0) {
        throw new ScException("CDM parser : gotoParentData() not allowed in root context.");
      }
      int vEnd;
      switch(fCurrStatus) {
        case STATUS_OBJECT_START:
          vEnd = seekEndObject(fCurrName.fNextWord);
          break;
        case STATUS_ARRAY_START:
          vEnd = seekEndArray(fCurrName.fNextWord);
          break;
        case STATUS_OBJECT_END:
        case STATUS_ARRAY_END:
          vEnd = fCurrName.fNextWord;
          break;
        case STATUS_PROPERTY:
          // For a property, the enclosing group's end is looked up according to that group's type.
          vEnd = fCurrName.isInArray() ? seekEndArray(fValueParser.fNextWord) : seekEndObject(fValueParser.fNextWord);
          break;
        default:
          throw new ScException("CDM parser : gotoEnd() not allowed in this context.");
      }
      fCurrName.fNextWord = vEnd;
      fCurrName.setSegment(fCurrName.fObjectStack.removeInt(--vStackLen), 0);
      fCurrName.fObjectStack.removeInt(--vStackLen);
      fCurrStatus = STATUS_OBJECT_END;
      return fCurrStatus;
    } catch(RuntimeException e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  /**
   * fCurrStatus is left as is; only the offset the next gotoNextData resumes from changes. For a
   * group start, its pushed pair is dropped and the resume offset becomes the name's start. For a
   * property, fValueParser.fNextWord, which gotoNextData reads for PROPERTY, is moved back to the
   * name's start.
   */
  @Override
  public void rewindBeforeCurrentData() {
    try {
      switch(fCurrStatus) {
        case STATUS_OBJECT_START:
        case STATUS_ARRAY_START:
          fCurrName.rewindBeforeCurrName(true);
          break;
        case STATUS_PROPERTY:
          fValueParser.fNextWord = fCurrName.getStart();
          break;
        default:
          throw new ScException("CDM parser : revertBeforeCurrentData not allowed.");
      }
    } catch(RuntimeException e) {
      fCurrStatus = STATUS_FAILED;
      throw e;
    }
  }

  @Override
  public CharSequence getCurrName() {
    return fCurrName;
  }

  @Override
  public int getCurrStatus() {
    return fCurrStatus;
  }

  @Override
  public CharSequence getCurrValue() {
    return fCurrValue;
  }

  @Override
  public int getCurrDepth() {
    // Each open group takes two stack entries.
    return fCurrName.fObjectStack.size() / 2;
  }

  /**
   * Offset just past the current event's marker, or past a property's closing quote; 0 at START.
   */
  @Override
  public int getCurrOffset() {
    switch(fCurrStatus) {
      case STATUS_OBJECT_START:
      case STATUS_ARRAY_START:
      case STATUS_ARRAY_END:
      case STATUS_FAILED:
      case STATUS_END:
      case STATUS_OBJECT_END:
        return fCurrName.fNextWord;
      case STATUS_PROPERTY:
        return fValueParser.fNextWord;
    }
    return 0;
  }

  public boolean currNameEquals(CharSequence pName) {
    return HCharSeqUtil.equals(fCurrName.getName(), pName);
  }

  /**
   * Range '0'..'z' also covers the ASCII punctuation between digits, capitals and lower case, from
   * ':' to '@' and '[' to '`'.
   */
  protected static boolean isNameChar(char pChar) {
    return pChar > '/' && pChar < '{'; // caractères de '0' à 'z'
  }

  /**
   * A property's value is read at once, so afterwards fValueParser.fNextWord points past its
   * closing quote.
   */
  protected void nextData(int pOffset) {
    fCurrName.setStart(pOffset);
    fCurrStatus = fCurrName.searchNextName();
    if(fCurrStatus == STATUS_PROPERTY) {
      fCurrValue = fValueParser.parseValue(fCurrName.fNextWord);
    }
  }

  /**
   * Starting just after an '(', returns the offset just after the matching ')'. Nesting is counted
   * and quoted text is skipped; '*' and '-' are ignored. For a(b(c'1')) from 2: '(' at 3 makes
   * depth 1, '1' is skipped, ')' at 8 brings depth back to 0, and ')' at 9 matches, giving 10.
   * Throws if the text ends first.
   */
  protected int seekEndObject(int pOffset) {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    for(int vOffset = pOffset; vOffset < vLen; vOffset++) {
      char vC = vSeq.charAt(vOffset);
      switch(vC) {
        case '(':
          vDeep++;
          break;
        case ')':
          if(vDeep == 0) {
            return vOffset + 1;
          }
          vDeep--;
          break;
        case '\'':
          // A doubled quote counts as one escaped character (vC set to 0 keeps looping), and a
          // lone quote ends the skip. Running off the end lets the outer loop finish and throw.
          do {
            if(++vOffset >= vLen) {
              break;
            }
            vC = vSeq.charAt(vOffset);
            if(vC == '\'' && vOffset + 1 != vLen && vSeq.charAt(vOffset + 1) == '\'') {
              vOffset++;
              vC = 0;
            }
          }
          while(vC != '\'');
          break;
      }
    }
    throw new ScException("Parsing CDM failed, end object not found: " + vSeq);
  }

  /**
   * Same scan as seekEndObject, with '*' and '-' as the brackets.
   */
  protected int seekEndArray(int pOffset) {
    CharSequence vSeq = fCurrName.getSubCharSequence();
    int vLen = vSeq.length();
    int vDeep = 0;
    for(int vOffset = pOffset; vOffset < vLen; vOffset++) {
      char vC = vSeq.charAt(vOffset);
      switch(vC) {
        case '*':
          vDeep++;
          break;
        case '-':
          if(vDeep == 0) {
            return vOffset + 1;
          }
          vDeep--;
          break;
        case '\'':
          do {
            if(++vOffset >= vLen) {
              break;
            }
            vC = vSeq.charAt(vOffset);
            if(vC == '\'' && vOffset + 1 != vLen && vSeq.charAt(vOffset + 1) == '\'') {
              vOffset++;
              vC = 0;
            }
          }
          while(vC != '\'');
          break;
      }
    }
    throw new ScException("Parsing CDM failed, end array not found: " + vSeq);
  }

}
