package com.velvevo.src.feature.responsibility;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * A user involved in a node (a task, a content), with his responsibilities there.
 */
public interface IInvolvedUser extends IAdaptable {

  /** No responsibility. */
  String[] REPONSABILITIES_NONE = new String[0];

  /**
   * Account of the user.
   */
  String getInvolvedAccount();

  /**
   * Codes of the responsibilities of the user, never null.
   */
  String[] getUserResponsibilities();

  /**
   * Replaces all the codes. getUserResponsibilities must never return null, so
   * REPONSABILITIES_NONE stands for no responsibility.
   */
  void setUserResponsibilities(String... pResps);

  /**
   * Writes the user as a JSON object: {"usr": account, "resp": [responsibilities]}.
   */
  void writeJson(IJsonSerializer pJson);
}
