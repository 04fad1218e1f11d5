package eu.velvevo.xml.xalan.utils;

/**
 * A prefix resolver holding a fixed set of prefixes (see the class it extends).
 */
public class PrefixResolverStatic extends com.velvevo.xsldom.xml.utils.PrefixResolverStatic implements PrefixResolver {

}
