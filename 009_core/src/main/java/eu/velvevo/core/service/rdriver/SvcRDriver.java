package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcRDriver extends SvcBase {

  /**
   * Searched in insertion order by addGlobalSource; the first provider that claims an id wins.
   */
  protected List<IRSourceProvider> fSourcesProv = new ArrayList<IRSourceProvider>();

  /**
   * The only process. getProcess returns it for any arguments, and addLocalProcess replaces it.
   * startSvc, stopSvc and registration calls dereference it, so it must be set before them.
   */
  protected LocalRProcess fSingleProcess;

  public static class LocalRProcess implements IRProcess {
    protected boolean fLaunchOnStartup;
    protected String fRscriptPath;
    protected String fRfilePath;
    /**
     * fPort is the configured port, where 0 means a free port is picked at each start. fUsedPort
     * is the port actually passed to R and used in every request URL.
     */
    protected int fPort;
    protected int fUsedPort;
    protected String fWorkingDir;
    protected List<String> fRArgs;
    protected String fRedirectPrefix;

    protected Map<String, String> fAlgos = new HashMap<String, String>(); // algoId -> path
    protected Map<String, String> fSources = new HashMap<String, String>(); // sourceId -> params

    protected Process fProcess;
    /**
     * Volatile so that execAlgo and the view methods, which run without the lock, can read it. It
     * is set only after the whole startup replay has succeeded.
     */
    protected volatile boolean fStarted;

    /**
     * If either value is non-null, every request carries a Basic Authorization header and
     * startProcess sends /setAuthorization.
     */
    protected String fUser;
    protected String fPw;


    /**
     * Does nothing while already started. With port 0, a throwaway ServerSocket bound to port 0
     * yields a free port, and that socket is closed before R binds it. The command is Rscript
     * --vanilla rfile port workingDir followed by any extra args. On any failure the child is
     * destroyed and fStarted stays false, so the next call retries the whole launch.
     */
    public synchronized void startProcess() {
      if (fStarted) return;
      try {
        fUsedPort = fPort;
        if (fUsedPort == 0) {
          ServerSocket vSrv = new ServerSocket(0);
          fUsedPort = vSrv.getLocalPort();
          vSrv.close();
        }
        List<String> vCmds = new ArrayList<String>();
        vCmds.add(fRscriptPath);
        vCmds.add("--vanilla");
        vCmds.add(fRfilePath);
        vCmds.add(Integer.toString(fUsedPort));
        vCmds.add(fWorkingDir);
        if (fRArgs != null) vCmds.addAll(fRArgs);

        fProcess = new ProcessBuilder(vCmds).inheritIO().start();
        waitAvailable();
        // Sent before the replay loops, whose requests carry the same credentials in their header.
        xAddAuthToken();
        for (Map.Entry<String, String> vSource : fSources.entrySet()) {
          xAddSource(vSource.getKey(), vSource.getValue());
        }
        for (Map.Entry<String, String> vAlgo : fAlgos.entrySet()) {
          xRegisterAlgoByPath(vAlgo.getKey(), vAlgo.getValue());
        }
        fStarted = true;
      } catch (Exception e) {
        if (fProcess != null) {
          fProcess.destroy();
          fProcess = null;
        }
        throw TunneledException.wrap(e);
      }
    }

    protected void xAddAuthToken() throws Exception {
      // Skipped when neither value is set. Otherwise both are posted as JSON, and any status other
      // than 200 aborts startProcess.
      if ((fUser == null) && (fPw == null)) return;
      Map<String, Object> vParams = new HashMap<>(2);
      vParams.put("user", fUser);
      vParams.put("pw", fPw);
      int vSt = doRequestJson("/setAuthorization", vParams).getResponseCode();
      if (vSt != 200) throw new ScException("set Authorization failed." + vSt);
    }

    /** Polls the local R server until it accepts connections, up to 500 tries. */
    protected void waitAvailable() {
      int vTry = 0;
      try {
        URL vUrl = new URL("http", "127.0.0.1", fUsedPort, "/");
        // With 50 ms between tries, this waits about 25 seconds. After the 500th failure the
        // method returns without error, so startProcess goes on to its first request.
        while (vTry < 500) {
          try {
            vUrl.openConnection().connect();
            return;
          } catch (Exception e) {
            vTry++;
            Thread.sleep(50);
          }
        }
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Clears the fields before destroying the process, so readers of fStarted see it as stopped.
     * Sources and algorithms stay in the maps for the next start.
     */
    public synchronized void stopProcess() {
      if (!fStarted) return;
      Process vPr = fProcess;
      fStarted = false;
      fProcess = null;
      vPr.destroy();
    }


    @Override
    public synchronized void addSource(String pId, String pParams) {
      if (fStarted) {
        try {
          xAddSource(pId, pParams);
        } catch (IOException e) {
          restartProcess();
          try {
            xAddSource(pId, pParams);
          } catch (IOException ee) {
            throw TunneledException.wrap(ee);
          }
        }
      }
      fSources.put(pId, pParams);
    }

    protected void xAddSource(String pId, String pParams) throws IOException {
      int vSt = doRequestStr("/addSource/" + pId, pParams).getResponseCode();
      if (vSt != 200) throw new ScException("Add source '" + pId + "' failed: " + vSt);
    }

    @Override
    public synchronized void removeSource(String pId) {
      // Removed from the map first, so a restart caused by the failed call does not send it again
      // before the retried removal.
      fSources.remove(pId);
      if (fStarted) {
        try {
          xRemoveSource(pId);
        } catch (IOException e) {
          restartProcess();
          try {
            xRemoveSource(pId);
          } catch (IOException ee) {
            throw TunneledException.wrap(ee);
          }
        }
      }
    }

    protected void xRemoveSource(String pId) throws IOException {
      int vSt = doRequestStr("/removeSource/" + pId, null).getResponseCode();
      if (vSt != 200) throw new ScException("Remove source '" + pId + "' failed: " + vSt);
    }

    @Override
    public synchronized void refreshSource(String pId, String pParams) {
      if (fStarted) {
        try {
          xRefreshSource(pId, pParams);
        } catch (IOException e) {
          restartProcess();
          try {
            xRefreshSource(pId, pParams);
          } catch (IOException ee) {
            throw TunneledException.wrap(ee);
          }
        }
      }
      fSources.put(pId, pParams);
    }

    protected void xRefreshSource(String pId, String pParams) throws IOException {
      int vSt = doRequestStr("/refreshSource/" + pId, pParams).getResponseCode();
      if (vSt != 200) throw new ScException("Refresh source '" + pId + "' failed: " + vSt);
    }

    @Override
    public synchronized void registerAlgoByPath(String pAlgoId, String pFilePath) {
      if (fStarted) {
        try {
          xRegisterAlgoByPath(pAlgoId, pFilePath);
        } catch (IOException e) {
          restartProcess();
          try {
            xRegisterAlgoByPath(pAlgoId, pFilePath);
          } catch (IOException ee) {
            throw TunneledException.wrap(ee);
          }
        }
      }
      fAlgos.put(pAlgoId, pFilePath);
    }

    protected void xRegisterAlgoByPath(String pAlgoId, String pFilePath) throws IOException {
      Map<String, Object> vDatas = new HashMap<String, Object>();
      vDatas.put("path", pFilePath);
      int vSt = doRequestJson("/registerAlgo/" + pAlgoId, vDatas).getResponseCode();
      if (vSt != 200) throw new ScException("Register algo '" + pAlgoId + "' failed: " + vSt);
    }

    @Override
    public IBlob execAlgo(String pAlgoId, Map<String, Object> pParams) {
      if (!fStarted) startProcess();
      try {
        return xExecAlgo(pAlgoId, pParams);
      } catch (IOException e) {
        restartProcess();
        try {
          return xExecAlgo(pAlgoId, pParams);
        } catch (IOException ee) {
          throw TunneledException.wrap(ee);
        }
      }
    }

    /**
     * The response body is not read here; BlobOneShot streams it from the open connection.
     */
    public IBlob xExecAlgo(String pAlgoId, Map<String, Object> pParams) throws IOException {
      HttpURLConnection vCon = doRequestJson("/execAlgo/" + pAlgoId, pParams);
      int vSt = vCon.getResponseCode();
      if (vCon.getResponseCode() != 200) throw new ScException("Execute algo '" + pAlgoId + "' failed: " + vSt);
      return new BlobOneShot(vCon);
    }

    @Override
    public String getRedirectPrefix() {
      return fRedirectPrefix;
    }

    public boolean isLaunchOnStartup() {
      return fLaunchOnStartup;
    }

    public void setLaunchOnStartup(boolean pLaunchOnStartup) {
      fLaunchOnStartup = pLaunchOnStartup;
    }

    public String getRscriptPath() {
      return fRscriptPath;
    }

    public void setRscriptPath(String pRscriptPath) {
      fRscriptPath = pRscriptPath;
    }

    public String getRfilePath() {
      return fRfilePath;
    }

    public void setRfilePath(String pRfilePath) {
      fRfilePath = pRfilePath;
    }

    public int getPort() {
      return fPort;
    }

    public void setPort(int pPort) {
      fPort = pPort;
    }

    public void setRedirectPrefix(String pRedirectPrefix) {
      fRedirectPrefix = pRedirectPrefix;
    }

    public int getUsedPort() {
      return fUsedPort;
    }

    /**
     * Builds a request to the local server. The header is Basic plus base64 of user:pw, with a
     * missing part left empty; for example, a user "a" with no password encodes "a:". With a body
     * the request becomes a POST of UTF-8 bytes; without one, HttpURLConnection keeps its default
     * GET.
     */
    protected HttpURLConnection doRequestStr(String pVerb, String pBody) {
      try {
        URL vUrl = new URL("http", "127.0.0.1", fUsedPort, pVerb);
        HttpURLConnection vCon = (HttpURLConnection) vUrl.openConnection();
        if ((fUser != null) || (fPw != null)) {
          StringBuilder vToken = PoolBuffers.popStringBuilder();
          if (fUser != null) vToken.append(fUser);
          vToken.append(":");
          if (fPw != null) vToken.append(fPw);
          StringBuilder vBasicToken = PoolBuffers.popStringBuilder().append("Basic ").append(
              Base64.encode(PoolBuffers.getStringAndFreeStringBuilder(vToken).getBytes()));
          vCon.setRequestProperty("Authorization", PoolBuffers.getStringAndFreeStringBuilder(vBasicToken));
        }
        if (pBody != null) {
          vCon.setRequestMethod("POST");
          vCon.setDoOutput(true);
          vCon.getOutputStream().write(pBody.getBytes(StandardCharsets.UTF_8));
          vCon.getOutputStream().close();
        }
        return vCon;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * Same as doRequestStr, but the map is serialized as JSON through a UTF-8 writer. The
     * try-with-resources closes that writer, which ends the body.
     */
    protected HttpURLConnection doRequestJson(String pVerb, Map<String, Object> pBody) {
      try {
        URL vUrl = new URL("http", "127.0.0.1", fUsedPort, pVerb);
        HttpURLConnection vCon = (HttpURLConnection) vUrl.openConnection();
        if ((fUser != null) || (fPw != null)) {
          StringBuilder vToken = PoolBuffers.popStringBuilder();
          if (fUser != null) vToken.append(fUser);
          vToken.append(":");
          if (fPw != null) vToken.append(fPw);
          StringBuilder vBasicToken = PoolBuffers.popStringBuilder().append("Basic ").append(
              Base64.encode(PoolBuffers.getStringAndFreeStringBuilder(vToken).getBytes()));
          vCon.setRequestProperty("Authorization", PoolBuffers.getStringAndFreeStringBuilder(vBasicToken));
        }
        if (pBody != null) {
          vCon.setRequestMethod("POST");
          vCon.setDoOutput(true);
          try (Writer vW = new Utf8BufferedWriter(vCon.getOutputStream())) {
            new JsonSerializer(vW).val(pBody);
          }
        }
        return vCon;
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }

    /**
     * A failed stop is only logged so that the start still runs. startProcess then replays every
     * stored source and algorithm.
     */
    protected void restartProcess() {
      if (fStarted) {
        try {
          stopProcess();
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
      startProcess();
    }

    public void setRworkingDir(String pWorkingDir) {
      fWorkingDir = pWorkingDir;
    }

    @Override
    public IBlob viewSources() {
      if (!fStarted) startProcess();
      try {
        return xExecSimpleReq("viewSources");
      } catch (IOException e) {
        restartProcess();
        try {
          return xExecSimpleReq("viewSources");
        } catch (IOException ee) {
          throw TunneledException.wrap(ee);
        }
      }
    }

    @Override
    public IBlob viewAlgos() {
      if (!fStarted) startProcess();
      try {
        return xExecSimpleReq("viewAlgos");
      } catch (IOException e) {
        restartProcess();
        try {
          return xExecSimpleReq("viewAlgos");
        } catch (IOException ee) {
          throw TunneledException.wrap(ee);
        }
      }
    }

    protected IBlob xExecSimpleReq(String pVerb) throws IOException {
      HttpURLConnection vCon = doRequestStr("/" + pVerb, null);
      int vSt = vCon.getResponseCode();
      if (vCon.getResponseCode() != 200) throw new ScException("Request '" + pVerb + "' failed: " + vSt);
      return new BlobOneShot(vCon);
    }

    public void setAuthToken(String pUser, String pPw) {
      fUser = pUser;
      fPw = pPw;
    }

  }

  /**
   * Wraps an open response, and each read calls getInputStream on the same connection, so the body
   * can be consumed once. The close flag is ignored. Length and type come from the response
   * headers, and the length is -1 when the server sent none.
   */
  public static class BlobOneShot implements IBlob {
    protected HttpURLConnection fCon;

    public BlobOneShot(HttpURLConnection pCon) {
      fCon = pCon;
    }

    public InputStream getInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception {
      return fCon.getInputStream();
    }

    @Override
    public void writeIn(OutputStream pOutputStream) throws Exception {
      StreamUtils.write(fCon.getInputStream(), pOutputStream);
    }

    public IBlob transformAsBlob() throws Exception {
      return this;
    }

    @Override
    public long getLength() {
      return fCon.getContentLengthLong();
    }

    @Override
    public String getContentType() {
      return fCon.getContentType();
    }

    public void closeStream() {
    }

  }

  /**
   * Ignores both arguments and returns the single process, which is null until addLocalProcess has
   * run.
   */
  public IRProcess getProcess(String pAlgoId, Collection<String> pSourceIds) {
    return fSingleProcess;
  }

  public ISvcDialog newDialog() {
    return new SvcRDriverDialog(this);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);
    // Starts now only if configured; otherwise the first execAlgo or view call starts the process.
    if (fSingleProcess.isLaunchOnStartup()) fSingleProcess.startProcess();
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.stopSvc(pNextSteps);
    fSingleProcess.stopProcess();
  }

  public void addLocalProcess(LocalRProcess pProcess) {
    fSingleProcess = pProcess;
  }

  public void registerAlgoByPath(String pId, String pPath) {
    fSingleProcess.registerAlgoByPath(pId, pPath);
  }

  public void addSourceProvider(IRSourceProvider pSrcProv) {
    fSourcesProv.add(pSrcProv);
  }

  /**
   * Asks the providers in registration order, and the first one that handles the id declares it on
   * the single process. Throws if none claims it, for example for an id that no provider stored.
   */
  public void addGlobalSource(String pId) {
    for (IRSourceProvider vSrcProv : fSourcesProv) {
      if (vSrcProv.isHandlingSource(pId)) {
        vSrcProv.declareSource(pId, fSingleProcess);
        return;
      }
    }
    throw new ScException("No source provider found for source: " + pId);
  }
}
