package com.velvevo.m.ge.generator;

/** A path resolved by a generator (see IGenerator#resolveXxxPath), read back by getSourceFromXxxUri. */
public interface IXxxUri {
}
