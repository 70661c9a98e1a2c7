package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Normality of a study, NORMAL or ABNORMAL, shown as set in CONF/normality.cfg (read on each call):
 * ShowNormality, NormalByDefault, UnknownIsNormal (yes/no), NormalityLabel, NormalValue and
 * AbnormalValue; a missing key takes its default.
 */
public class IMTypeni extends IMTypeEnum {

  private static String getSetting(String key, String def) {
    return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/normality.cfg", key, def);
  }

  public static boolean isNormalityShown() {
    return "yes".equals(getSetting("ShowNormality", "yes"));
  }

  public static boolean isNormalByDefault() {
    return "yes".equals(getSetting("NormalByDefault", "no"));
  }

  public static boolean isUnknownNormal() {
    return "yes".equals(getSetting("UnknownIsNormal", "no"));
  }

  public static String getNormalityLabel() {
    return getSetting("NormalityLabel", "Normal");
  }

  public static String getNormalValue() {
    return getSetting("NormalValue", "Normal");
  }

  public static String getAbnormalValue() {
    return getSetting("AbnormalValue", "Abnormal");
  }

  /**
   * NORMAL gives 1, ABNORMAL 2, anything else 0.
   */
  public static int getNumeric(String value) {
    return "NORMAL".equals(value) ? 1 : "ABNORMAL".equals(value) ? 2 : 0;
  }
}
