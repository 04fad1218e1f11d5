package com.velvevo.m.co.donnee;

/**
 * Data type "txt-xpath-dynamic" of the agent types: a text with XPath expressions between braces, evaluated on each read, as {@link SDataTxtXpath}.
 */
public class ADataTxtXPathDynamic extends SDataTxtXpath {

}
