package com.velvevo.m.ge.generator;

/** A page of a generation. */
public interface IPage {

  /** Its uri in the destination of the generation (e.g. "/sub/index.html"). */
  String getDestUri();
}
