package com.velvevo.m.bdp.module.mutation;

/** Changes the content of a resource read from a workspace (see HStreamHandler#mutateStream). */
public interface IMutator {
}
