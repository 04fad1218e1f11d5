package eu.velvevo.orient.recordstruct.struct;

import com.orientechnologies.common.exception.OException;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every record struct. Constructing an instance registers it: a core struct goes into
 * StructProvider.STRUCT_CORE_INDEX under its core id, and an extended struct goes into the
 * CoreExtStruct chosen by the length of its extended id.
 */
public abstract class StructAbstract<T extends IValue> implements IStruct<T> {

  /**
   * Core ids 251 to 255 are reserved here, one per extended id length from 1 to 5. These instances
   * register themselves in STRUCT_CORE_INDEX while the class initialises, so no other core struct
   * may use these ids.
   */
  private static final CoreExtStruct EXTENDED_1 = new CoreExtStruct(251, 1);
  private static final CoreExtStruct EXTENDED_2 = new CoreExtStruct(252, 2);
  private static final CoreExtStruct EXTENDED_3 = new CoreExtStruct(253, 3);
  private static final CoreExtStruct EXTENDED_4 = new CoreExtStruct(254, 4);
  private static final CoreExtStruct EXTENDED_5 = new CoreExtStruct(255, 5);

  /**
   * <code>STATIQUE</code> Structure qui gère les IStruct utilisant un IExtendedId.
   *
   */
  public static class CoreExtStruct extends StructAbstract<IValue>{
    /** La liste des ExtendedId déclarées pour cette structId */
    protected Map<ExtendedStructId, IStruct<? extends IValue>> fRegisteredStruct = new HashMap<>();

    /**
     * Constructeur géré par StructAbstract!
     * @param pCoreStructId
     * @param pExtendedIdSize
     */
    private CoreExtStruct(final int pCoreStructId, final int pExtendedIdSize){
      // The extended id length is stored as the predefined length, and getExtendedIdLength reads
      // it back from fPredefinedLength.
      super(pCoreStructId, pExtendedIdSize, null);
    }

    @Override
    public IValue readValue(final StructReader pReader, final int pLen, final IValueOwnerAware pOwner) {
      // A CoreExtStruct only dispatches to the structs registered under it and never holds values
      // itself, so value methods throw.
      throw new OException("Should never be called.");
    }

    @Override
    public int getPredefinedLength() {
      // fPredefinedLength holds the id length here, so use getExtendedIdLength instead.
      throw new OException("Should never be called.");
    }

    @Override
    public IValue toValue(final Object pPojo, final IValueOwnerAware pOwner) {
      throw new OException("Should never be called.");
    }

    public int getExtendedIdLength(){
      return fPredefinedLength;
    }

    /**
     * Returns null when nothing is registered under the id. The lookup relies on equals and
     * hashCode of ExtendedStructId.
     */
    public IStruct getStruct(final ExtendedStructId pExtendedId){
      return fRegisteredStruct.get(pExtendedId);
    }

    public IStruct getStruct(final byte pPart1){
      return fRegisteredStruct.get(new ExtendedStructId(pPart1));
    }

    public IStruct getStruct(final byte pPart1, final byte pPart2){
      return fRegisteredStruct.get(new ExtendedStructId(pPart1, pPart2));
    }

    public IStruct getStruct(final byte pPart1, final byte pPart2, final byte pPart3){
      return fRegisteredStruct.get(new ExtendedStructId(pPart1, pPart2, pPart3));
    }

    public IStruct getStruct(final byte pPart1, final byte pPart2, final byte pPart3, final byte pPart4){
      return fRegisteredStruct.get(new ExtendedStructId(pPart1, pPart2, pPart3, pPart4));
    }

    public IStruct getStruct(final byte pPart1, final byte pPart2, final byte pPart3, final byte pPart4, final byte pPart5){
      return fRegisteredStruct.get(new ExtendedStructId(pPart1, pPart2, pPart3, pPart4, pPart5));
    }

    /**
     * This is synchronized because extended structs register from their constructors. put runs
     * before the check, so on a conflict the new struct has already replaced the old one in the
     * map when the exception is thrown.
     */
    synchronized void registerExtendedStruct(final IStruct<? extends IValue> pStruct){
      final IStruct<? extends IValue> vOldStruct = fRegisteredStruct.put(pStruct.getExtendedStructId(), pStruct);
      if(vOldStruct != null){
        throw new OException("Conflicting ExtendedStruct declaration : new : " + pStruct + " - old: " + vOldStruct);
      }
    }

    @Override
    public String toString(){
      return "ExtendedStruct : " + fMainStructId + ":" + getExtendedIdLength();
    }
  }

  /**
   * <code>STATIQUE</code> Récupère static une instance de superStucture comme clefs de [StructId / PredefiniedSize]
   * @param pExtendedIdSize
   * @return
   */
  private static CoreExtStruct lookForCoreStruct(final int pExtendedIdSize){
    // Lengths outside 1 to 5 throw an OException with no message.
    switch(pExtendedIdSize){
      case 1:
        return EXTENDED_1;
      case 2:
        return EXTENDED_2;
      case 3:
        return EXTENDED_3;
      case 4:
        return EXTENDED_4;
      case 5:
        return EXTENDED_5;
    }
    throw new OException();
  }

