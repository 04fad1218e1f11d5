package eu.velvevo.core.service.cipher;

import eu.velvevo.core.service.IService;

/**
 * A service that encrypts and decrypts blocks of bytes with keys it renews periodically: each block
 * names the key it was encrypted with, so blocks of older keys still decrypt while those keys are
 * kept.
 */
public interface ISvcCipher extends IService {

  /**
   * Encrypts pBytes with the current key.
   */
  byte[] encrypt(byte[] pBytes);

  /**
   * Decrypts a block made by {@link #encrypt(byte[])}.
   *
   * @return null when the key of the block is no longer kept.
   */
  byte[] decrypt(byte[] pBytes);

  /**
   * @return true when the block was encrypted with another key than the current one: encrypting its
   *         content again gives a block that lives longer.
   */
  boolean shouldRotateEncrypt(byte[] pEncryptedBytes);
}
