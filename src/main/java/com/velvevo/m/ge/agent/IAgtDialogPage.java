package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IPage;

import eu.velvevo.core.agt.IAgtDialog;

import java.io.Serializable;
import java.util.List;

/** An agent dialog producing a page of the generation that runs it. */
public interface IAgtDialogPage extends IAgtDialog {

  /** Its page, null before the dialog has run. */
  IPage getPage();

  /** The folder of its page in the destination, null for the default one. */
  String getPageUrl() throws Exception;

  /**
   * The step of the generation at which its page is produced.
   */
  int getPageStep() throws Exception;

  /** Adds to pPageIdentity what distinguishes its page from the pages of the other calls. */
  void buildPageIdentity(List<Serializable> pPageIdentity) throws Exception;
}
