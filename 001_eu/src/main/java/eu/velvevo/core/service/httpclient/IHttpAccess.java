/*
 * Defines one way to send HTTP requests through java.net.http and derives fetch helpers from it.
 * Each fetch method calls send with a body handler and checks the status against an optional
 * allowed set. It turns 404 and 204 into null and rethrows any failure through
 * TunneledException.wrap. fetchJson builds on fetchString and fetchDom builds on fetchInputstream,
 * so they share that status handling. Implementations supply send, enrichRequest, the async
 * variants, WebSocket creation and the underlying HttpClient.
 */
package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public interface IHttpAccess {

  /**
   * Decodes every body as UTF-8, whatever charset the response declares.
   */
  HttpResponse.BodyHandler<String> asString = HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8);
  /**
   * Wraps the stream subscriber so body data is delivered in buffers of 8192 bytes.
   */
  HttpResponse.BodyHandler<InputStream> asInputStream = HttpResponse.BodyHandlers.buffering(HttpResponse.BodyHandlers.ofInputStream(), 8192);

  /**
   * Lets an implementation add headers to the builder before send builds the request; the builder
   * may be changed in place and is returned.
   */
  HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest);

  <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) throws IOException, HttpNotExpectedRespStatusException, InterruptedException;

  default InputStream fetchInputstream(HttpRequest.Builder pRequest, @Nullable Set<Integer> pAllowedRespStatus) {
    try {
      HttpResponse<InputStream> vResp = send(pRequest, asInputStream);
      int vCodeResp = vResp.statusCode();
      // A null set accepts every status. Otherwise a status outside the set raises
      // HttpNotExpectedRespStatusException, for example 500 when the set is {200, 404}, and the
      // catch below passes it through TunneledException.wrap.
      if(pAllowedRespStatus != null && !pAllowedRespStatus.contains(vCodeResp)) {
        throw new HttpNotExpectedRespStatusException(vResp);
      }
      // 404 and 204 count as no content: the unread body stream is closed and null is returned, so
      // callers that allow 404 must handle null.
      if(vCodeResp == 404 || vCodeResp == 204) {
        vResp.body().close();
        return null;
      }
      // The caller receives the open stream and is responsible for closing it.
      return vResp.body();
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  default String fetchString(HttpRequest.Builder pRequest, @Nullable Set<Integer> pAllowedRespStatus) {
    try {
      HttpResponse<String> vResp = send(pRequest, asString);
      int vCodeResp = vResp.statusCode();
      if(pAllowedRespStatus != null && !pAllowedRespStatus.contains(vCodeResp)) {
        throw new HttpNotExpectedRespStatusException(vResp);
      }
      // The body is already fully read into a String here, so unlike the stream variants nothing
      // needs closing.
      if(vCodeResp == 404 || vCodeResp == 204) {
        return null;
      }
      return vResp.body();
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  default StringBuilder fetchStringBuilder(HttpRequest.Builder pRequest, @Nullable Set<Integer> pAllowedRespStatus) {
    try {
      HttpResponse<InputStream> vResp = send(pRequest, asInputStream);
      int vCodeResp = vResp.statusCode();
      if(pAllowedRespStatus != null && !pAllowedRespStatus.contains(vCodeResp)) {
        throw new HttpNotExpectedRespStatusException(vResp);
      }
      if(vCodeResp == 404 || vCodeResp == 204) {
        vResp.body().close();
        return null;
      }
      // Uses content-length as a size hint, with -1 given to getInt as the default when the header
      // is missing.
      int vLen = ObjectConverter.getInt(vResp.headers().firstValue("content-length").orElse(null), -1);
      return StreamUtils.buildString(new InputStreamReader(vResp.body(), StandardCharsets.UTF_8), vLen);
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  default <J> J fetchJson(HttpRequest.Builder pRequest, @Nullable Set<Integer> pAllowedRespStatus) {
    String vJson = fetchString(pRequest, pAllowedRespStatus);
    // A null body (including 404 or 204) and an empty body both give null. Otherwise the parsed
    // value is cast unchecked to the caller's type, so a wrong J only fails where the result is
    // used.
    if(vJson != null && !vJson.isEmpty()) {
      return (J)new JsonParser().parseValue(vJson);
    }
    return null;
  }

  default Document fetchDom(HttpRequest.Builder pRequest, @Nullable Set<Integer> pAllowedRespStatus) {
    try {
      InputStream vIn = fetchInputstream(pRequest, pAllowedRespStatus);
      // Null here means 404 or 204, and it is passed on instead of being parsed.
      if(vIn == null) {
        return null;
      }
      return StreeDOMBuilder.parseDocument(new InputSource(vIn));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * The body is discarded and no status check is made, so the caller must read the status from the
   * returned response.
   */
  default HttpResponse<Void> fetchVoid(HttpRequest.Builder pRequest) {
    try {
      return send(pRequest, HttpResponse.BodyHandlers.discarding());
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler);

  <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler, HttpResponse.PushPromiseHandler<T> pPushPromiseHandler);

  WebSocket.Builder newWebSocketBuilder();

  HttpClient getHttpClient();

  /**
   * Unchecked exception that carries the whole response, so handlers can read its status, headers
   * or body; the message names the status code and the request URI.
   */
  class HttpNotExpectedRespStatusException extends RuntimeException {
    public final HttpResponse response;

    public HttpNotExpectedRespStatusException(HttpResponse pResponse) {
      super("Not expected HTTP response '" + pResponse.statusCode() + "' from " + pResponse.uri());
      response = pResponse;
    }

  }
}
