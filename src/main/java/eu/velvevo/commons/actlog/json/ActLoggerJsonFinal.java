package eu.velvevo.commons.actlog.json;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity logger writing each activity as one JSON object on one line of its output:
 * <pre>{"dt":"2024-05-02T08:30:00.120Z","type":"session:login","user":"jdoe",...}</pre>
 * The fields are the {@link ActLogField} members of the type then of each parameter, in that order;
 * a later field of the same name replaces an earlier one. A user is written as its account, an enum
 * as its name. Null values are left out.
 * <p>
 * Without output, activities are dropped.
 */
public class ActLoggerJsonFinal implements IActLogger.IActLoggerInternal {

  /**
   * Where the lines go.
   */
  public interface IActLogJsonOutput {

    void start() throws Exception;

    /**
     * Writes one line (pLine has no line end).
     */
    void writeLine(CharSequence pLine) throws Exception;

    void stop() throws Exception;

  }

  /**
   * One annotated member of a class.
   */
  protected static class LogMember {
    final String fName;
    final AccessibleObject fMember;

    LogMember(String pName, AccessibleObject pMember) {
      fName = pName;
      fMember = pMember;
    }

    Object getValue(Object pObj) throws Exception {
      // Method.invoke wraps an exception from the getter in InvocationTargetException, which
      // logActivity's catch then receives.
      if (fMember instanceof Field) return ((Field) fMember).get(pObj);
      return ((Method) fMember).invoke(pObj);
    }
  }

  /**
   * Reflection runs once per class; later entries for the same class reuse the cached list.
   */
  protected static final ClassValue<List<LogMember>> sMembers = new ClassValue<>() {
    @Override
    protected List<LogMember> computeValue(Class<?> pClass) {
      return findMembers(pClass);
    }
  };

  protected IActLogJsonOutput fOutput;

  public IActLogJsonOutput getOutput() {
    return fOutput;
  }

  public void setOutput(IActLogJsonOutput pOutput) {
    fOutput = pOutput;
  }

  @Override
  public void startActLogger() {
    // The output is read once into a local, so a concurrent setOutput cannot swap it between the
    // null check and the call.
    IActLogJsonOutput vOutput = fOutput;
    if (vOutput != null) {
      try {
        vOutput.start();
      } catch (Exception e) {
        // Start failures are thrown, unlike logging failures, so the owning service sees them.
        throw LogMgr.wrapMessage(e, "Starting activity log output %s failed.", vOutput);
      }
    }
  }

  @Override
  public void stopActLogger() {
    IActLogJsonOutput vOutput = fOutput;
    if (vOutput != null) {
      try {
        vOutput.stop();
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Stopping activity log output %s failed.", vOutput);
      }
    }
  }

  @Override
  public void logActivity(IActLogType pType, Object... pParams) {
    IActLogJsonOutput vOutput = fOutput;
    if (vOutput == null) return;
    try {
      // LinkedHashMap keeps first-insertion order: a later member with the same name replaces the
      // value but keeps the earlier position.
      Map<String, Object> vFields = new LinkedHashMap<>();
      // The type is collected first, then the parameters in order, so parameter values override
      // the type's values.
      collectFields(pType, vFields);
      if (pParams != null) {
        for (Object vParam : pParams) collectFields(vParam, vFields);
      }
      JsonSerializer vJson = new JsonSerializer();
      vJson.startObject();
      // This is UTC in ISO-8601, e.g. 2024-05-02T08:30:00.120Z. Instant.toString leaves out a zero
      // fraction.
      vJson.key("dt").valString(Instant.ofEpochMilli(System.currentTimeMillis()).toString());
      vJson.key("type").valString(pType.getIRI());
      for (Map.Entry<String, Object> vEntry : vFields.entrySet()) {
        // Null values are left out, not written as JSON null. An entry that a later member set to
        // null therefore disappears.
        if (vEntry.getValue() != null) vJson.key(vEntry.getKey()).val(vEntry.getValue());
      }
      vJson.endObject();
      vOutput.writeLine(vJson.getAppendable().toString());
    } catch (Exception e) {
      // An activity that cannot be logged must not break the action that made it.
      LogMgr.publishException(e, "Activity log of %s failed.", pType);
    }
  }

  /**
   * Adds the annotated members of pObj to pFields.
   */
  protected void collectFields(Object pObj, Map<String, Object> pFields) throws Exception {
    if (pObj == null) return;
    // Members are taken from the runtime class, so a subclass's annotated members are read even
    // when the parameter is declared as its parent.
    for (LogMember vMember : sMembers.get(pObj.getClass())) {
      pFields.put(vMember.fName, toLogValue(vMember.getValue(pObj)));
    }
  }

  /**
   * Value as written in the log.
   */
  protected Object toLogValue(Object pValue) {
    // A user is written as its account only.
    if (pValue instanceof IUser) return ((IUser) pValue).getAccount();
    if (pValue instanceof Enum) return ((Enum<?>) pValue).name();
    if (pValue instanceof CharSequence) return pValue.toString();
    return pValue;
  }

  /**
   * Annotated fields and getters of the class and its superclasses, the most derived first.
   */
  protected static List<LogMember> findMembers(Class<?> pClass) {
    List<LogMember> vResult = new ArrayList<>();
    Set<String> vNames = new HashSet<>();
    // The loop walks up from the runtime class and stops before Object.
    for (Class<?> vClass = pClass; vClass != null && vClass != Object.class; vClass = vClass.getSuperclass()) {
      for (Field vField : vClass.getDeclaredFields()) {
        ActLogField vAnnot = vField.getAnnotation(ActLogField.class);
        // vNames.add returns false for a name already taken, so the most derived declaration of a
        // name wins. Within one class a field wins over a getter of the same name.
        if (vAnnot != null && !Modifier.isStatic(vField.getModifiers()) && vNames.add(vAnnot.value())) {
          // This is needed to read private members; it can throw where module access rules forbid
          // it.
          vField.setAccessible(true);
          vResult.add(new LogMember(vAnnot.value(), vField));
        }
      }
      for (Method vMethod : vClass.getDeclaredMethods()) {
        ActLogField vAnnot = vMethod.getAnnotation(ActLogField.class);
        // Static members and methods with parameters are ignored.
        if (vAnnot != null && vMethod.getParameterCount() == 0 && !Modifier.isStatic(vMethod.getModifiers()) && vNames.add(vAnnot.value())) {
          vMethod.setAccessible(true);
          vResult.add(new LogMember(vAnnot.value(), vMethod));
        }
      }
    }
    // Classes without annotated members share the immutable empty list.
    return vResult.isEmpty() ? Collections.emptyList() : vResult;
  }

}
