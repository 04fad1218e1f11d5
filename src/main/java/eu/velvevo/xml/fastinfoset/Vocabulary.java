package eu.velvevo.xml.fastinfoset;

/**
 * Names and strings known in advance by both sides of a FastInfoset stream (the sets of
 * {@link org.jvnet.fastinfoset.Vocabulary}: localNames, attributeValues...).
 */
public class Vocabulary extends org.jvnet.fastinfoset.Vocabulary {
}
