package com.velvevo.src.search;

/** An expression of a search request, as read (see impl.RequestSaxHandler). */
public interface ISearchExp {
}
