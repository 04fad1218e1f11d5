package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * A source node that also resolves the references (entities, URIs) of the XML it holds, relative to
 * itself.
 * <p>
 * Minimal form: the type the loaders hand around. The full source-node API completes it.
 * </p>
 */
public interface ISrcNodeResolver extends ISrcNode, EntityResolver, URIResolver {

}
