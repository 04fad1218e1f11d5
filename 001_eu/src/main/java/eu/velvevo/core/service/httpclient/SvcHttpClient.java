/*
 * Provides the HTTP client service as an ordered list of HttpAccess providers. Each provider is
 * selected by a URI filter and owns its own lazily built HttpClient. The service itself is the
 * fallback and uses a process-wide default client. getHttpAccessFor returns the first provider
 * whose filter matches, or the service when none does. All clients built here run on one shared
 * cached pool of daemon threads. startSvc must run before a SafeHttpAccess sends, because that is
 * where it looks up its strongbox service.
 */
package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.strongbox.ISvcStrongbox;
import eu.velvevo.core.service.strongbox.ISvcStrongboxKt;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SvcHttpClient extends SvcBase implements ISvcHttpClient, IHttpAccess {

  /**
   * Searched in insertion order and the first match wins, so a broad filter added before a narrow
   * one hides it.
   */
  protected List<HttpAccess> fProviders = new ArrayList<>();
  protected static volatile HttpClient sDefault;
  protected static volatile ExecutorService sExecutors;

  /**
   * Builds an Authorization value: "Basic " followed by the Base64 of the UTF-8 bytes of account,
   * a colon and password.
   */
  public static String getBasicAuth(String pAccount, String pPassword) {
    return new StringBuilder(64).append("Basic ").append(Base64.encode((pAccount + ':' + pPassword).getBytes(StandardCharsets.UTF_8))).toString();
  }

  /**
   * Reads the volatile field once. When it is empty, this builds a client, then rechecks and
   * returns a client another thread stored in the meantime; otherwise it publishes its own.
   */
  public static HttpClient getDefaultHttpClient() {
    HttpClient vHttpClient = sDefault;
    if(vHttpClient == null) {
      vHttpClient = HttpClient.newBuilder().executor(getExecutors()).build();
      if(sDefault != null) {
        return sDefault;
      }
      sDefault = vHttpClient;
    }
    return vHttpClient;
  }

  protected static ExecutorService getExecutors() {
    ExecutorService vExecutors = sExecutors;
    if(vExecutors == null) {
      // Threads are daemon, so pending HTTP work does not keep the JVM from exiting. They are
      // named SvcHttpClient-0, SvcHttpClient-1 and so on.
      vExecutors = Executors.newCachedThreadPool(new ThreadFactory() {
        protected AtomicInteger fNextId = new AtomicInteger();

        @Override
        public Thread newThread(Runnable pRunner) {
          // A stack size of 0 leaves the choice to the JVM, and false stops inheritable
          // thread-locals from being copied into pool threads.
          Thread vThread = new Thread(null, pRunner, "SvcHttpClient-" + fNextId.getAndIncrement(), 0, false);
          vThread.setDaemon(true);
          return vThread;
        }
      });
      if(sExecutors != null) {
        return sExecutors;
      }
      sExecutors = vExecutors;
    }
    return vExecutors;
  }

  /**
   * A provider made of a URI filter and a client builder. This base adds no headers; the loader
   * uses it when an httpClient element declares no basicAuth or safeAuth.
   */
  public static class HttpAccess implements IHttpAccess {
    /**
     * Le filtre permettant de sélectionner ce "provider".
     */
    protected IPredicate<URI> fUriFilter;
    /**
     * Le builder à utiliser pour un client http dédié.
     */
    protected HttpClient.Builder fBuilder;

    protected volatile HttpClient fHttpClient;

    public HttpAccess(IPredicate<URI> pUriFilter, HttpClient.Builder pBuilder) {
      fUriFilter = pUriFilter;
      fBuilder = pBuilder;
    }

    public boolean match(URI pUri) {
      return fUriFilter.match(pUri);
    }

    /**
     * Lazily builds this provider's client from its builder on the shared executor, with the same
     * recheck as getDefaultHttpClient. Setting the executor also changes the builder itself.
     */
    public HttpClient getHttpClient() {
      HttpClient vHttpClient = fHttpClient;
      if(vHttpClient == null) {
        vHttpClient = fBuilder.executor(getExecutors()).build();
        if(fHttpClient != null) {
          return fHttpClient;
        }
        fHttpClient = vHttpClient;
      }
      return vHttpClient;
    }

    @Override
    public HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest) {
      return pRequest;
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) throws IOException, InterruptedException {
      try {
        return getHttpClient().send(enrichRequest(pRequest).build(), pResponseBodyHandler);
      }catch (IOException ex) {
        if(ex.getMessage() != null && ex.getMessage().contains("GOAWAY")) { // une seule nouvelle tentative sur GOAWAY
          // enrichRequest runs again on the same builder. The auth subclasses use setHeader, so
          // the header is replaced rather than duplicated. A second failure propagates.
          return getHttpClient().send(enrichRequest(pRequest).build(), pResponseBodyHandler);
        }
        throw ex;
      }
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) {
      return getHttpClient().sendAsync(enrichRequest(pRequest).build(), pResponseBodyHandler);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler, HttpResponse.PushPromiseHandler<T> pPushPromiseHandler) {
      return getHttpClient().sendAsync(enrichRequest(pRequest).build(), pResponseBodyHandler, pPushPromiseHandler);
    }

    @Override
    public WebSocket.Builder newWebSocketBuilder() {
      return getHttpClient().newWebSocketBuilder();
    }

    /**
     * Start hook that SvcHttpClient.startSvc calls for each provider; it does nothing here.
     */
    public void startSvc(SvcHttpClient pSvc, List<IService.ISvcCycleChainedStep> pNextSteps) {
    }
  }

  /**
   * Adds the Authorization value returned by getAuth to every request and WebSocket builder; when
   * getAuth returns null, no header is sent.
   */
  public static abstract class HttpAccessAuthBase extends HttpAccess {

    public HttpAccessAuthBase(IPredicate<URI> pUriFilter, HttpClient.Builder pBuilder) {
      super(pUriFilter, pBuilder);
    }

    @Override
    public HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest) {
      String vAuth = getAuth();
      if(vAuth != null) {
        // setHeader replaces any earlier value, which matters because send may enrich the same
        // builder twice.
        pRequest.setHeader("Authorization", vAuth);
      }
      return pRequest;
    }

    /**
     * WebSocket builders do not pass through enrichRequest, so the header is added here.
     */
    public WebSocket.Builder newWebSocketBuilder() {
      WebSocket.Builder vWsBuilder = getHttpClient().newWebSocketBuilder();
      String vAuth = getAuth();
      if(vAuth != null) {
        vWsBuilder.header("Authorization", vAuth);
      }
      return vWsBuilder;
    }

    protected abstract String getAuth();
  }

  /**
   * Uses a fixed header value, such as one from getBasicAuth, that is set once at construction.
   */
  public static class AuthHttpAccess extends HttpAccessAuthBase {
    /**
     * Le 'Authorization' header à utiliser ("Basic " + toBase64(account+’:’+password)).
     */
    protected String fAuth;

    public AuthHttpAccess(IPredicate<URI> pUriFilter, HttpClient.Builder pBuilder, String pAuth) {
      super(pUriFilter, pBuilder);
      fAuth = pAuth;
    }

    @Override
    public String getAuth() {
      return fAuth;
    }


  }

  /**
   * Authentification à déporter via un nœud {@link ISvcStrongbox} en cours de lecture…
   */
  public static class SafeHttpAccess extends HttpAccessAuthBase {
    /**
     * fStrongboxSvc and fBox default to "strongbox" and "app" when given null or empty; fEntry has
     * no default.
     */
    protected String fStrongboxSvc, fBox, fEntry;

    /**
     * Stays null until startSvc looks up the service, so getAuth requires startSvc to have run
     * first.
     */
    protected ISvcStrongbox fStrongbox;

    public SafeHttpAccess(IPredicate<URI> pUriFilter, HttpClient.Builder pBuilder, String pStrongboxSvc, String pBox, String pEntry) {
      super(pUriFilter, pBuilder);
      fStrongboxSvc = pStrongboxSvc != null && !pStrongboxSvc.isEmpty() ? pStrongboxSvc : "strongbox";
      fBox = pBox != null && !pBox.isEmpty() ? pBox : "app";
      fEntry = pEntry;
    }

    @Override
    public void startSvc(SvcHttpClient pSvc, List<IService.ISvcCycleChainedStep> pNextSteps) {
      // The cast requires the named service to implement ISvcStrongbox.
      fStrongbox = (ISvcStrongbox)pSvc.getUniverse().getService(fStrongboxSvc);
    }

    @Override
    protected String getAuth() {
      // on va chercher les infos dans le strongbox et on créé le header
      Map<String, Object> vProps = fStrongbox.getDataEntry(fBox, fEntry, false);
      // The entry is read again on every call, so changes to it apply to the next request. A
      // missing entry yields no Authorization header.
      if(vProps!=null) {
        return ISvcStrongboxKt.entryToAuthHeader(vProps);
      } else {
        return null;
      }
    }
  }

  /**
   * Returns the first matching provider, or this service as the catch-all when no filter matches
   * or no providers were added.
   */
  @Override
  public IHttpAccess getHttpAccessFor(URI pUri) {
    for (HttpAccess vSelector : fProviders) {
      if(vSelector.match(pUri)) {
        return vSelector;
      }
    }
    return this;
  }

  @Override
  public HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest) {
    // The builder is built only to read its URI; build throws IllegalStateException when no URI
    // has been set.
    URI vUri = pRequest.build().uri();
    for (HttpAccess vSelector : fProviders) {
      if(vSelector.match(vUri)) {
        return vSelector.enrichRequest(pRequest);
      }
    }
    return pRequest;
  }

  @Override
  public <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) throws IOException, InterruptedException {
    try {
      return getDefaultHttpClient().send(enrichRequest(pRequest).build(), pResponseBodyHandler);
    }catch (IOException ex) {
      if(ex.getMessage() != null && ex.getMessage().contains("GOAWAY")) { // une seule nouvelle tentative sur GOAWAY
        return getDefaultHttpClient().send(enrichRequest(pRequest).build(), pResponseBodyHandler);
      }
      throw ex;
    }
  }

  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) {
    return getDefaultHttpClient().sendAsync(pRequest.build(), pResponseBodyHandler);
  }

  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler, HttpResponse.PushPromiseHandler<T> pPushPromiseHandler) {
    return getDefaultHttpClient().sendAsync(pRequest.build(), pResponseBodyHandler, pPushPromiseHandler);
  }

  @Override
  public WebSocket.Builder newWebSocketBuilder() {
    return getDefaultHttpClient().newWebSocketBuilder();
  }

  @Override
  public HttpClient getHttpClient() {
    return getDefaultHttpClient();
  }

  /**
   * Runs each provider's start hook in the order the providers were added.
   */
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    for (HttpAccess vAccess : fProviders) {
      vAccess.startSvc(this, pNextSteps);
    }
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  /**
   * The loader calls this at the end of each httpClient element, so provider order follows the
   * configuration.
   */
  public void addHttpClientProv(HttpAccess pProv) {
    fProviders.add(pProv);
  }

}
