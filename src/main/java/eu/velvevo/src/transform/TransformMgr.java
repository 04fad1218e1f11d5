package eu.velvevo.src.transform;

import eu.velvevo.commons.log.LogMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transformations declared by code and class name, each one made once, at its first use. A
 * transformation this manager does not know is asked to its parent manager.
 */
public class TransformMgr implements ITransformMgr {

  /**
   * The manager of the transformations the program holds: imgScale (TfmImgScale: scales an image
   * with ImageMagick), ffmpeg (TfmFFmpeg: converts a media, or gives its properties or
   * dimensions), ffmpeg2imgs (TfmFFmpeg2imgs: images cut from a video), freeFFmpeg (TfmFreeFFmpeg:
   * ffmpeg with free options) and codeParser (TfmCodeParser: colours a source code).
   */
  public static final TransformMgr SINGLETON = new TransformMgr(null);
  static {
    SINGLETON.declareTransform("imgScale", "eu.velvevo.transform.img.TfmImgScale");
    SINGLETON.declareTransform("ffmpeg", "eu.velvevo.transform.ffmpeg.TfmFFmpeg");
    SINGLETON.declareTransform("ffmpeg2imgs", "eu.velvevo.transform.ffmpeg.TfmFFmpeg2imgs");
    SINGLETON.declareTransform("freeFFmpeg", "eu.velvevo.transform.ffmpeg.TfmFreeFFmpeg");
    SINGLETON.declareTransform("codeParser", "eu.velvevo.transform.codeparser.TfmCodeParser");
  }

  protected final ITransformMgr fParent;

  /** Class names of the transformations not made yet, by code. */
  protected final Map<String, String> fClassNames = new ConcurrentHashMap<>();

  protected final Map<String, ITransform> fTransforms = new ConcurrentHashMap<>();

  /**
   * @param pParent the manager asked for the transformations this one does not know, or null.
   */
  public TransformMgr(ITransformMgr pParent) {
    fParent = pParent;
  }

  /**
   * Declares the transformation pCode, an ITransform of the class pClassName (made at its first use).
   */
  public void declareTransform(String pCode, String pClassName) {
    // Dropping the made instance first makes the next getTransform build one of the new class, so
    // a redeclared code never keeps serving the old instance.
    fTransforms.remove(pCode);
    fClassNames.put(pCode, pClassName);
  }

  @Override
  public ITransform getTransform(TfmParams pParams) {
    String vCode = pParams.getTransformType();
    // A null type asks neither this manager nor the parent.
    if (vCode == null) return null;
    ITransform vTransform = fTransforms.get(vCode);
    if (vTransform != null) return vTransform;
    String vClassName = fClassNames.get(vCode);
    // Only codes unknown here go to the parent; a code declared here hides the parent's one, even
    // before it is made.
    if (vClassName == null) return fParent != null ? fParent.getTransform(pParams) : null;
    // Second lookup under the lock: two first calls for the same code make a single instance.
    synchronized (this) {
      vTransform = fTransforms.get(vCode);
      if (vTransform == null) {
        try {
          // The class needs a no-argument constructor; it is loaded and initialised by the class
          // loader of TransformMgr.
          vTransform = (ITransform) Class.forName(vClassName, true, TransformMgr.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
          throw LogMgr.wrapMessage(e, "Transformation '%s' (class %s) could not be made.", vCode, vClassName);
        }
        // The code is set before the instance is put in fTransforms, so no caller gets it without
        // its code.
        if (vTransform instanceof TfmBase) ((TfmBase) vTransform).setTransformCode(vCode);
        fTransforms.put(vCode, vTransform);
      }
    }
    return vTransform;
  }
}
