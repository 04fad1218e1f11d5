package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.HModuleLoader;

/** Base of the loaders of the facets. */
public abstract class FacetLoader extends HModuleLoader {
}
