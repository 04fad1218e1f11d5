package com.velvevo.src.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.user.IUser;

import java.util.Collection;

/**
 * An act (a task, an annotation...): something to do about contents (the touched contents), by
 * involved users, at a stage of its progress.
 */
public interface IAct extends IRespAspect {

  /**
   * The stages of an act.
   */
  enum ActStage {
    /** Not started yet. */
    forthcoming,
    /** In progress. */
    pending,
    /** Done. */
    completed
  }

  String getActId();

  String getActTitle();

  void setActTitle(String pTitle);

  /**
   * The stage, null when none is set.
   */
  ActStage getActStage();

  /**
   * getActStage returns null until a stage is set.
   */
  void setActStage(ActStage pStage);

  /**
   * Date used to sort the acts, -1 when none.
   */
  long getActSortingDt();

  /**
   * Sets the user pUser involved (added if he was not) with the responsibilities pRespToAdd added
   * and pRespToRemove removed (each may be null).
   */
  void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove);

  /**
   * Here the user is given by account, whereas updateInvolvedUser takes an IUser.
   */
  void removeInvolvedUser(String pAccountUser);

  /**
   * Touched contents are keyed by srcId, as used by getActTouchedContent and
   * removeActTouchedContent.
   */
  Collection<IActTouchedContent> getActTouchedContents();

  /**
   * The touched content whose srcId is pSrcId, null when the act does not touch it.
   */
  IActTouchedContent getActTouchedContent(String pSrcId);

  /**
   * Adds pContent to the contents the act touches.
   */
  void putActTouchedContent(ISrcContent pContent);

  /**
   * Removes the content whose srcId is pSrcId from the contents the act touches.
   */
  void removeActTouchedContent(String pSrcId);
}