  /** Id unique de la structure (doit rentrer sur 1 octet dans le fichier */
  protected int fMainStructId;
  /** Nom interne de la structure ... pour debug ou affichage */
  protected String fName;
  /** L'extendedId associé à cette instance */
  private ExtendedStructId fExtendedStructId;
  /**
   * Taille des instances de cette struct qui est connu en prépondérance :<BR>
   * /== -2 : Le détail n'est pas connu et sera mis en place par le ValueBuilderVarLen<BR>
   * /== -1 : Il ne peut pas en avoir plusieurs===> la longueur n'est pas stockée dans le fichier et seul structId ! <BR>
   * /== 0 ET ExtendedStructId == ExtendedCoreValue : La longueur est inscrite juste après le mainStructId ... la valeur peut être stockée par 1, 2, 4,
   * ou 8 octets suivant la valeur <BR>
   * /==0 ET ExtendedStructId != null : == +idSize<BR>
   * /> 0 == +1 SI ExtendeStructId == null OU +ExtendId.size<BR>
   * A priori, les struct Extended ont une taille pré-définie sinon on se mange une sous-struct!
   */
  protected int fPredefinedLength;

  /**
   * Constructeur prenant en compte les métadonnées et injectant cette structure dans la liste statique des structureCoreId
   * @param pCoreStructId
   * @param pPredefinedLength
   * @param pName le nom optionnel à porter
   */
  protected StructAbstract(final int pCoreStructId, final int pPredefinedLength, final String pName) {

    fMainStructId = pCoreStructId;
    // The assert only runs with assertions enabled; without them a duplicate core id silently
    // replaces the earlier entry. An id outside the array bounds throws
    // ArrayIndexOutOfBoundsException.
    assert (StructProvider.STRUCT_CORE_INDEX[pCoreStructId] == null); // On veut le 1er de fou d'aboard ;-)
    // Registration happens before the remaining fields are assigned and before any subclass
    // constructor body runs.
    StructProvider.STRUCT_CORE_INDEX[pCoreStructId] = this;
    fPredefinedLength = pPredefinedLength;
    fExtendedStructId = null; // Normalement, n'est appelé que par les struct principaux donc pas concernés, mais je force tout de même ...
    fName = getDefaultStructName(pName);
  }
  /**
   * Constructeur prenant en compte les métadonnées et injectant cette structure dans la liste statique des ExtendedId
   * @param pExtendedId
   * @param pPredefinedLength la taille des instances des struct qui est connu en prepond (valeur de -2 à mis pour un ValueVarLen, -1 pour aucune et 0 pour
   *          taille -1 de l'extendedId)
   * @param pName le nom optionnel à porter
   */
  protected StructAbstract(final ExtendedStructId pExtendedId, final int pPredefinedLength, final String pName) {

    // The id length picks the owning core struct, and its core id, 251 to 255, becomes this
    // struct's core id.
    final CoreExtStruct vCoreStruct = lookForCoreStruct(pExtendedId.getExtendedIdLength());

    fMainStructId = vCoreStruct.getCoreStructId();
    fPredefinedLength = pPredefinedLength;
    fExtendedStructId = pExtendedId;
    fName = getDefaultStructName(pName);

    // Registration is done last, once every field is set. A second struct with an equal extended
    // id makes this constructor throw.
    vCoreStruct.registerExtendedStruct(this);
  }

  @Override
  public int getCoreStructId() {
    return fMainStructId;
  }

  @Override
  public ExtendedStructId getExtendedStructId(){
    return fExtendedStructId;
  }

  @Override
  public String getStructName() {
    return fName;
  }

  @Override
  public int getPredefinedLength(){
    return fPredefinedLength;
  }

  @Override
  public int getFullSerializedLength(){
    // The negative markers -1 and -2 are returned unchanged, so callers must check the sign before
    // using the result as a byte count.
    if(fPredefinedLength < 0){
      return fPredefinedLength;
    }else{
      // One byte for the core id, plus the extended id bytes. An extended id of length 2 with a
      // predefined length of 8 gives 1 + 2 + 8 = 11. A core struct of length 4 gives 1 + 4 = 5.
      final int vOverhead = fExtendedStructId != null ? (1 + fExtendedStructId.getExtendedIdLength()) : 1;
      return vOverhead + fPredefinedLength;
    }
  }

  @Override
  public String toString() {
    return getStructName();
  }

  @Override
  public String getFullStructId(){
    return (fExtendedStructId != null ? fMainStructId + ":" + fExtendedStructId : Integer.toString(fMainStructId));
  }

  /**
   * Each pojo class binds to one struct only. On a second binding the map already holds the new
   * struct when the exception is thrown.
   */
  protected void addBindingClass( final Class<?> pClass){
    final Object old = StructProvider.POJOCLASS_STRUCT_BINDING.put(pClass, this);
    if(old != null){
      throw new OException("Pojo class " + pClass + " already binded with " + old);
    }
  }
  protected void addBindingSuperClass( final Class<?> pClass){
    final Object old = StructProvider.POJOSUPERCLASS_STRUCT_BINDING.put(pClass, this);
    if(old != null){
      throw new OException("SuperPojo class " + pClass + " already binded with " + old);
    }
  }

  /**
   * Calcule le ou utilise le nom à donner à la structure<br>
   * - Si pName est renseigné : c'est lui<br>
   * - Sinon, c'est le nom de cette classe SANS le prefix "Struct" présent (ou pas).
   * @param pName
   * @return
   */
  protected String getDefaultStructName(final String pName){
    if(pName != null){
      return pName;
    }else{
      // StructDate with no name gives "Date": substring(6) drops the six letters of "Struct".
      final String vName = this.getClass().getSimpleName();
      if(vName.startsWith("Struct")){
        return vName.substring(6);
      }else{
        return vName;
      }
    }
  }
}
