/*
 * Holds the named variables of one batch run and the SvcBatchDialog that owns the run. Variables
 * are VarValue entries in a map created on the first setVariable; setting a null value removes the
 * key instead. initContext must be called before getDialog or getService. getAdapted returns the
 * context itself, or the variable map when asked for FragmentSaxHandlerBase.IInitProps.
 */
package eu.velvevo.core.service.batch;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BatchContext implements IAdaptable {

  protected SvcBatchDialog fDialog;
  protected Map<String, VarValue> fVars;

  public static class VarValue {

    protected Object fValue;
    protected boolean fPublishable;

    public VarValue() {
    }

    public VarValue(Object pValue, boolean pPublishable) {
      fValue = pValue;
      fPublishable = pPublishable;
    }

    public Object getValue() {
      return fValue;
    }

    public String getValueAsString() {
      // A null value gives "", so toString never returns null.
      return fValue != null ? fValue.toString() : "";
    }

    /**
     * Returns the flag fixed at construction; the no-arg constructor leaves it false.
     */
    public boolean isPublishable(BatchContext pContext) {
      return fPublishable;
    }

    public void publishValue(IXmlWriter pXmlWriter, BatchContext pContext) throws Exception {
      // A null value writes nothing, so the enclosing element stays empty.
      if (fValue == null) return;
      if (fValue instanceof CharSequence) {
        pXmlWriter.writeText((CharSequence) fValue);
      } else {
        pXmlWriter.writeText(fValue.toString());
      }
    }

    @Override
    public String toString() {
      return getValueAsString();
    }

  }

  @SuppressWarnings ("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == BatchContext.class) return (T) this;
    // The map is still null until a variable has been set.
    if (pInterface == FragmentSaxHandlerBase.IInitProps.class) return (T) fVars;
    return null;
  }

  public BatchContext initContext(SvcBatchDialog pDialog) {
    fDialog = pDialog;
    return this;
  }

  public SvcBatchDialog getDialog() {
    return fDialog;
  }

  public SvcBatch getService() {
    // Casts the dialog's service to SvcBatch; this throws NullPointerException if initContext was
    // not called first.
    return (SvcBatch) fDialog.getService();
  }

  public VarValue getVariable(String pKey) {
    if (fVars == null)
      return null;
    else
      return fVars.get(pKey);
  }

  public Map<String, VarValue> getVariables() {
    // Before any setVariable this returns the immutable empty map, so callers can iterate without
    // a null check.
    return fVars == null ? Collections.EMPTY_MAP : fVars;
  }
  
  public VarValue setVariable(String pKey, Object pValue, boolean pPublishable) {
    if (fVars == null) {
      fVars = new HashMap<String, VarValue>();
    }
    // A null value removes the key and returns the removed entry; otherwise it returns the entry
    // replaced, or null for a new key.
    if (pValue == null) {
      return fVars.remove(pKey);
    } else {
      return fVars.put(pKey, new VarValue(pValue, pPublishable));
    }
  }

  public Object setVariable(String pKey, VarValue pVarValue) {
    if (fVars == null) {
      fVars = new HashMap<String, VarValue>();
    }
    // Same rule as the other setter, with a ready-built VarValue.
    if (pVarValue == null) {
      return fVars.remove(pKey);
    } else {
      return fVars.put(pKey, pVarValue);
    }
  }


}
