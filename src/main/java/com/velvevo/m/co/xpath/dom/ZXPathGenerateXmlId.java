/*
 * Produces the result of the XPath call xmlId(prefix?): setArg keeps the optional prefix
 * expression at compile time, xExecute evaluates it against the current context on each call, and
 * serialize writes the call back as text.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.objects.XString;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

/**
 * xmlId(prefix?): a new identifier on each call, valid as an xml:id: the prefix (default "id")
 * followed by a random part, e.g. "id4k2p0x9zq1mf".
 */
public class ZXPathGenerateXmlId extends ZXPath {

  public static final String DEFAULT_PREFIX = "id";

  protected Expression fPrefix = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Only zero or one argument is accepted, so the prefix is the only possible argument.
    if (pArgNum > 1) throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (pArgNum == 0) fPrefix = pArg;
    else throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    String vPrefix = fPrefix != null ? fPrefix.execute(pCtx).str() : DEFAULT_PREFIX;
    // A prefix that evaluates to an empty string falls back to "id".
    if (vPrefix.isEmpty()) vPrefix = DEFAULT_PREFIX;
    // Masking with Long.MAX_VALUE clears the sign bit, so the base-36 text never starts with '-'
    // and is 1 to 13 characters of 0-9 and a-z.
    return new XString(vPrefix + Long.toString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE, 36));
  }

  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("xmlId(");
    if (fPrefix != null) ZXPathExtKt.serialize(fPrefix, pOut);
    pOut.append(")");
  }

}
