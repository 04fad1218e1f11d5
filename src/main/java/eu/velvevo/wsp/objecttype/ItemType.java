/*
 * Reads an item type definition from XML only when a getter first needs it: first the holder
 * item's source, then each overlay uri in order. A later source overrides the root attributes
 * code, extension and contentStatus, and adds or replaces modules by their code. Each module
 * element names a loader class, built by reflection, which takes over the SAX events of that
 * element and yields the module at its end. Once all sources are read, each collected module is
 * linked with wLinkModules. Read failures never throw; they become compile problems, which make
 * getCompilStatus return -1.
 */
package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.mutation.IMutationModule;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An item type, read from the content of its holder item (and of its overlays, uris of other
 * nodes of the workspace read after it):
 * <pre>
 * &lt;itemType code="note" extension="note" contentStatus="1 (file, default) or 2 (folder)"&gt;
 *   &lt;module type="com.velvevo.m.bdp.module.save.HModuleSaveLoader" code="save"&gt;...&lt;/module&gt;
 * &lt;/itemType&gt;
 * </pre>
 * Its items are named *.extension. Its modules are found by their role: save, rename, mutation.
 */
public class ItemType implements IItemType.IItemTypeInternal {

  protected IHWorkspace fWsp;
  protected IItem fHolder;
  protected String fCode;
  protected String fExtension;
  /**
   * Modules by their code, in insertion order, so a role lookup returns the first matching module
   * put in.
   */
  protected Map<String, IHModule> fModules = new LinkedHashMap<>();
  /**
   * Null until the first problem is added, which is how getCompilStatus tells that there is none.
   */
  protected List<IItemProblem> fProblems;
  protected String[] fOverlays;
  /**
   * Set before reading starts, so a reentrant call made while reading does not read again, and a
   * failed read is never retried.
   */
  protected boolean fRead;
  /**
   * Kept at 1 when no source gives contentStatus.
   */
  protected int fContentStatus = 1;

  /** The definition is read when first needed (the nodes it is read from may not be mounted yet). */
  public ItemType(IHWorkspace pWsp, IItem pHolder, String[] pOverlays) {
    fWsp = pWsp;
    fHolder = pHolder;
    fOverlays = pOverlays;
  }

  protected synchronized void xEnsureRead() {
    if (fRead) return;
    fRead = true;
    xRead(fHolder.getSrcUri(), fHolder.getSrcNode());
    // An overlay uri whose node is not found reaches xRead as a null node and is reported as not
    // found.
    if (fOverlays != null) for (String vOverlay : fOverlays) xRead(vOverlay, fWsp.findNodeByUri(vOverlay));
    // Iterates over a copy, so the loop is not disturbed if linking changes fModules.
    for (IHModule vModule : new ArrayList<>(fModules.values())) vModule.wLinkModules();
  }

  protected void xRead(String pUri, IWspSrc pNode) {
    InputStream vIn;
    try {
      // A failure to open the stream and a missing node both end as null, reported below as a
      // problem rather than thrown.
      vIn = pNode != null ? pNode.getSubSrcNode().newInputStream(false) : null;
    } catch (Exception e) {
      LogMgr.removeException(e);
      vIn = null;
    }
    if (vIn == null) {
      addCompilProblem(new ItemProblem("Error", "system.itemtype.notfound", "Item type '" + pUri + "' not found.", null));
      return;
    }
    // The reader is borrowed from a pool and handed back in finally, whether parsing succeeds or
    // fails.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);
    try (InputStream vIn2 = vIn) {
      new FragmentSaxHandlerBase() {
        HModuleLoader fLoader;

        @Override
        protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
          if (isRootElt()) {
            // Each attribute is overwritten only when present, so an overlay can change one value
            // and keep those of earlier sources.
            if (pAtts.getValue("code") != null) fCode = pAtts.getValue("code");
            if (pAtts.getValue("extension") != null) fExtension = pAtts.getValue("extension");
            // A non-numeric value throws here and is caught below as a compile problem for this
            // source.
            if (pAtts.getValue("contentStatus") != null) fContentStatus = Integer.parseInt(pAtts.getValue("contentStatus"));
          } else if (pLocalName == "module") {
            // The type attribute must name a loader class with a no-argument constructor; from
            // here on, the loader handles the events of this element.
            fLoader = (HModuleLoader) Class.forName(pAtts.getValue("type")).getDeclaredConstructor().newInstance();
            fLoader.setType(ItemType.this);
            fLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAtts);
          }
          return true;
        }

        @Override
        protected void xEndElement(String pNs, String pLocalName, String pQName) throws Exception {
          // The loader is cleared once its module is stored; putModule ignores a null loaded
          // object.
          if (pLocalName == "module" && fLoader != null) {
            putModule(fLoader.getLoadedObject());
            fLoader = null;
          }
        }
      }.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(vIn2));
    } catch (Exception e) {
      // Any failure (reflection, parsing or a loader) is recorded, and xRead returns normally so
      // the remaining sources are still read.
      addCompilProblem(new ItemProblem("Error", "system.itemtype.compil", "Item type '" + pUri + "': " + LogMgr.getMessage(e), null));
      LogMgr.removeException(e);
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  @Override
  public String getCode() {
    xEnsureRead();
    return fCode;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public IItem getItemHolder() {
    return fHolder;
  }

  @Override
  public int getItemContentStatus() {
    xEnsureRead();
    return fContentStatus;
  }

  @Override
  public boolean isTypeOf(String pItemName) {
    xEnsureRead();
    // Example: extension "note" matches "a.note" but not "anote"; with no extension read, no name
    // matches.
    return fExtension != null && pItemName.endsWith("." + fExtension);
  }

  @Override
  public IHModule getModule(String pCode) {
    xEnsureRead();
    return fModules.get(pCode);
  }

  @Override
  public void putModule(IHModule pModule) {
    // A later module with the same code replaces the earlier one.
    if (pModule != null) fModules.put(pModule.hGetCodeModule(), pModule);
  }

  protected <T> T xFindModule(Class<T> pClass) {
    xEnsureRead();
    for (IHModule vModule : fModules.values()) if (pClass.isInstance(vModule)) return pClass.cast(vModule);
    return null;
  }

  @Override
  public IHModuleSave getModuleSave() {
    return xFindModule(IHModuleSave.class);
  }

  @Override
  public IHModuleRename getModuleRename() {
    return xFindModule(IHModuleRename.class);
  }

  @Override
  public IMutationModule getModuleMutation() {
    return xFindModule(IMutationModule.class);
  }

  @Override
  public int getCompilStatus() {
    xEnsureRead();
    return fProblems == null ? 1 : -1;
  }

  @Override
  public Iterator<IItemProblem> getCompilProblems() {
    // Does not trigger reading, so before the first read it may show no problems.
    return fProblems == null ? Collections.emptyIterator() : fProblems.iterator();
  }

  @Override
  public void addCompilProblem(IItemProblem pProblem) {
    if (fProblems == null) fProblems = new ArrayList<>();
    fProblems.add(pProblem);
  }

  @Override
  public String toString() {
    return fHolder.getSrcUri();
  }
}
