package eu.velvevo.wspodb.wsp;

import eu.velvevo.commons.util.lang.ScException;

/** Setting of a {@link WspFeature}: forced (always...) or a default that a workspace may change. */
public enum EWspFeatureConfig {
  alwaysFalse((byte) 1), alwaysTrue((byte) 3), falseByDefault((byte) 5), trueByDefault((byte) 7);

  protected final byte fByteValue;

  EWspFeatureConfig(byte pByteValue) {
    fByteValue = pByteValue;
  }

  /**
   * Reverse of fByteValue. Any byte other than 1, 3, 5 or 7 throws ScException.
   */
  public static EWspFeatureConfig fromByteValue(byte pByte) {
    for (EWspFeatureConfig vConfig : values()) {
      if (vConfig.fByteValue == pByte) return vConfig;
    }
    throw new ScException("EWspFeatureConfig byte value unknown : " + pByte);
  }
}
