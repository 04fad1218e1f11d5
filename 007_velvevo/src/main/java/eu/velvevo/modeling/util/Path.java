package eu.velvevo.modeling.util;

import com.velvevo.m.ge.generator.base.GeneratorBase;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;

public class Path {

	public static String stringForFileName(String pString) {
		try {
			// Any failure of the name conversion is logged, and "" is returned instead of
			// propagating.
			return GeneratorBase.transformNameWithOneExt(HCharSeqUtil.stringForFileName(pString).toString());
		}
		catch (Exception e) {
			LogMgr.publishTrace("stringForFileName : illegal string : %s", ILogMsg.LogType.Warning, pString);
			return "";
		}
	}

	/**
	 * Converts pSize to a human visible value.
	 * 
	 * @param pSize the size in Bytes
	 * @param pSi if true, use dividing 1'000 otherwise use 1'024
	 * @param pByteNameSuffix the name to use (as suffix) or empty if nothing needed
	 * @return the size text
	 */
	public static String humanReadableByteCount (long pSize, boolean pSi, String pByteNameSuffix) {
		final int vUnit = pSi ? 1000 : 1024;
		// A null suffix throws NullPointerException here.
		final boolean vAppendUnit = !pByteNameSuffix.isEmpty();
		if (pSize < vUnit)
			return pSize + (vAppendUnit ? " " + pByteNameSuffix : "");
		// The exponent picks the largest unit not above pSize; 1536 with base 1024 gives exponent
		// 1, so the result is "1.5 KiB".
		int vExp = (int) (java.lang.Math.log(pSize) / java.lang.Math.log(vUnit));
		if(vAppendUnit) {
			// SI uses lowercase "k", binary adds "i"; the prefixes stop at E, which is enough for
			// any long.
			String vPre = (pSi ? "kMGTPE" : "KMGTPE").charAt(vExp - 1) + (pSi ? "" : "i");
			// String.format uses the default locale, so the decimal separator can be a comma.
			return String.format("%.1f %s%s", pSize / java.lang.Math.pow(vUnit, vExp), vPre, pByteNameSuffix);
		} else {
			return String.format("%.1f", pSize / java.lang.Math.pow(vUnit, vExp));
		}
	}
	
	/**
	 * Converts pSize to a human visible value.
	 * 
	 * @param pSize the size in Bytes
	 * @param pSi if true, use dividing 1'000 otherwise use 1'024
	 * @return the size text ending with B (bytes) unity
	 */
	public static String humanReadableByteCount (long pSize, boolean pSi) {
		return humanReadableByteCount(pSize, pSi, "B");
	}

}
