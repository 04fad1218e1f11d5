package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.struct.StructAbstract.CoreExtStruct;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.types.TypesTree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the structs: by core id (filled by the struct constructors), by extended id (in the
 * core extended structs) and by the Java class of the objects they convert.
 */
public class StructProvider {

  /** Structs by core id, 0 to 255. */
  public static final IStruct[] STRUCT_CORE_INDEX = new IStruct[256];

  /** Struct converting the objects of exactly this class. */
  public static final Map<Class<?>, IStruct<?>> POJOCLASS_STRUCT_BINDING = new ConcurrentHashMap<>();

  /** Struct converting the objects of this class or interface and its subclasses. */
  public static final Map<Class<?>, IStruct<?>> POJOSUPERCLASS_STRUCT_BINDING = new ConcurrentHashMap<>();

  /**
   * Volatile so that the check outside the lock sees true only once both inits are complete.
   */
  private static volatile boolean sTypesInitialized;

  /**
   * Loads the base structs (TypesBase, TypesTree) and links those that depend on each other. Done
   * once, before any read or conversion.
   */
  public static void initTypes() {
    if(sTypesInitialized) return;
    synchronized(StructProvider.class) {
      // Checked again under the lock: another thread may have finished the init while this one
      // waited.
      if(sTypesInitialized) return;
      TypesBase.init();
      TypesTree.initInterdependentStructs();
      // Set last. If an init throws, the flag stays false and the next call tries again.
      sTypesInitialized = true;
    }
  }

  public static IStruct<IValue> getStructByCoreId(int pCoreStructId) {
    initTypes();
    return STRUCT_CORE_INDEX[pCoreStructId];
  }

  /**
   * @param pFullStructId "core" or "core:extended" as given by {@link IStruct#getFullStructId()}.
   * @return the struct or null.
   */
  public static IStruct<?> getStructByFullId(String pFullStructId) {
    initTypes();
    int vSep = pFullStructId.indexOf(':');
    // No ':' means a core id alone. An id outside 0..255 throws ArrayIndexOutOfBoundsException and
    // a non-number throws NumberFormatException.
    if(vSep < 0) return STRUCT_CORE_INDEX[Integer.parseInt(pFullStructId.trim())];
    IStruct<?> vCore = STRUCT_CORE_INDEX[Integer.parseInt(pFullStructId.substring(0, vSep).trim())];
    // A core id that holds no extended structs gives null.
    if(!(vCore instanceof CoreExtStruct)) return null;
    return ((CoreExtStruct) vCore).getStruct(ExtendedStructId.parse(pFullStructId.substring(vSep + 1).trim()));
  }

  /**
   * @return the struct converting objects of this class: bound to the class itself, else to one of
   *         its superclasses or interfaces; null if none.
   */
  public static IStruct<?> getStructForPojoClass(Class<?> pClass) {
    initTypes();
    // A binding to the exact class wins over any superclass or interface binding.
    IStruct<?> vStruct = POJOCLASS_STRUCT_BINDING.get(pClass);
    if(vStruct != null) return vStruct;
    // At each level, the class binding is checked, then its interfaces, then the superclass. So an
    // interface of pClass wins over a binding on its superclass.
    for(Class<?> vClass = pClass; vClass != null; vClass = vClass.getSuperclass()) {
      vStruct = POJOSUPERCLASS_STRUCT_BINDING.get(vClass);
      if(vStruct != null) return vStruct;
      for(Class<?> vItf : vClass.getInterfaces()) {
        vStruct = getStructForInterface(vItf);
        if(vStruct != null) return vStruct;
      }
    }
    return null;
  }

  /**
   * Depth first through the superinterfaces, in declaration order.
   */
  protected static IStruct<?> getStructForInterface(Class<?> pItf) {
    IStruct<?> vStruct = POJOSUPERCLASS_STRUCT_BINDING.get(pItf);
    if(vStruct != null) return vStruct;
    for(Class<?> vSuper : pItf.getInterfaces()) {
      vStruct = getStructForInterface(vSuper);
      if(vStruct != null) return vStruct;
    }
    return null;
  }

  /**
   * @return true if values of this struct stand for a plain Java object (string, number, RID...):
   *         collections then hold the object rather than the value.
   */
  public static boolean isPojoStruct(IStruct<?> pStruct) {
    // containsValue scans every binding, so the cost grows with the number of bound classes.
    return pStruct != null && POJOCLASS_STRUCT_BINDING.containsValue(pStruct);
  }

  /**
   * Converts a Java object into a value: a value is returned as is, null gives
   * {@link ValueNull#NULL}.
   */
  public static IValue<?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null never reaches a struct; it always maps to ValueNull.NULL.
    if(pPojo == null) return ValueNull.NULL;
    // A value is returned unchanged: pOwner is not applied to it.
    if(pPojo instanceof IValue) return (IValue<?>) pPojo;
    IStruct<?> vStruct = getStructForPojoClass(pPojo.getClass());
    // No struct was found, so the struct of ValueNull.NULL stands in for the error message.
    if(vStruct == null) throw new ConversionException(ValueNull.NULL.getStruct(), pPojo);
    return vStruct.toValue(pPojo, pOwner);
  }

  /**
   * Reverse of {@link #toValue}: the Java object of a value of a pojo struct, the value itself
   * otherwise, null for {@link ValueNull#NULL}.
   */
  public static Object fromValue(IValue<?> pValue) {
    if(pValue == null || pValue == ValueNull.NULL) return null;
    // Values of a non-pojo struct are returned as values, not unwrapped.
    return isPojoStruct(pValue.getStruct()) ? pValue.getPojo() : pValue;
  }
}
