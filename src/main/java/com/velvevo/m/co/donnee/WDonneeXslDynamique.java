package com.velvevo.m.co.donnee;

/**
 * Data type "xsl-dynamique" of the agent types: a stylesheet applied on each read, as {@link SDataXsl}.
 */
public class WDonneeXslDynamique extends SDataXsl {

}
