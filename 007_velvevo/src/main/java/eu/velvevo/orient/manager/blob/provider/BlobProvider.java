/*
 * Hands out unique file paths for new blobs under a root folder and keeps a small per-pool index
 * in a metadata file. Each pool is a sub-folder named by its index in base 36. Its 9-byte record,
 * at offset index*9 in the metas file, holds a 2-byte big-endian blob count and a 7-byte next-free
 * blob name padded with spaces. The setters must run before startProvider, which loads the whole
 * metas file into fMetasDatas. newBlobPath then reserves a range of names in one pool, writes the
 * end of that range to disk at once, and serves names from the range until its end is reached.
 * Changes go to the buffer and reach disk through flushMetas, which is called by reservations, by
 * run() from the cyclic launcher, by forceSynch and by closeProvider.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.timer.CyclicLauncher;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.tools.dump.DbFiles;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlobProvider implements IBlobProvider, Runnable {
  
  /**
   * Multiplié par le nombre de pools, donne le nombre maximum de blobs par pool.
   */
  public static int sRatioOfBlobsOnPools = 20;
  
  /**
   * Digits of the base-36 naming used for both pool folders and blob names; they hold only
   * lower-case letters, which isNameForbidden relies on.
   */
  protected static final char[] BASECHARS = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f','g', 'h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
  /**
   * Reverse table from an ASCII code to its digit value, filled in the static block; -1 marks
   * characters outside BASECHARS.
   */
  protected static final byte[] CHARVALUE = new byte[128];
  protected static final char LAST_CHAR = BASECHARS[BASECHARS.length - 1];
  
  /**
   * Padding byte for blob names shorter than INDEX_BLOBNAME_SIZE in a metas record; readBlobName
   * stops at the first one.
   */
  protected static final char CHAR_NULL = ' ';
  
  protected static final int INDEX_BLOBCOUNT_SIZE = 2;
  
  /**
   * When a range end would grow past 7 characters, reserveForNewBlobs stores seven LAST_CHAR
   * instead, which isPoolAvailable treats as a full pool.
   */
  protected static final int INDEX_BLOBNAME_SIZE = 7;
  
  /**
   * INDEX_BLOBCOUNT_SIZE + INDEX_BLOBNAME_SIZE
   */
  protected static final int INDEX_BLOBPOOL_SIZE = 9;
  
  static {
    Arrays.fill(CHARVALUE, (byte) -1);
    for (byte i = 0; i < BASECHARS.length; i++) {
      CHARVALUE[BASECHARS[i]] = i;
    }
  }
  
  /**
   * Writes the index in base 36, most significant digit first, by filling the buffer from its end;
   * the do-while makes index 0 give "0", and 37 gives "11".
   */
  public static void appendBlobPoolName(int pBlobPoolIdx, StringBuilder pToAppend) {
    // Nom du pool en base 36, sur 6 caractères au plus
    int vBuffIdx = 6;
    char[] vBuff = new char[vBuffIdx];
    final int vBase = BASECHARS.length;
    do {
      int vMod = pBlobPoolIdx % vBase;
      vBuff[--vBuffIdx] = BASECHARS[vMod];
      pBlobPoolIdx = (pBlobPoolIdx - vMod) / vBase;
    }
    while (pBlobPoolIdx > 0);
    pToAppend.append(vBuff, vBuffIdx, vBuff.length - vBuffIdx);
  }
  
  /**
   * Passe au nom suivant ... rien ne garantit que le suivant évite les noms interdits, c'est adjustName qui s'en charge.
   */
  public static void incrementBlobName(StringBuilder pBlobPath, int pDigitOffset) {
    // A negative offset acts as if a '/' preceded the name, so a bare name such as those built in
    // reserveForNewBlobs can also gain a digit.
    char vC = pDigitOffset < 0 ? '/' : pBlobPath.charAt(pDigitOffset);
    // No digit left to carry into: every character after the offset is reset to '0' and one more
    // '0' is added, e.g. "p/z" becomes "p/00".
    if (vC == '/') {
      // Ajouter un niveau
      for (int i = pDigitOffset + 1; i < pBlobPath.length(); i++) {
        pBlobPath.setCharAt(i, BASECHARS[0]);
      }
      pBlobPath.append(BASECHARS[0]);
    }
    else if (vC == LAST_CHAR) {
      // Monter
      incrementBlobName(pBlobPath, pDigitOffset - 1);
    }
    else {
      // Incrémenter et RAZ la suite
      pBlobPath.setCharAt(pDigitOffset, BASECHARS[CHARVALUE[vC] + 1]);
      for (int i = pDigitOffset + 1; i < pBlobPath.length(); i++) {
        pBlobPath.setCharAt(i, BASECHARS[0]);
      }
    }
  }
  
  /**
   * Renvoie le numéro du blob. Attention, le nom n'est pas contrôlé (doit juste être composé de caractères de BASECHARS)
   */
  public static long blobNameToNumber(CharSequence pBlobName) {
    long vResult = 0;
    for (int i = 0; i < pBlobName.length(); i++) {
      char vC = pBlobName.charAt(i);
      int vV = CHARVALUE[vC];
      if (vV < 0) {
        throw new ScException("Character not allowed : '" + vC + "' in '" + pBlobName + "'.");
      }
      vResult *= BASECHARS.length;
      vResult += vV;
    }
    return vResult;
  }
  
  /**
   * True par défaut
   */
  protected boolean fAllowCheckSumDb = true;
  
  /**
   * True par défaut
   */
  protected boolean fAllowConsumption = true;
  
  /**
   * request required
   */
  protected Path fBlobRoot;
  
  /**
   * Id du provider, fPrefixPath (id + "/") préfixe tout path de blob associé au provider.
   */
  protected String fProviderId;
  /**
   * getBlob and deleteBlobPath refuse paths that lack this prefix, and getBlob strips it before
   * resolving against fBlobRoot.
   */
  protected String fPrefixPath;
  
  /**
   * Path du prochain blob à créer (si vide, pas défini)
   */
  protected StringBuilder fNextBlobPath = new StringBuilder(24);
  /**
   * Index of the pool whose range fNextBlobPath is serving; also the start of the next pool
   * search, so pools are tried in rotation.
   */
  protected int fNextBlobPoolIdx;
  /**
   * End of the reserved range, excluded from it: newBlobPath stops serving once fNextBlobPath ends
   * with this name, which is also the value stored in the pool record.
   */
  protected String fNextBlobFreeName;
  
  protected Path fMetasFile;
  /**
   * Non-null between startProvider and closeProvider; the setters use it to refuse changes once
   * started.
   */
  protected FileChannel fMetasChannel;
  /**
   * In-memory copy of the metas file. Its limit is the used size (pool count times 9), and its
   * capacity keeps room for further records before addBlobPool must reallocate.
   */
  protected ByteBuffer fMetasDatas;
  /**
   * Set by every write into fMetasDatas and cleared by flushMetas, so unchanged data is not
   * rewritten.
   */
  protected boolean fMetasDirty;
  
  public synchronized void setBlobRoot(Path pBlobRoot) {
    if (fMetasChannel != null) {
      throw new ScException("BlobProvider already started!");
    }
    fBlobRoot = pBlobRoot;
  }
  
  public synchronized void setMetasFile(Path pMetasFile) {
    if (fMetasChannel != null) {
      throw new ScException("BlobProvider already started!");
    }
    if (!pMetasFile.toString().endsWith(DbFiles.sBlobsMetasExt)) {
      throw new ScException("Blobs metas file must end by '" + DbFiles.sBlobsMetasExt + "' : " + pMetasFile);
    }
    fMetasFile = pMetasFile;
  }
  
  public synchronized void setProviderId(String pProviderId) {
    if (fMetasChannel != null) {
      throw new ScException("BlobProvider already started!");
    }
    fProviderId = pProviderId;
    fPrefixPath = fProviderId + "/";
  }
  
  public void setAllowCheckSumDb(boolean pAllowCheckSumDb) {
    this.fAllowCheckSumDb = pAllowCheckSumDb;
  }
  
  public void setAllowConsumption(boolean pAllowConsumption) {
    this.fAllowConsumption = pAllowConsumption;
  }
  
  @Override
  public synchronized void startProvider(BlobStMgr pBlobStMgr) {
    // A second call on a started provider does nothing.
    if (fMetasChannel != null) {
      return;
    }
    try {
      if (!Files.isDirectory(fBlobRoot)) {
        Files.createDirectories(fBlobRoot);
      }
      fMetasChannel = FileChannel.open(fMetasFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
      // The buffer gets room for 16 extra pool records beyond the file size.
      int vSize = (int) fMetasChannel.size();
      fMetasDatas = ByteBuffer.allocate(vSize + INDEX_BLOBPOOL_SIZE * 16);
      // Limit set to the file size so the loop reads exactly the existing records and limit()/9
      // gives the pool count.
      fMetasDatas.limit(vSize);
      // FileChannel.read may return fewer bytes than asked, so it loops until the whole file is in
      // memory.
      while (fMetasDatas.position() < vSize) {
        fMetasChannel.read(fMetasDatas);
      }
    }
    catch (IOException e) {
      throw LogMgr.wrapMessage(e, "Start BlobProvider failed : " + fBlobRoot);
    }
    // Registers this object with the cyclic launcher, whose calls to run() flush dirty metadata.
    CyclicLauncher.get().addLauncher(this, 1);
  }
  
  @Override
  public synchronized String newBlobPath() {
    try {
      // An empty fNextBlobPath means no range is reserved, either on the first call or after the
      // previous range ran out.
      if (fNextBlobPath.length() == 0) {
        reserveForNewBlobs();
      }
      String vNewPath = fNextBlobPath.toString();
      // Counts the blob in its pool before moving on; isPoolAvailable compares this count with the
      // per-pool limit.
      updateCountBlob(fNextBlobPoolIdx, 1);
      // Example: "id/0/z" becomes "id/0/00", since LAST_CHAR carries into a new digit.
      incrementBlobName(fNextBlobPath, fNextBlobPath.length() - 1);
      adjustName(fNextBlobPath);
      // The range end belongs to the next range, so clearing the path here forces a new
      // reservation on the next call.
      if (isNextBlogFreeNameReached()) {
        fNextBlobPath.setLength(0);
      }
      return vNewPath;
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public boolean deleteBlobPath(String pPath) {
    // A path outside this provider's prefix returns false without touching the index.
    if (fPrefixPath != null && !pPath.startsWith(fPrefixPath)) {
      return false;
    }
    Path vP = getBlob(pPath);
    if (vP == null) {
      return false;
    }
    try {
      // Only the index update needs the lock; the file deletion runs outside it.
      synchronized (this) {
        updateCountBlob(getBlobPoolIdx(pPath), -1);
      }
      Files.delete(vP);
      return true;
    }
    catch (NoSuchFileException e) {
      LogMgr.publishException(e, "Blob not found : " + pPath, ILogMsg.LogType.Warning);
    }
    catch (IOException e) {
      LogMgr.publishException(e, "Delete blob failed : " + pPath, ILogMsg.LogType.Warning);
    }
    return false;
  }
  
  @Override
  public Path getBlob(String pPath) {
    if (fPrefixPath != null && !pPath.startsWith(fPrefixPath)) {
      return null;
    }
    // Strips the "id/" prefix, so "id/1/a" resolves to fBlobRoot/1/a.
    return fBlobRoot.resolve(pPath.substring(fPrefixPath.length()));
  }
  
  @Override
  public synchronized void forceSynch() {
    try {
      // Writes pending metadata, then closes and reopens the channel on the same file; the
      // in-memory buffer is left as it is.
      flushMetas();
      fMetasChannel.close();
      fMetasChannel = null;
      fMetasChannel = FileChannel.open(fMetasFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }
    catch (IOException e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public synchronized ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs) {
    if (fMetasChannel == null) {
      throw new ScException("BlobProvider not started");
    }
    // TODO Checker le noeud
    return null;
  }
  
  @Override
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage) {
    // Adds fBlobRoot only for the consumption and checkSumDb usages, and only when the matching
    // flag allows it. The list is created on demand, so a null argument may come back as null.
    switch (pUsage) {
      case consumption:
        if (fAllowConsumption) {
          if (pList == null) {
            pList = new ArrayList<Path>();
          }
          pList.add(fBlobRoot);
        }
      break;
      case checkSumDb:
        if (fAllowCheckSumDb) {
          if (pList == null) {
            pList = new ArrayList<Path>();
          }
          pList.add(fBlobRoot);
        }
      break;
      default:
    }
    return pList;
  }
  
  @Override
  public synchronized void closeProvider() {
    try {
      if (fMetasChannel == null) {
        return;
      }
      try {
        CyclicLauncher.get().removeLauncher(this);
        // While a range is being served, its current name overwrites the stored range end, so the
        // unused names of the range are handed out again after the next start.
        if (fNextBlobPath.length() > 0) {
          fMetasDatas.position(INDEX_BLOBPOOL_SIZE * fNextBlobPoolIdx);
          writeBlobName(getBlobName(fNextBlobPath));
        }
        flushMetas();
      }
      finally {
        // The channel is closed and the state cleared even when the write fails; errors are only
        // logged.
        fMetasChannel.close();
        fMetasChannel = null;
        fMetasDatas = null;
      }
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Close BlobProvider failed: " + fBlobRoot);
    }
  }
  
  @Override
  public void deleteProvider() {
    // Closes first so pending metadata is written and the channel released before the folder and
    // metas file are removed; each failure is logged, not thrown.
    closeProvider();
    try {
      if (Files.exists(fBlobRoot)) {
        PathUtils.deletePath(fBlobRoot);
      }
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Delete blobs failed : " + fBlobRoot);
    }
    try {
      Files.deleteIfExists(fMetasFile);
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Delete blobs index failed : " + fMetasFile);
    }
  }
  
  @Override
  public synchronized void run() {
    try {
      // Does nothing after closeProvider, and logs errors instead of throwing them.
      if (fMetasChannel == null) {
        return;
      }
      flushMetas();
    }
    catch (Exception e) {
      LogMgr.publishException(e);
    }
  }
  
  protected void reserveForNewBlobs() throws IOException {
    assert Thread.holdsLock(this);
    // Each 9-byte record is one pool, e.g. a 27-byte index holds 3 pools, giving a limit of 60
    // blobs per pool with the default ratio.
    int vCountPools = fMetasDatas.limit() / INDEX_BLOBPOOL_SIZE;
    int vMaxBlobsByPool = vCountPools * sRatioOfBlobsOnPools;
    // Trouve un pool
    int vPoolIdx = fNextBlobPoolIdx;
    while (vPoolIdx < vCountPools) {
      // isPoolAvailable reads from the current position, so the position must be set to the record
      // start first.
      fMetasDatas.position(vPoolIdx * INDEX_BLOBPOOL_SIZE);
      if (isPoolAvailable(vMaxBlobsByPool)) {
        reserveForNewBlobs(vPoolIdx);
        return;
      }
      vPoolIdx++;
    }
    vPoolIdx = 0;
    while (vPoolIdx < fNextBlobPoolIdx) {
      fMetasDatas.position(vPoolIdx * INDEX_BLOBPOOL_SIZE);
      if (isPoolAvailable(vMaxBlobsByPool)) {
        reserveForNewBlobs(vPoolIdx);
        return;
      }
      vPoolIdx++;
    }
    // Ajout d'un pool
    addBlobPool();
    reserveForNewBlobs(vCountPools);
  }
  
  /**
   * Expects the position at a record start. A pool is available while under the count limit and
   * while its stored name is not seven LAST_CHAR; a padding space also differs from LAST_CHAR, so
   * any name shorter than 7 qualifies.
   */
  protected boolean isPoolAvailable(int pMaxBlobsByPool) {
    if (readCountBlob() >= pMaxBlobsByPool) {
      return false;
    }
    for (int i = 0; i < INDEX_BLOBNAME_SIZE; i++) {
      if (fMetasDatas.get() != LAST_CHAR) {
        return true;
      }
    }
    return false;
  }
  
  protected void addBlobPool() throws IOException {
    // Ajout dans le .metas la place pour le pool
    int vLimit = fMetasDatas.limit();
    StringBuilder vSb = new StringBuilder(12);
    appendBlobPoolName(vLimit / INDEX_BLOBPOOL_SIZE, vSb);
    Path vPoolFolder = fBlobRoot.resolve(vSb.toString());
    // An existing folder is reused with a warning, and files already in it are kept.
    if (Files.isDirectory(vPoolFolder)) {
      LogMgr.publishTrace("Blob pool already exist : " + vPoolFolder, ILogMsg.LogType.Warning);
    }
    else {
      Files.createDirectory(vPoolFolder);
    }
    // Buffer full: its content moves into a buffer 16 records larger; rewind makes put(vOld) copy
    // all vLimit bytes from the start.
    if (fMetasDatas.capacity() == vLimit) {
      ByteBuffer vOld = fMetasDatas;
      fMetasDatas = ByteBuffer.allocate(vOld.capacity() + INDEX_BLOBPOOL_SIZE * 16);
      fMetasDatas.limit(vLimit);
      vOld.rewind();
      fMetasDatas.put(vOld);
    }
    // The new record gets count 0 and name "0" padded with spaces, so the pool's first blob is
    // named "0". It is only marked dirty here; reserveForNewBlobs(int) flushes it right after.
    fMetasDatas.limit(vLimit + INDEX_BLOBPOOL_SIZE);
    fMetasDatas.position(vLimit);
    for (int i = 0; i < INDEX_BLOBCOUNT_SIZE; i++) {
      fMetasDatas.put((byte) 0);
    }
    fMetasDatas.put((byte) BASECHARS[0]);
    for (int i = 1; i < INDEX_BLOBNAME_SIZE; i++) {
      fMetasDatas.put((byte) CHAR_NULL);
    }
    fMetasDirty = true;
  }
  
  protected void reserveForNewBlobs(int pBlobPoolIdx) throws IOException {
    // Positionner
    int vBlobPoolPos = pBlobPoolIdx * INDEX_BLOBPOOL_SIZE;
    fMetasDatas.position(vBlobPoolPos);
    // Lit le nom de la dernière utilisation
    StringBuilder vBlobName = readBlobName();
    // Pool en cours
    fNextBlobPoolIdx = pBlobPoolIdx;
    // Construit le path du prochain blob
    fNextBlobPath.setLength(0);
    fNextBlobPath.append(fPrefixPath);
    appendBlobPoolName(pBlobPoolIdx, fNextBlobPath);
    fNextBlobPath.append('/');
    fNextBlobPath.append(vBlobName);
    // Calcule l'intervalle : incrémenter 3 fois l'avant-dernier caractère ou, si on dépasse la taille, des LAST_CHAR
    incrementBlobName(vBlobName, vBlobName.length() - 2);
    incrementBlobName(vBlobName, vBlobName.length() - 2);
    incrementBlobName(vBlobName, vBlobName.length() - 2);
    // Seven LAST_CHAR both ends this range and marks the pool full for isPoolAvailable.
    if (vBlobName.length() > INDEX_BLOBNAME_SIZE) {
      // Taille dépassée : le pool est marqué plein
      vBlobName.setLength(0);
      for (int i = 0; i < INDEX_BLOBNAME_SIZE; i++) {
        vBlobName.append(LAST_CHAR);
      }
    }
    else {
      // The range end is moved past forbidden names, so the stored start of the next range is
      // never one of them.
      adjustName(vBlobName);
    }
    fNextBlobFreeName = vBlobName.toString();
    // Positionner
    fMetasDatas.position(vBlobPoolPos);
    // Ecrire le prochain nom libre (noms interdits déjà évités)
    writeBlobName(vBlobName);
    // Ecrire tout de suite
    flushMetas();
  }
  
  protected boolean isNextBlogFreeNameReached() {
    // Compares the tail of fNextBlobPath with fNextBlobFreeName from the last character backwards;
    // a path shorter than the name cannot match.
    int vOffsetName = fNextBlobFreeName.length();
    int vOffsetPath = fNextBlobPath.length();
    if (vOffsetPath < vOffsetName) {
      return false;
    }
    for (int i = vOffsetName - 1; i >= 0; i--) {
      if (fNextBlobPath.charAt(--vOffsetPath) != fNextBlobFreeName.charAt(i)) {
        return false;
      }
    }
    return true;
  }
  
  protected void updateCountBlob(int pPoolBlobIdx, int pDelta) {
    assert Thread.holdsLock(this);
    // readCountBlob moves the position forward, so the position is reset before the new count is
    // written in place.
    int vPos = pPoolBlobIdx * INDEX_BLOBPOOL_SIZE;
    fMetasDatas.position(vPos);
    int vCount = readCountBlob() + pDelta;
    fMetasDatas.position(vPos);
    writeCountBlob(vCount);
  }
  
  protected void adjustName(StringBuilder pBlobPath) {
    // Eviter les noms interdits : CON PRN AUX NUL COM1..COM9 LPT1..LPT9
    int vOffsetName = pBlobPath.length() - 1;
    while (vOffsetName > 0 && pBlobPath.charAt(vOffsetName - 1) != '/') {
      vOffsetName--;
    }
    // Each forbidden name is skipped by incrementing, e.g. "con" becomes "coo".
    while (isNameForbidden(pBlobPath, vOffsetName)) {
      incrementBlobName(pBlobPath, pBlobPath.length() - 1);
    }
  }
  
  protected boolean isNameForbidden(StringBuilder pBlobPath, int pOffsetName) {
    // Matches the Windows reserved device names by length and letters; only lower case needs
    // checking, since BASECHARS has no upper-case letters.
    switch (pBlobPath.length() - pOffsetName) {
      case 3:
        switch (pBlobPath.charAt(pOffsetName)) {
          case 'a':
            return pBlobPath.charAt(pOffsetName + 1) == 'u' && pBlobPath.charAt(pOffsetName + 2) == 'x';
          case 'n':
            return pBlobPath.charAt(pOffsetName + 1) == 'u' && pBlobPath.charAt(pOffsetName + 2) == 'l';
          case 'p':
            return pBlobPath.charAt(pOffsetName + 1) == 'r' && pBlobPath.charAt(pOffsetName + 2) == 'n';
          case 'c':
            return pBlobPath.charAt(pOffsetName + 1) == 'o' && pBlobPath.charAt(pOffsetName + 2) == 'n';
        }
      break;
      case 4:
        switch (pBlobPath.charAt(pOffsetName)) {
          case 'c':
            if (pBlobPath.charAt(pOffsetName + 1) == 'o' && pBlobPath.charAt(pOffsetName + 2) == 'm') {
              char vLast = pBlobPath.charAt(pOffsetName + 3);
              return vLast >= '1' && vLast <= '9';
            }
          break;
          case 'l':
            if (pBlobPath.charAt(pOffsetName + 1) == 'p' && pBlobPath.charAt(pOffsetName + 2) == 't') {
              char vLast = pBlobPath.charAt(pOffsetName + 3);
              return vLast >= '1' && vLast <= '9';
            }
        }
      break;
    }
    return false;
  }
  
  protected StringBuilder readBlobName() {
    StringBuilder vSb = new StringBuilder(INDEX_BLOBNAME_SIZE);
    // Skips the count bytes, so the position must be at a record start; reading stops at the first
    // padding space and can leave the position inside the record.
    fMetasDatas.position(fMetasDatas.position() + INDEX_BLOBCOUNT_SIZE);
    for (int i = 0; i < INDEX_BLOBNAME_SIZE; i++) {
      char vC = (char) fMetasDatas.get();
      if (vC == CHAR_NULL) {
        break;
      }
      vSb.append(vC);
    }
    return vSb;
  }
  
  protected void writeBlobName(CharSequence pName) {
    // Expects the position at a record start; the count bytes are skipped and left untouched, and
    // shorter names are padded with spaces to 7 bytes.
    fMetasDatas.position(fMetasDatas.position() + INDEX_BLOBCOUNT_SIZE);
    for (int i = 0; i < pName.length(); i++) {
      fMetasDatas.put((byte) pName.charAt(i));
    }
    for (int i = pName.length(); i < INDEX_BLOBNAME_SIZE; i++) {
      fMetasDatas.put((byte) CHAR_NULL);
    }
    fMetasDirty = true;
  }
  
  protected int readCountBlob() {
    // Reads a big-endian 16-bit count at the current position and moves past it.
    return ((fMetasDatas.get() << 8) | (fMetasDatas.get() & 0xFF));
  }
  
  protected void writeCountBlob(int pCount) {
    fMetasDatas.put((byte) ((pCount >>> 8) & 0xFF));
    fMetasDatas.put((byte) (pCount & 0xFF));
    fMetasDirty = true;
  }
  
  protected int getBlobPoolIdx(CharSequence pBlobPath) {
    // Parses the base-36 pool segment after the prefix up to the next '/', e.g. "id/11/x" gives
    // 37.
    int vIdx = 0;
    int i = (fPrefixPath == null ? 0 : fPrefixPath.length());
    while (true) {
      char vC = pBlobPath.charAt(i);
      if (vC == '/') {
        return vIdx;
      }
      vIdx = vIdx * BASECHARS.length + CHARVALUE[vC];
      i++;
    }
  }
  
  protected CharSequence getBlobName(CharSequence pBlobPath) {
    // Returns what follows the last '/', e.g. "id/2/1a" gives "1a".
    int vOffset = pBlobPath.length() - 1;
    while (pBlobPath.charAt(vOffset) != '/') {
      vOffset--;
    }
    return pBlobPath.subSequence(vOffset + 1, pBlobPath.length());
  }
  
  protected void flushMetas() throws IOException {
    assert Thread.holdsLock(this);
    if (fMetasDirty) {
      // Writes the whole used part of the buffer, from 0 to its limit, over the start of the file;
      // force(false) syncs the content but not the file's metadata.
      fMetasDatas.position(0);
      fMetasChannel.position(0);
      fMetasChannel.write(fMetasDatas);
      fMetasChannel.force(false);
      fMetasDirty = false;
    }
  }
}
