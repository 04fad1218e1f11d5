package com.velvevo.m.co.donnee;

/**
 * Data type "xpath-dynamique" of the agent types: an XPath expression evaluated on each read, as {@link SDataXpath}.
 */
public class WDonneeXPathDynamique extends SDataXpath {

}
