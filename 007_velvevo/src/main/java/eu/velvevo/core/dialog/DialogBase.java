package eu.velvevo.core.dialog;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import java.util.Iterator;

public abstract class DialogBase implements IDialog {

   /** La dernière action (ou action courante s'il n'y en a pas d'autres), ou null pour l'action par défaut */
   private String fCdAction = null;

   protected String fParam = null;

   protected IContext fContext = null;

   protected IDialog fPreviousDialog = null;

   protected Object[] fVars = null;

   protected boolean fVarsLocked = false;

   protected Object[] fExecStack = null;

   protected int fExecStackSize = 0;

   @Override
   public IUniverse getUniverse() {
      return getContext().getUniverse();
   }

   @Override
   public IDialog executeDialog() throws Exception {
      IDialog vResult = this;
      // Follows the chain recursively: each dialog that hands over to another adds a stack frame
      // until one returns itself.
      vResult = xExecuteDialog();
      if(vResult != this) {
         return vResult.executeDialog();
      }
      return vResult;
   }

   protected abstract IDialog xExecuteDialog() throws Exception;

   /**
    * <p>
    * <b>Liste des champs utilisés&nbsp;:</b>
    * </p>
    * <ul>
    * <li>user
    * </ul>
    *
    * <p>
    * Par défaut, renvoie {@link IContext#getContextUser()} du contexte courant.
    * </p>
    *
    * @see #getContext()
    * @see #setContext(IContext)
    */
   @Override
   @ActLogField("user")
   public IUser getContextUser() {
      return fContext.getContextUser();
   }

   /**
    * <p>
    * <b>Liste des champs utilisés&nbsp;:</b>
    * </p>
    * <ul>
    * <li>cdaction
    * </ul>
    *
    * Retourne la dernière action, ou l'action par défaut ({@link #getDefaultCdAction()}) si {@link #fCdAction} est null.
    */
   @Override
   @ActLogField("cdaction")
  public String getCdAction() {
      // Falls back to the default on every read, so a subclass may change its default later.
      return fCdAction != null ? fCdAction : getDefaultCdAction();
   }

   @Override
   public String getCanonicalUrl() throws Exception {
      // The builder is borrowed from a pool and handed back by getStringAndFreeStringBuilder.
      StringBuilder vBuffer = PoolBuffers.popStringBuilder();
      writeCanonicalUrl(vBuffer);
      return PoolBuffers.getStringAndFreeStringBuilder(vBuffer);
   }

   @Override
   public IDialog getPreviousDialog() {
      return fPreviousDialog;
   }

   @Override
   public String getParam() {
      return fParam;
   }

