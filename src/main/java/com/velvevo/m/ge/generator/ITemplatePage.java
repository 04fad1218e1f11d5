package com.velvevo.m.ge.generator;

import com.velvevo.m.ge.agent.IAgtDialogPage;

import java.io.Serializable;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/** The template of the pages an agent dialog produces in a generation. */
public interface ITemplatePage {

  /** Reads the declaration of the template; the handler of its content, null if none. */
  ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributs) throws Exception;

  String getTplName();

  /** The step of the generation producing the pages of this template. */
  int getPageStepFromTpl();

  /** Adds to pPageIdentity what distinguishes the page of pDialog. */
  void buildPageIdentity(IAgtDialogPage pDialog, List<Serializable> pPageIdentity) throws Exception;

  /** The end of the dest uri of the page of pDialog (e.g. "/index.html"), null if none. */
  String getExtFileName(IAgtDialogPage pDialog) throws Exception;

  /** Writes the page of pDialogPage. */
  void producePage(IAgtDialogPage pDialogPage) throws Exception;
}
