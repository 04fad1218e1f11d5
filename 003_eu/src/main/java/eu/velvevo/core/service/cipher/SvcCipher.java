package eu.velvevo.core.service.cipher;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Permet cryptage décryptage d'éléments via des clés de chiffrement périodiquement créées, sauvegarder et réutilisées.
 * 
 * <p>
 * La fonction de chiffrement gère automatiquement les rotation de clés et identifie chaque bloc chiffré par la clé utilisée lors de son encodage.
 * Ainsi il reste toujours possible de déchiffrer un bloc
 * ancien à partir de la clé utilisée pour son chiffrement (pour les contenus que l'on ne souhaite pas crypter pour l'éternité)
 * <p>
 * On peut savoir si la clé d'un bloc encrypte doit etre re-encrypté pour être rajeunis ou non {@link #shouldRotateEncrypt(byte[])}.
 * <p>
 * Chaque clé est liée à une date de validité en minutes à partir du 1/1/1970. La durée de validité d'une clé peut être definie via
 * {@link #setKeyRenewalInMin(int)} et une periode de conservation des anciennes clés via {@link #setKeyRetentionInMin(int)}.
 * La clé de chiffrement utilisée pour un bloc est automatiquement choisie en fonction de l'horloge système
 * <p>
 * Les clés sont sauvées dans un fichier principal et, si déclaré, dans un fichier secondaire.
 */
public class SvcCipher extends SvcBase implements ISvcCipher {
  /** Le nom de l'algorithme de chiffrement par défaut */
  protected String fTransformation = "AES/ECB/PKCS5Padding"; //$NON-NLS-1$
  /** Le nom de l'algorithme des clés par défaut */
  protected String fKeyGenAlgorithm = "AES"; //$NON-NLS-1$
  /** La taille en nb de bits des clés générées, est dependante de l'algorithme */
  protected int fKeyLength = 128;
  /** La durée de renouvellement des clés exprimée en minutes */
  protected int fKeyRenewalInMin = 60;
  /** La durée de rétention des clés et donc temps pendant lequel les clés peuvent permettre de décrypter un bloc exprimée en minutes */
  protected int fKeyRetentionInMin = 2880;
  protected Path fMainPath;
  protected Path fSecondaryPath;
  protected SecureRandom fRandom;
  protected LinkedList<PeriodicKey> fPeriodicKeys;
  /**
   * A Cipher keeps state between init and doFinal, so each thread gets its own and reinitialises
   * it on every call. A bad transformation surfaces on a thread's first use, wrapped in a
   * TunneledException.
   */
  protected ThreadLocal<Cipher> fThreadLocalCipher = new ThreadLocal<Cipher>() {
    @Override
    protected Cipher initialValue() {
      try {
        return Cipher.getInstance(fTransformation);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
  };

  /**
   * A key together with the minute from which it is used. Equality looks only at that minute.
   */
  protected static class PeriodicKey implements Serializable {
    protected int fStartValidityInMin;
    protected SecretKeySpec fKeySpec;

    public PeriodicKey(int pStartValidityInMin, SecretKeySpec pKey) {
      fStartValidityInMin = pStartValidityInMin;
      fKeySpec = pKey;
    }

    /**
     * Reads the layout written by writeTo: a 4-byte start minute, a 1-byte length, then the key
     * bytes. A 128-bit key takes 4 + 1 + 16 = 21 bytes.
     */
    public PeriodicKey(DataInput pInput, String pKeyGenAlgorithm) throws IOException {
      fStartValidityInMin = pInput.readInt();
      int vLen = pInput.readByte();
      byte[] vB = new byte[vLen];
      pInput.readFully(vB);
      fKeySpec = new SecretKeySpec(vB, pKeyGenAlgorithm);
    }

    public void writeTo(DataOutput pOut) throws IOException {
      pOut.writeInt(fStartValidityInMin);
      byte[] vB = fKeySpec.getEncoded();
      // Only the low 8 bits of the length are written.
      pOut.write(vB.length);
      pOut.write(vB);
    }

    public int getStartValidityInMin() {
      return fStartValidityInMin;
    }

    @Override
    public boolean equals(Object pObj) {
      if (!(pObj instanceof PeriodicKey))
        return false;
      return fStartValidityInMin == ((PeriodicKey) pObj).fStartValidityInMin;
    }

  }

  @Override
  public ISvcDialog newDialog() {
    return null; // Le cipher ne gere pas de dialog.
  }

  @Override
  public byte[] encrypt(byte[] pBytes) {
    try {
      int vCurrentMin = (int) (System.currentTimeMillis() / 60000);
      PeriodicKey vPKey = getCurrentKey(vCurrentMin);
      Cipher vCipher = fThreadLocalCipher.get();
      vCipher.init(Cipher.ENCRYPT_MODE, vPKey.fKeySpec);
      // Le résult final est constitué du code de la clé quie esr utlisée sur 4 octets puis des octets cryptés
      byte[] vResult = new byte[vCipher.getOutputSize(pBytes.length) + 4];
      // The header holds the current minute big-endian, not the key's start minute. decrypt maps
      // it back to the newest key starting at or before that minute. With PKCS5 padding, 20 input
      // bytes give 32 cipher bytes, so the result is 36 bytes.
      vResult[0] = (byte) ((vCurrentMin >>> 24) & 0xFF);
      vResult[1] = (byte) ((vCurrentMin >>> 16) & 0xFF);
      vResult[2] = (byte) ((vCurrentMin >>> 8) & 0xFF);
      vResult[3] = (byte) ((vCurrentMin >>> 0) & 0xFF);
      vCipher.doFinal(pBytes, 0, pBytes.length, vResult, 4);
      return vResult;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public byte[] decrypt(byte[] pBytes) {
    // Null is returned for a block of 4 bytes or fewer, for a minute older than every retained
    // key, or for a padding or size failure. Other errors are rethrown wrapped.
    if (pBytes.length <= 4)
      return null; // Pas de bloc chiffré : rejeté
    try {
      // The top byte needs no mask, since shifting it by 24 pushes its sign extension out.
      int vSerializedMin = (pBytes[0] << 24) | ((0xFF & pBytes[1]) << 16) | ((0xFF & pBytes[2]) << 8) | (0xFF & pBytes[3]);
      PeriodicKey vPKey = getKey(vSerializedMin);
      if (vPKey == null)
        return null;
      Cipher vCipher = fThreadLocalCipher.get();
      vCipher.init(Cipher.DECRYPT_MODE, vPKey.fKeySpec);
      return vCipher.doFinal(pBytes, 4, pBytes.length - 4);
    } catch (javax.crypto.BadPaddingException | javax.crypto.IllegalBlockSizeException e) {
      return null; // Bloc altéré ou chiffré par une autre clé : rejeté
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public boolean shouldRotateEncrypt(byte[] pEncryptedBytes) {
    // The block must hold at least the 4-byte header; its length is not checked.
    int vSerializedMin = (pEncryptedBytes[0] << 24) | ((0xFF & pEncryptedBytes[1]) << 16) | ((0xFF & pEncryptedBytes[2]) << 8)
        | (0xFF & pEncryptedBytes[3]);
    // A block whose key was purged, or that was made with any key other than the current one,
    // should be re-encrypted. Asking for the current key may create and save a new one.
    PeriodicKey vPKey1 = getKey(vSerializedMin);
    if (vPKey1 == null)
      return true;
    int vCurrentMin = (int) (System.currentTimeMillis() / 60000);
    PeriodicKey vPKey2 = getCurrentKey(vCurrentMin);
    return vPKey1.getStartValidityInMin() != vPKey2.getStartValidityInMin();
  }

  @Override
  public synchronized void initAndLinkSvcs() {
    try {
      // Keys are loaded into a local list and published only at the end. The setters refuse
      // changes once fPeriodicKeys is set, so configuration must come before this call.
      LinkedList<PeriodicKey> vPeriodicKeys = new LinkedList<PeriodicKey>();
      if (fSecondaryPath != null && !Files.exists(fSecondaryPath)) {
        Files.createDirectories(fSecondaryPath.getParent());
      }
      // Without a main path nothing is saved, so keys live only in memory.
      if (fMainPath != null) {
        if (Files.exists(fMainPath)) {
          // The secondary file is read only when the main one exists but holds keys out of order.
          // A truncated file throws instead, which skips that fallback and fails the init.
          if (!loadSecretKeys(fMainPath, vPeriodicKeys)) {
            vPeriodicKeys.clear();
            if (fSecondaryPath == null)
              throw new ScException("Ciphers sercret keys deserialisation failed from : " + fMainPath + " and secondaryPath not declared.");
            else if (!loadSecretKeys(fSecondaryPath, vPeriodicKeys))
              throw new ScException("Ciphers secret keys deserialisation failed from : " + fMainPath + " and " + fSecondaryPath);
          }
        } else {
          // A missing main file starts with an empty list; the first encrypt creates and saves a
          // key.
          Files.createDirectories(fMainPath.getParent());
        }
      }
      fPeriodicKeys = vPeriodicKeys;
      fRandom = new SecureRandom();
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init cipher service '" + getSvcCode() + "' failed."); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Obtient la clé de chiffrement courante pour un moment donné.<br>
   * Si une nouvelle clé devrais etre définie on la crée et on la sauve. Par ailleurs on supprime les clés trop anciennes (voisnes des clés
   * trop anciennes pour avoir pu etre utilisés)
   * 
   * @param pCurrentMin
   *          le moment flottant (sous forme de nb de minutes depuis le 1/1/1970) pour lequel on doit obtenir une clé
   */
  protected synchronized PeriodicKey getCurrentKey(int pCurrentMin) {
    PeriodicKey vPKey = fPeriodicKeys.peekLast();
    // With a renewal of 60, a key started at minute 1000 serves until minute 1059; at 1060 a new
    // key is made.
    if (vPKey != null && vPKey.fStartValidityInMin + fKeyRenewalInMin > pCurrentMin)
      return vPKey; // Cas où la clé courante devrait être toujours valide du fait de la durée de renouvellement
    // On regarde combien d'anciennes clé sont inutiles
    vPKey = new PeriodicKey(pCurrentMin, newKeySpec());
    // With a retention of 2880, keys at 0, 60 and 120, and current minute 3000, the timeout is
    // 120: keys 0 and 60 go and 120 stays. With a timeout of 100, key 60 is kept as well, because
    // blocks stamped from 100 to 119 still resolve to it.
    int vTimeOut = pCurrentMin - fKeyRetentionInMin;
    int vStartFrom = 0;
    for (PeriodicKey vPrevPKey : fPeriodicKeys) {
      if (vPrevPKey.fStartValidityInMin == vTimeOut) {
        break; // On garde cette clef et les suivantes
      } else if (vPrevPKey.fStartValidityInMin <= vTimeOut) {
        vStartFrom++; // On supprime cette clef
      } else { // On est trop loin dans les clés on garde un peu plus qu'une clé trop vieille.
        if (vStartFrom > 0)
          vStartFrom--;
        break;
      }
    }
    // Ici on sauve la nouvelle liste à la suite de la clef d'index vStartFrom
    saveSecretKeys(vStartFrom, vPKey);

    // Puis on memorise ceci en supprimant les clép trop vieilles.
    for (; vStartFrom > 0; vStartFrom--)
      fPeriodicKeys.removeFirst();
    fPeriodicKeys.addLast(vPKey);
    return vPKey;
  }

  protected synchronized PeriodicKey getKey(int pFromMin) {
    PeriodicKey vK;
    // Scans newest first and returns the newest key starting at or before the given minute.
    // Returns null when every key starts later.
    for (int i = fPeriodicKeys.size() - 1; i >= 0; i--) {
      vK = fPeriodicKeys.get(i);
      if (vK.fStartValidityInMin <= pFromMin) {
        return vK;
      }
    }
    return null;
  }

  protected SecretKeySpec newKeySpec() {
    assert Thread.holdsLock(this);
    try {
      // 128 bits give 16 random bytes. As with loading and saving, the caller must hold the lock.
      byte[] vKeyMat = new byte[fKeyLength / 8];
      fRandom.nextBytes(vKeyMat);
      return new SecretKeySpec(vKeyMat, fKeyGenAlgorithm);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected boolean loadSecretKeys(Path pPath, List<PeriodicKey> pListToFill) throws Exception {
    assert Thread.holdsLock(this);
    byte[] vDatas = Files.readAllBytes(pPath);
    DataInputStream vIn = new DataInputStream(new ByteArrayInputStream(vDatas));
    try {
      int vCount = vIn.readInt();
      PeriodicKey vPrevious = null;
      PeriodicKey vK;
      for (int i = 0; i < vCount; i++) {
        vK = new PeriodicKey(vIn, fKeyGenAlgorithm);
        // Start minutes must strictly increase. A duplicate or reversed entry rejects the whole
        // file.
        if (vPrevious != null && vPrevious.fStartValidityInMin >= vK.fStartValidityInMin) {
          return false;
        }
        pListToFill.add(vK);
        vPrevious = vK;
      }
      return true;
    } finally {
      vIn.close();
    }
  }

  protected void saveSecretKeys(int pFrom, PeriodicKey pNewKey) {
    assert Thread.holdsLock(this);
    if (fMainPath == null)
      return; // Ne fait rien si il n'y a pas de main

    try {
      ByteArrayOutputStream vDatas = new ByteArrayOutputStream();
      DataOutputStream vOut = new DataOutputStream(vDatas);
      try {
        // The count covers the kept keys plus the new one: with 3 keys and pFrom 1, that is 3 - 1
        // + 1 = 3.
        vOut.writeInt(fPeriodicKeys.size() - pFrom + 1);
        for (int i = pFrom; i < fPeriodicKeys.size(); i++) {
          fPeriodicKeys.get(i).writeTo(vOut);
        }
        pNewKey.writeTo(vOut);
      } finally {
        vOut.close();
      }
      byte[] vBytes = vDatas.toByteArray();
      // The secondary copy is written before the main file, and each file is replaced whole.
      if (fSecondaryPath != null) {
        Files.write(fSecondaryPath, vBytes);
      }
      Files.write(fMainPath, vBytes);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Fail to save new secret keys in service " + getSvcCode()); //$NON-NLS-1$
    }
  }

  public int getKeyRetentionInMin() {
    return fKeyRetentionInMin;
  }

  /**
   * Settings can change only until initAndLinkSvcs has set the key list.
   */
  public synchronized void setKeyRenewalInMin(int pKeyRenewalInMin) {
    if (fPeriodicKeys != null)
      throw new ScException("Service cipher already inited."); //$NON-NLS-1$
    fKeyRenewalInMin = pKeyRenewalInMin;
  }

  public synchronized void setKeyRetentionInMin(int pKeyRetentionInMin) {
    if (fPeriodicKeys != null)
      throw new ScException("Service cipher already inited."); //$NON-NLS-1$
    fKeyRetentionInMin = pKeyRetentionInMin;
  }

  public synchronized void setMainPath(Path pMainPath) {
    if (fPeriodicKeys != null)
      throw new ScException("Service cipher already inited."); //$NON-NLS-1$
    fMainPath = pMainPath;
  }

  public synchronized void setSecondaryPath(Path pSecondaryPath) {
    if (fPeriodicKeys != null)
      throw new ScException("Service cipher already inited."); //$NON-NLS-1$
    fSecondaryPath = pSecondaryPath;
  }

}