   @Override
   public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      return pDeclaredInExecFrame;
   }

   @Override
   public void setCdAction(String pCdAction) {
      // Null or empty stores the default action rather than clearing it.
      if(pCdAction != null && pCdAction.length() > 0) {
         fCdAction = pCdAction;
      }
      else {
         fCdAction = getDefaultCdAction();
      }
   }

   @Override
   public void setPreviousDialog(IDialog pDialogPrec) {
      fPreviousDialog = pDialogPrec;
   }

   @Override
   public void setParam(String pParam) {
      fParam = pParam;
   }

   @Override
   public IContext getContext() {
      return fContext;
   }

   /**
    * Does not consult fContext: always null at this level.
    */
   public Object getContextProperty(String pKey) {
      return null;
   }

   @Override
   public void setContext(IContext pContext) {
      fContext = pContext;
   }

   @Override
   public Object getVar(String pKey) {
      if(fVars == null || pKey == null) {
         return null;
      }
      // On recherche dans la liste des constantes si l'on trouve un existant
      for(int i = 0; i < fVars.length; i = i + 2) {
         if(pKey.equals(fVars[i])) {
            return fVars[i + 1];
         }
      }
      return null;
   }

   @Override
   public Iterator getVars() {
      return new Iterator() {

         int fIdx = 0;

         String fKey = null;

         @Override
         public void remove() {
            // Clears the pair whose key was last returned by next().
            DialogBase.this.setVar(fKey, null);
         }

         @Override
         public Object next() {
            // Yields key, value, key, value in turn; freed slots yield null pairs.
            if(fIdx % 2 == 0) {
               fKey = (String)DialogBase.this.fVars[fIdx];
            }
            return DialogBase.this.fVars[fIdx++ ];
         }

         @Override
         public boolean hasNext() {
            return DialogBase.this.fVars != null && fIdx < DialogBase.this.fVars.length;
         }

      };
   }

   @Override
   public void setVar(String pKey, Object pValue) {
      if(pKey == null) {
         return;
      }
      if(fVars == null) {
         if(pValue != null) {
            // Room for three pairs; a null value on an empty list stores nothing.
            fVars = new Object[6];
            fVars[0] = pKey;
            fVars[1] = pValue;
         }
         return;
      }
      // On recherche dans la liste des constantes si l'on trouve un existant
      int vIdxNull = -1;
      for(int i = 0; i < fVars.length; i = i + 2) {
         Object vKey = fVars[i];
         if(vKey == null) {
            // A null key marks a freed pair that can be reused; the last one found is kept.
            vIdxNull = i;
         }
         else if(pKey.equals(fVars[i])) {
            // The array was handed out by xGetRefVars, so it is copied before being written.
            if(fVarsLocked) {
               Object vNewVars[] = new Object[fVars.length];
               System.arraycopy(fVars, 0, vNewVars, 0, fVars.length);
               fVars = vNewVars;
               fVarsLocked = false;
            }
            if(pValue == null) {
               // A null value removes the pair by freeing its key slot too.
               fVars[i] = null;
            }
            fVars[i + 1] = pValue;
            return;
         }
      }
      // On a pas trouvé de constante avec le nom, donc on cherche une place libre et on set
      if(pValue != null) {
         if(vIdxNull >= 0) {
            if(fVarsLocked) {
               Object vNewVars[] = new Object[fVars.length];
               System.arraycopy(fVars, 0, vNewVars, 0, fVars.length);
               fVars = vNewVars;
               fVarsLocked = false;
            }
            fVars[vIdxNull] = pKey;
            fVars[vIdxNull + 1] = pValue;
         }
         // Sinon on recopie dans une nouvelle liste des constantes
         else {
            int vLen = fVars.length;
            // Grows by six pairs; e.g. 6 slots become 18, with the new pair at index 6.
            Object vNewVars[] = new Object[vLen + 12];
            System.arraycopy(fVars, 0, vNewVars, 0, vLen);
            fVars = vNewVars;
            fVars[vLen] = pKey;
            fVars[vLen + 1] = pValue;
            // Comme on a recopié il n'y a plus à locker
            if(fVarsLocked) {
               fVarsLocked = false;
            }
         }
      }
   }

   @Override
   public void execStackPush(Object pObject) {
      if(fExecStack == null) {
         // Starts with 12 slots and grows by 12 whenever it is full.
         fExecStack = new Object[12];
         fExecStack[fExecStackSize++ ] = pObject;
      }
      else {
         if(fExecStack.length == fExecStackSize) {
            Object[] vNew = new Object[fExecStack.length + 12];
            System.arraycopy(fExecStack, 0, vNew, 0, fExecStack.length);
            fExecStack = vNew;
         }
         fExecStack[fExecStackSize++ ] = pObject;
      }
   }

   @Override
   public void execStackPop() {
      if(fExecStackSize > 0) {
         // Nulls the slot so the popped object is no longer referenced; popping an empty stack
         // does nothing.
         fExecStack[--fExecStackSize] = null;
      }
   }

   @Override
   public int execStackSize() {
      return fExecStackSize;
   }

   @Override
   public Object execStackGet(int pIndex) {
      // Indexes at or beyond the size return null.
      return fExecStackSize > pIndex ? fExecStack[pIndex] : null;
   }

   /**
    * Returns the live array and marks it locked, so the next setVar copies it and the caller's
    * reference stays unchanged.
    */
   public Object[] xGetRefVars() {
      if(fVars != null) {
         fVarsLocked = true;
      }
      return fVars;
   }

   /** Retourne le cdaction par défaut */
   protected abstract String getDefaultCdAction();

}
