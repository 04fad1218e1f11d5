package eu.velvevo.wspodb.wsp;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueBoolean;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueByte;
import eu.velvevo.wspodb.struct.lib.ValueWsp;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Les propriétés suivantes sont reportées dans ValueWsp :
 * <ul>
 * <li>{@link #publicWsp} : report de la config publicWsp du fournisseur par défaut -wspProviderProps ou -wspMetaProp.
 * <li>{@link #extIt} : report de la config extIt du fournisseur par défaut -wspProviderProps ou -wspMetaProp.
 * <li>{@link #airIt} : report de la config airIt du fournisseur par défaut -wspProviderProps ou -wspMetaProp
 * </ul>
 */
public class WspFeature {

  public static final WspFeature publicWsp = new WspFeature("publicWsp");

  public static final WspFeature extIt = new WspFeature("extIt");

  public static final WspFeature airIt = new WspFeature("airIt");

  protected static final String EXTPOINT_PREFIX = "wspFeature.";

  protected String fName;
  protected String fExtPointName;

  public WspFeature(String pName) {
    fName = pName;
    // Prefix gives the preference key, e.g. "publicWsp" becomes "wspFeature.publicWsp".
    fExtPointName = EXTPOINT_PREFIX.concat(pName);
  }

  public String getName() {
    return fName;
  }

  public String getExtPointName() {
    return fExtPointName;
  }

  /**
   * Returns null when the provider has no preference for this feature.
   */
  public EWspFeatureConfig getWspFeatureFromProvider(ExtPoints pProviderExtPoints) {
    String vVal = pProviderExtPoints.getPrefString(fExtPointName, null);
    if (vVal != null) return EWspFeatureConfig.valueOf(vVal);
    return null;
  }

  public EWspFeatureConfig getWspFeatureFromWspMeta(ValueWsp pValueWsp) {
    Map<String, IValue<?>> vPropsWspMeta = pValueWsp.getWspPropsFromWspMeta();
    if (vPropsWspMeta != null) {
      // The cast throws if the stored value under this name is not a ValueByte.
      ValueByte vValWspMeta = (ValueByte) vPropsWspMeta.get(fName);
      if (vValWspMeta != null) return EWspFeatureConfig.fromByteValue(vValWspMeta.getPojo());
    }
    return null;
  }

  public Boolean getWspFeatureFromUserProps(ValueDictionary<IValue<?>> pDic) {
    if (pDic != null) {
      ValueBoolean vValUser = (ValueBoolean) pDic.get(fName);
      if (vValUser != null) return vValUser.getPojo();
    }
    return null;
  }

  /**
   * Applique la règle suivante:
   * <ul>
   * <li>Si la config de publicwsp du fournisseur est "alwaysxxx" alors la config du fournisseur est retournée, ni l'override utilisateur ni la valeur dans
   * la config du WSP ne sont considérés.
   * <li>Si un publicWsp est forcé i.e -wspMetaProps ext#WspFeeture, alors retourné
   * <li>Si un publicWsp a été forcée par l'utilisateur, alors cette valeur est retournée
   * <li>Sinon la config du fournisseur est retournée.
   * </ul>
   */
  public boolean resolveWspFeature(ExtPoints pProviderExtPoints, ValueWsp pValueWsp) {

    // With no ExtPoints or no preference, resolution starts from falseByDefault, so the result is
    // false unless meta or user props say otherwise.
    EWspFeatureConfig vProviderConfig = EWspFeatureConfig.falseByDefault;
    if (pProviderExtPoints != null) {
      String vVal = pProviderExtPoints.getPrefString(fExtPointName, null);
      // valueOf throws on a preference string that matches no enum constant name.
      if (vVal != null) vProviderConfig = EWspFeatureConfig.valueOf(vVal);
    }

    // Only alwaysFalse and alwaysTrue end resolution here; both default configs fall through so
    // wsp meta and user props can still decide.
    switch (vProviderConfig) {
      case alwaysFalse:
        return false;
      case alwaysTrue:
        return true;
    }

    Map<String, IValue<?>> vPropsWspMeta = pValueWsp.getWspPropsFromWspMeta();
    if (vPropsWspMeta != null) {
      ValueByte vValWspMeta = (ValueByte) vPropsWspMeta.get(fName);
      if (vValWspMeta != null) {
        switch (vValWspMeta.getPojo()) {
          case 1: return false;
          case 3: return true;
          // Bytes 5 and 7 replace the provider default rather than returning, so a user override
          // read below still wins over them; 1 and 3 return before user props are read.
          case 5: vProviderConfig = EWspFeatureConfig.falseByDefault; break;
          case 7: vProviderConfig = EWspFeatureConfig.trueByDefault;break;
          // Any byte other than 1, 3, 5 or 7 throws instead of falling back to the provider
          // config.
          default:
            throw new ScException("EWspFeatureConfig byte value unknown : " + vValWspMeta.getPojo());
        }
      }
    }

    Map<String, IValue<?>> vPropsUser = pValueWsp.getWspPropsFromUser();
    if (vPropsUser != null) {
      ValueBoolean vValUser = (ValueBoolean) vPropsUser.get(fName);
      if (vValUser != null) return vValUser.getPojo();
    }

    // Reached only when neither meta nor user props gave an answer; only trueByDefault yields
    // true.
    return vProviderConfig == EWspFeatureConfig.trueByDefault;

  }

  public void writeWspMetaProp2ValueWsp(Map<String, Object> pWspMetaProps, ValueWsp pWsp) {
    Object vValue = pWspMetaProps.get(fName);
    // A missing entry removes any meta value already stored, so the wsp falls back to provider and
    // user settings.
    if (vValue == null) {
      ValueDictionary<IValue<?>> vDic = pWsp.getWspPropsFromWspMeta();
      if (vDic != null) {
        vDic.remove(fName);
      }
    } else {
      // Stored as the byte value after valueOf checks it is a known constant.
      EWspFeatureConfig vVal = EWspFeatureConfig.valueOf(vValue.toString());
      pWsp.getOrCreateWspPropsFromWspMeta().putPojo(fName, toByteValue(vVal));
    }
  }

  private static byte toByteValue(EWspFeatureConfig pConfig) {
    for (byte vByte = 1; vByte <= 7; vByte += 2) {
      if (EWspFeatureConfig.fromByteValue(vByte) == pConfig) return vByte;
    }
    throw new ScException("EWspFeatureConfig has no byte value : " + pConfig);
  }

  public void writeUserProps2ValueWsp(Map<String, Object> pUserProps, ValueWsp pWsp) {
    Object vValue = pUserProps.get(fName);
    // A missing entry leaves any existing user value in place; any present value is reduced to
    // TRUE or FALSE.
    if (vValue != null) {
      pWsp.getOrCreateWspPropsFromUser().putPojo(fName, Options.isTrue(vValue) ? ValueBoolean.TRUE : ValueBoolean.FALSE);
    }
  }

  /**
   * Mirrors the provider preference as an attribute, removing the attribute when no preference is
   * set.
   */
  public void writeProvider2Props(ExtPoints pProviderExtPoints, Element pProviderProps) {
    EWspFeatureConfig vPublicWsp = getWspFeatureFromProvider(pProviderExtPoints);
    if (vPublicWsp != null) {
      pProviderProps.setAttribute(fName, vPublicWsp.toString());
    } else {
      pProviderProps.removeAttribute(fName);
    }
  }
}
