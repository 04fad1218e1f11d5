package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.fs.mini.FsMiniSrcContent;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformMgr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Transformations of nodes (see {@link eu.velvevo.src.transform.ITransform}), made by the transform
 * manager that applies to the node.
 */
public class SrcFeatureTransform {

  /**
   * The transform manager that applies to a node (the one of its universe); nodes without it use
   * {@link TransformMgr#SINGLETON}.
   */
  public static final ISrcAspectDef<ITransformMgr> TRANSFORMMGR_ASPECT = new SrcAspectDef<>("transformMgr", false);

  /**
   * The transform manager that applies to pNode.
   */
  public static ITransformMgr getTransformMgr(ISrcNode pNode) {
    ITransformMgr vMgr = pNode.getAspect(TRANSFORMMGR_ASPECT);
    // Nodes without the aspect share the global manager.
    return vMgr != null ? vMgr : TransformMgr.SINGLETON;
  }

  /**
   * Applies the chain of transformations pParams to pSrc.
   *
   * @param pSrcIsTransient true when pSrc is transient (a content read once, with no lasting
   *          identity: a remote content, a blob...): its stream is then read once, into a temporary
   *          file when a transformation needs a file; false: a transformation that accepts nodes is
   *          given pSrc itself, and the file of pSrc when it needs a file and pSrc lies on the disk.
   * @return a node over the result, read once: its content type is the mime type of the last
   *         transformation; its file is deleted when its stream is closed (a folder result is a node
   *         over the folder, left in place).
   * @throws Exception when a transformation of the chain is unknown or fails.
   */
  public static ISrcNode transformAsNode(ISrcNode pSrc, TfmParams pParams, boolean pSrcIsTransient) throws Exception {
    ITransformMgr vMgr = getTransformMgr(pSrc);
    List<File> vTmpFiles = new ArrayList<>();
    File vLastDst = null;
    ITransform vTfm = null;
    TfmParams vLastParams = null;
    try {
      for (TfmParams vParams = pParams; vParams != null; vParams = vParams.getNextTransform()) {
        vTfm = vMgr.getTransform(vParams);
        // An unknown step fails the whole chain, and the catch deletes the last result file.
        if (vTfm == null) throw LogMgr.newException("Unknown transformation : %s", vParams);
        Object vSrc;
        if (vLastDst == null) vSrc = xGetSrc(pSrc, pSrcIsTransient, vTfm, vParams, vTmpFiles);
        else {
          // The previous result is now only an intermediate file, deleted in the finally block.
          // Only the last result outlives the call.
          vTmpFiles.add(vLastDst);
          vSrc = xGetSrc(vLastDst, vTfm, vParams);
        }
        File vDst = File.createTempFile("tfm", vTfm.getFileExtension(vParams));
        // Set before the step runs, so the catch deletes this file if the step fails.
        vLastDst = vDst;
        Object vRes;
        // A File result is preferred. Otherwise a buffered stream on the file is used and closed
        // after the step.
        if (vTfm.isResAllowed(File.class, vParams)) vRes = vDst;
        else if (vTfm.isResAllowed(OutputStream.class, vParams)) vRes = new BufferedOutputStream(new FileOutputStream(vDst));
        else throw LogMgr.newException("No result of this transformation can be written to a file : %s", vParams);
        try {
          vTfm.transform(vSrc, vRes, vParams);
        } finally {
          // Streams opened for the step are closed even if it fails. A node or File source is left
          // as it is.
          if (vSrc instanceof InputStream) ((InputStream) vSrc).close();
          if (vRes instanceof OutputStream) ((OutputStream) vRes).close();
        }
        vLastParams = vParams;
      }
      // An empty chain (pParams null) returns pSrc itself, untransformed.
      if (vLastDst == null) return pSrc;
      // A folder result is returned in place and is not deleted.
      if (vLastDst.isDirectory()) return FsBasicFactory.newNodeFromCanonicalFile(vLastDst.getCanonicalFile());
      // The returned node owns the last file and deletes it when its stream is closed. vTfm and
      // vLastParams belong to the last step.
      return new SrcNodeOneShot(new FileInputStreamAutoDelete(vLastDst), vLastDst.length(), System.currentTimeMillis(), vTfm.getMimeType(vLastParams));
    } catch (Exception e) {
      // Deletes the last result file here, because intermediate files go through vTmpFiles.
      if (vLastDst != null) FsMiniSrcContent.deleteFiles(vLastDst);
      throw e;
    } finally {
      for (File vFile : vTmpFiles) {
        // A failed delete is logged, not thrown, so it neither hides the chain's exception nor
        // stops the other deletes.
        try {
          FsMiniSrcContent.deleteFiles(vFile);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  /**
   * The source of the first transformation: the node, its file, its stream or a temporary copy of its
   * content (added to pTmpFiles).
   */
  protected static Object xGetSrc(ISrcNode pSrc, boolean pSrcIsTransient, ITransform pTfm, TfmParams pParams, List<File> pTmpFiles) throws Exception {
    // A lasting source can be given as itself or as its file on disk, with no copy.
    if (!pSrcIsTransient) {
      if (pTfm.isSrcAllowed(pSrc.getClass(), pParams)) return pSrc;
      if (pTfm.isSrcAllowed(File.class, pParams)) {
        String vPath = SrcFeatureAlternateUrl.getFilePath(pSrc);
        // Without a file path, falls back to a stream or a temporary copy.
        if (vPath != null) return new File(vPath);
      }
    }
    // This stream is closed in transformAsNode once the step ends.
    if (pTfm.isSrcAllowed(InputStream.class, pParams)) return pSrc.newInputStream(true);
    if (pTfm.isSrcAllowed(File.class, pParams)) {
      File vTmp = File.createTempFile("tfmSrc", "");
      // Registered before the copy, so the file is deleted even if copying fails.
      pTmpFiles.add(vTmp);
      try (InputStream vIn = pSrc.newInputStream(false); OutputStream vOut = new FileOutputStream(vTmp)) {
        StreamUtils.write(vIn, vOut);
      }
      return vTmp;
    }
    throw LogMgr.newException("No source of this transformation can be given : %s", pParams);
  }

  /**
   * The source of a following transformation: the result file of the previous one, or its stream.
   */
  protected static Object xGetSrc(File pPrevResult, ITransform pTfm, TfmParams pParams) throws Exception {
    if (pTfm.isSrcAllowed(File.class, pParams)) return pPrevResult;
    if (pTfm.isSrcAllowed(InputStream.class, pParams)) return new FileInputStream(pPrevResult);
    // The previous result is given as a node of the basic file system.
    if (pTfm.isSrcAllowed(ISrcNode.class, pParams)) return FsBasicFactory.newNodeFromCanonicalFile(pPrevResult.getCanonicalFile());
    throw LogMgr.newException("No source of this transformation can be given : %s", pParams);
  }

  /**
   * Stream of a temporary file, deleted when the stream is closed.
   */
  protected static class FileInputStreamAutoDelete extends FilterInputStream {

    protected final File fFile;

    protected FileInputStreamAutoDelete(File pFile) throws FileNotFoundException {
      super(new FileInputStream(pFile));
      fFile = pFile;
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        // The file is deleted even when closing the stream throws. The result of delete is not
        // checked.
        fFile.delete();
      }
    }
  }
}
