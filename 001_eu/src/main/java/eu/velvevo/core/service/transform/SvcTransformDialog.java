/*
 * Runs a configured transformation on a source and returns its result, adapting both ends to the
 * forms the chosen transformer accepts. Callers set the transformation parameters, a source (file
 * path, input stream or zipped folder) and a result target (file path, or the default stream). The
 * Transform action then picks the transformer, converts source and result into File or stream
 * objects, runs it and stores an HTTP response in fDialogResult. Temporary files and folders under
 * the service's temp directory bridge mismatched forms and are removed afterwards, and failures
 * become error responses rather than exceptions.
 */
package eu.velvevo.core.service.transform;

import com.velvevo.src.fs.mini.FsMiniSrcContent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SvcTransformDialog extends SvcDialogBase {
  static public final @SafeCdAction String CDACTION_Transform = "Transform";

  //// Paramètres

  public enum SrcFormat {filePath, stream, zipFolder}

  protected TfmParams fParamTransformParams;

  protected SrcFormat fParamSrcFormat;
  protected String fParamSrcName;
  /**
   * Holds a File for filePath, or the caller's InputStream for stream and zipFolder; its real type
   * follows fParamSrcFormat.
   */
  protected Object fParamSrc;

  public enum ResFormat {filePath, stream}

  /**
   * Stream is the default, so the result comes back in the response unless setParamResAsPath is
   * called.
   */
  protected ResFormat fParamResFormat = ResFormat.stream;
  protected String fParamResPath;

  //// Résutat

  protected Object fDialogResult;

  public SvcTransformDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Transform;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame takes precedence over the shared SvcTransformReader
    // instance.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcTransformReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return fDialogResult;
  }

  //// setParam

  public void setParamTransformParams(TfmParams pTransformParams) {
    fParamTransformParams = pTransformParams;
  }

  public void setParamSrcAsPath(String pPath) {
    fParamSrcFormat = SrcFormat.filePath;
    fParamSrc = new File(pPath);
  }

  public void setParamSrcAsStream(String pSrcName, InputStream pIn) {
    fParamSrcFormat = SrcFormat.stream;
    fParamSrcName = pSrcName;
    fParamSrc = pIn;
  }

  public void setParamSrcAsZipFolde(String pSrcName, InputStream pIn) {
    fParamSrcFormat = SrcFormat.zipFolder;
    fParamSrcName = pSrcName;
    fParamSrc = pIn;
  }

  public void setParamResAsPath(String pPath) {
    fParamResFormat = ResFormat.filePath;
    fParamResPath = pPath;
  }

  public void setParamResAsStream() {
    fParamResFormat = ResFormat.stream;
  }

  //// Actions

  /**
   * Hook pour effectuer l'action du dialogue.
   * @return Ce dialogue si l'action a été traitée, sinon le résultat de la classe mère.
   */
  @Override
  protected IDialog xExecuteDialog() throws Exception {

    String vCdAction = getCdAction();

    if(CDACTION_Transform.equals(vCdAction)){
      // This check sits outside the try, so a refused permission propagates instead of becoming an
      // error response.
      if(ScSecurity.isEnhancedSecurity()){
        getUniverse().checkPermission(SvcTransform_Perms.Transform);
      }

      File vTmpSrc = null;
      File vTmpRes = null;

      // vSrc starts as the caller's source and is replaced only when a conversion is needed.
      // Whatever it ends as is closed in finally if it is Closeable, and that includes a
      // caller-supplied stream.
      Object vSrc = fParamSrc;
      Object vRes = null;
      try {
        ITransform vTransformer = ((SvcTransform)fService).getTransformerMgr().getTransform(fParamTransformParams);

        // A null source format makes this switch throw NullPointerException, which the generic
        // catch turns into a 202 error.
        switch(fParamSrcFormat) {
          case filePath:
            // File is preferred; only when the transformer refuses a File is the path opened as a
            // buffered stream.
            if(!vTransformer.isSrcAllowed(File.class, fParamTransformParams)) {
              if(vTransformer.isSrcAllowed(InputStream.class, fParamTransformParams)) {
                vSrc = new BufferedInputStream(new FileInputStream((File)fParamSrc));
              } else {
                throw new ScException("filePath source entry not allowed for this transformation.");
              }
            }
            break;
          case stream:
            // A refused stream is spooled to a temp file with prefix src and the source name as
            // suffix, e.g. name doc.xml gives a file such as src<random>doc.xml.
            if(!vTransformer.isSrcAllowed(InputStream.class, fParamTransformParams)) {
              if(vTransformer.isSrcAllowed(File.class, fParamTransformParams)) {
                try {
                  // If creating the temp file fails, the temp directory is created and the call is
                  // retried once; a second failure reaches the catch below.
                  vTmpSrc = File.createTempFile("src",fParamSrcName,((SvcTransform)fService).getTempDir());
                } catch(Exception e) {
                  ((SvcTransform)fService).getTempDir().mkdirs();
                  vTmpSrc = File.createTempFile("src",fParamSrcName,((SvcTransform)fService).getTempDir());
                }
                OutputStream vOut = new FileOutputStream(vTmpSrc);
                try {
                  StreamUtils.write((InputStream)fParamSrc, vOut);
                } finally {
                  vOut.close();
                }
                vSrc = vTmpSrc;
              } else {
                throw new ScException("stream source entry not allowed for this transformation.");
              }
            }
            break;
          case zipFolder:
            // A zipped folder can only be passed on as a File, so the archive is always unpacked
            // to disk first.
            if(vTransformer.isSrcAllowed(File.class, fParamTransformParams)) {
              // The folder name is the value of getParam() followed by a random number.
              vTmpSrc = createRandomFolder(((SvcTransform)fService).getTempDir(), getParam(), "");
              File vRoot;
              // With a source name, the content is unpacked into a subfolder of that name, which
              // becomes the source. The whole random folder is still deleted afterwards through
              // vTmpSrc.
              if(fParamSrcName != null) {
                vRoot = new File(vTmpSrc, fParamSrcName);
                vRoot.mkdir();
              } else {
                vRoot = vTmpSrc;
              }
              unzipStream((InputStream)fParamSrc, vRoot);
              vSrc = vRoot;
            } else {
              throw new ScException("zipFolder source entry not allowed for this transformation.");
            }
            break;
          default:
            throw new ScException();
        }

        switch(fParamResFormat) {
          case filePath:
            // For a result path, File is preferred over an OutputStream opened on the same path,
            // and the transformer writes directly there.
            if(vTransformer.isResAllowed(File.class, fParamTransformParams)) {
              vRes = new File(fParamResPath);
            } else if(vTransformer.isResAllowed(OutputStream.class, fParamTransformParams)) {
              vRes = new BufferedOutputStream(new FileOutputStream(new File(fParamResPath)));
            } else {
              throw new ScException("filePath result not allowed for this transformation.");
            }
            break;
          case stream:
            try {
              // A stream result is always produced first in a temp file named after the transform
              // code with the transformer's extension. It uses the same create-directory-and-retry
              // step as the source.
              vTmpRes = File.createTempFile(vTransformer.getTransformCode(), vTransformer.getFileExtension(fParamTransformParams), ((SvcTransform)fService).getTempDir());
            } catch(Exception e) {
              ((SvcTransform)fService).getTempDir().mkdirs();
              vTmpRes = File.createTempFile(vTransformer.getTransformCode(), vTransformer.getFileExtension(fParamTransformParams), ((SvcTransform)fService).getTempDir());
            }

            if(vTransformer.isResAllowed(File.class, fParamTransformParams)) {
              vRes = vTmpRes;
            } else if(vTransformer.isResAllowed(OutputStream.class, fParamTransformParams)) {
              vRes = new BufferedOutputStream(new FileOutputStream(vTmpRes));
            } else {
              throw new ScException("stream result not allowed for this transformation.");
            }
            break;
          default:
            throw new ScException();
        }

        //// La transformation
        vTransformer.transform(vSrc, vRes, fParamTransformParams);

        switch(fParamResFormat) {
          case filePath:
            // A result written to a caller path yields an empty 204 response.
            fDialogResult = new HttpRespSimpleStatus(204);
            break;
          case stream:
            final File vFile = vTmpRes;
            // Flushing pushes buffered bytes to disk before length() is read, so the declared
            // length matches the file.
            if(vRes instanceof OutputStream) ((OutputStream)vRes).flush();
            HttpRespGet vResGet = new HttpRespGet();
            vResGet.setContentType("binary");
            vResGet.setLength(vTmpRes.length());
            // The response stream deletes the temp file when it is closed.
            vResGet.setInputStream(new FileInputStream(vFile) {
              @Override
              public void close() throws IOException {
                super.close();
                vFile.delete();
              }
            });
            fDialogResult = vResGet;
            break;
          default:
            break;
        }

      } catch(TransformContentException e) {
        // Content errors map to status 201, and every other failure, including the
        // disallowed-format ScExceptions, maps to 202; both send the XML log.
        fDialogResult = new HttpRespError(201,LogMgr.getMessage(e)).setSendXmlLog(true);
      } catch(Exception e) {
        fDialogResult = new HttpRespError(202,LogMgr.getMessage(e)).setSendXmlLog(true);
      } finally {
        // Each cleanup step catches and logs its own exception so the later steps still run.
        if(vSrc instanceof Closeable) {
          try {
            ((Closeable)vSrc).close();
          } catch(Exception e) {
            LogMgr.publishException(e);
          }
        }
        if(vRes instanceof Closeable) {
          try {
            ((Closeable)vRes).close();
          } catch(Exception e) {
            LogMgr.publishException(e);
          }
        }
        // vTmpSrc is either the spooled source file or the whole random unzip folder.
        if(vTmpSrc != null) {
          try {
            FsMiniSrcContent.deleteFiles(vTmpSrc);
          } catch(Exception e) {
            LogMgr.publishException(e);
          }
        }
        if(vTmpRes != null) {
          try {
            vTmpRes.delete();
          } catch(Exception e) {
            LogMgr.publishException(e);
          }
        }
      }

      return this;
    }

    return super.xExecuteDialog();
  }

  /**
   * Dézippe sur le pTargetFolder
   */
  protected static void unzipStream(InputStream pJarIn, File pTargetFolder) throws Exception {
    ZipInputStream vZipIn;
    vZipIn = new ZipInputStream(pJarIn);

    // The pooled buffer is given back in the finally, even on failure.
    byte[] vBuf = PoolBuffers.popBytes64k();

    try {
      // Les entrées doivent rester sous le dossier cible
      String vTargetPrefix = pTargetFolder.getCanonicalPath() + File.separator;
      ZipEntry vEntry = vZipIn.getNextEntry();
      while(vEntry != null) {
        if(vEntry.isDirectory()) {
          File vFolder = new File(pTargetFolder, vEntry.getName());
          if(!vFolder.getCanonicalPath().startsWith(vTargetPrefix)) throw new ScException("Zip entry outside of target folder: " + vEntry.getName());
          vFolder.mkdir();
        } else {
          File vFile = new File(pTargetFolder, vEntry.getName());
          if(!vFile.getCanonicalPath().startsWith(vTargetPrefix)) throw new ScException("Zip entry outside of target folder: " + vEntry.getName());
          vFile.createNewFile();
          OutputStream vOutput = new FileOutputStream(vFile);
          try {
            int vRead = 0;
            // Reads accumulate in the buffer and are written only once more than 60000 bytes are
            // held, which batches small reads. For example, reads of 30000 and then 31000 bytes
            // give vRead 61000, which is written, and vRead is reset to 0.
            int vNewRead = vZipIn.read(vBuf);
            while(vNewRead >= 0) {
              vRead += vNewRead;
              if(vRead > 60000) {
                vOutput.write(vBuf, 0, vRead);
                vRead = 0;
              }
              vNewRead = vZipIn.read(vBuf, vRead, vBuf.length - vRead);
            }
            // Bytes still below the threshold when the entry ends are written here.
            if(vRead > 0) {
              vOutput.write(vBuf, 0, vRead);
            }
          } finally {
            vOutput.close();
          }
        }
        vEntry = vZipIn.getNextEntry();
      }
    } catch(Exception e) {
      // On any failure the target folder and everything unpacked so far are removed before
      // rethrowing.
      FsMiniSrcContent.deleteFiles(pTargetFolder);
      throw e;
    } finally {
      if(vZipIn != null) vZipIn.close();
      PoolBuffers.freeBytes(vBuf);
    }
  }

  /**
   * Créé un répertoire dans un autre avec un nom aléatoir.
   */
  protected static File createRandomFolder(File pParent, String pPrefix, String pSuffix) {
    // Tries up to 100 random numbers from 0 to 1000000 between prefix and suffix. A name is used
    // only if it does not exist and mkdir succeeds, so a folder created concurrently just causes
    // another try.
    int vCount = 0;
    if(pPrefix == null) pPrefix = "";
    if(pSuffix == null) pSuffix = "";
    while(vCount++ < 100) {
      String vID = Long.toString(Math.round(Math.random() * 1000000D));
      File vChild = new File(pParent, pPrefix + vID + pSuffix);
      if(!vChild.exists()) {
        if(vChild.mkdir()) {
          return vChild;
        }
      }
    }
    throw new ScException("Create folder seems not allowed in " + pParent);
  }

}
