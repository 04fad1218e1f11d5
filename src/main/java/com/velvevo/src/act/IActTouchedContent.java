package com.velvevo.src.act;

/**
 * A content an act touches (see {@link IAct#getActTouchedContents()}), as its storage records it.
 */
public interface IActTouchedContent {

}
