package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * A typed data: a value declared in a configuration (fixed text, XPath, XSL, BeanShell...) and
 * computed when it is read.
 * <p>
 * Every read gets the dialog it is computed for, the owner of the data (the service or agent
 * that declared it) and optional arguments of the call: for the data types that evaluate XPath or
 * XSL, a DOM node given as argument is the context node, or the source node whose DOM is the
 * context ("...OnSrc" types).
 * </p>
 */
public interface IData {

  /** Level of a data whose value is fixed when it is declared. */
  int LEVEL_FIXED = 1;

  /** Level of a data computed once, when it is bound to an agent. */
  int LEVEL_STATIC = 2;

  /** Level of a data computed on each read. */
  int LEVEL_DYNAMIC = 3;

  /**
   * The mime type declared with the data (attribute "mime"), null when none was declared.
   */
  String getMime(IDialog pDialog, Object pOwner, Object pArguments);

  /**
   * May return null: IAgtData.NULL and a BeanShell script evaluating to null both give null, while
   * IServiceData.NULL gives "".
   */
  String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * The value as a DOM node: the node computed by the data, or its string parsed as XML.
   */
  Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * Writes the value to pWriter rather than returning it as a String.
   */
  void writeValue(Writer pWriter, IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * True when the value is a reference to a resource (see {@link #getUrlRes}) rather than the
   * content itself.
   */
  boolean isResRef(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * The URL of the resource the value refers to, null when it is not a reference.
   */
  String getUrlRes(IDialog pDialog, Object pOwner, Object pArguments) throws Exception;

  /**
   * The value computed for these dialog, owner and arguments, read later as a string or a node.
   *
   * @param pAddOwnerToExecStack the owner is pushed on the dialog's exec stack while the value is
   *          computed.
   */
  IComputedData compute(IDialog pDialog, Object pOwner, Object pArguments, boolean pAddOwnerToExecStack) throws Exception;

  /**
   * {@link #LEVEL_FIXED}, {@link #LEVEL_STATIC} or {@link #LEVEL_DYNAMIC}.
   */
  int getLevel();

}
