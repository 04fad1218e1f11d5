package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.syntax.json.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implémentation d'un handler de CDM qui reconstruit l'objet java équivalent.
 *
 */
public class CdmObjectBuilder implements ICdmHandler {
	
	public static Object parseCdm(CharSequence pCdm) throws Exception {
	  if(pCdm == null) return null;
	  CdmParser vParser = CdmParser.getPooledParser();
	  CdmObjectBuilder vObjBuilder = new CdmObjectBuilder();
	  vParser.parse(pCdm, vObjBuilder);
	  CdmParser.freePooledParser(vParser);
	  return vObjBuilder.getBuildedObject();		
	}
	
	public static Object parseCdmOrJson(CharSequence pCdm) throws Exception {
	  if(pCdm == null || pCdm.length() == 0) return null;
	  
	  
	  // Only spaces and tabs are skipped, so a newline counts as the first significant char. An
	  // input made only of spaces and tabs returns null.
	  int vIdx = 0;
    char vC = pCdm.charAt(vIdx);
    while(vC == ' ' || vC == '\t'){
      vIdx++;
      if(vIdx >= pCdm.length()) return null;
      vC = pCdm.charAt(vIdx);
    }
    
    // A leading brace or bracket selects JSON, and anything else goes to the CDM parser.
    if(vC == '{' || vC == '['){
      return new JsonParser().parseValue(pCdm);
    } else {
      return CdmObjectBuilder.parseCdm(pCdm);
    }
  }

	
	/**
	 * This is the container receiving new members. Its parents wait in fStack and are restored by
	 * endObject and endArray, which do nothing when the stack is empty.
	 */
	protected Object fCurrentObject = null;

	/**
	 * Contient les précedents objets parsés
	 */
	protected List<Object> fStack = new ArrayList<Object>();
	
	/**
	 * @return l'Object java correspondant au cdm parsé.
	 */
	public Object getBuildedObject(){
		return fCurrentObject;
	}
	
	/**
	 * remet le builder à zéro.
	 */
	public void reset() {
	  fCurrentObject = null;
	  fStack.clear();
	}
	
	/*
	 * (non-Javadoc)
	 * @see eu.velvevo.commons.syntax.cdm.ICdmHandler#property(java.lang.CharSequence, java.lang.CharSequence)
	 */
	@Override
	public void property(CharSequence pName, CharSequence pValue) throws Exception {
		if (fCurrentObject == null) {
		  // A null name at root means the whole document is a scalar, kept as a String. An empty
		  // name implies an array root, and any other name an object root.
		  if (pName == null) {
        fCurrentObject = pValue.toString();
        return;
      } else if(pName.length() == 0) {
	      fCurrentObject = this.createArray();
	    } else {
	      fCurrentObject = this.createObject();
	    }
		}
	  addObj(pName, pValue.toString());
	}
	
	/*
	 * (non-Javadoc)
	 * @see eu.velvevo.commons.syntax.cdm.ICdmHandler#startObject(java.lang.CharSequence)
	 */
	@Override
	public void startObject(CharSequence pName) throws Exception {
		if (fCurrentObject != null) {
			fStack.add(fCurrentObject);
			Object vNewObj = createObject();
			addObj(pName, vNewObj);
			fCurrentObject = vNewObj;
		}
		else {
			if (pName.length() == 0) {
				fCurrentObject = createObject();
			}
			else {
				// A named object at root gets an enclosing map as root. The recursion pushes that
				// map and stores the new object under pName.
				fCurrentObject = createObject();
				this.startObject(pName);
			}
		}
	}


	/**
	 * Ajoute pNewObj à l'objet courant : par nom si c'est une Map, en fin de liste sinon.
	 * @param pName
	 * @param pNewObj
	 */
	@SuppressWarnings("unchecked")
  protected void addObj(CharSequence pName, Object pNewObj) {
	  // The name is ignored when the current container is a list.
	  if (fCurrentObject instanceof Map) {
      ((Map)fCurrentObject).put(pName.toString(), pNewObj);
    }
    else {
      ((List)fCurrentObject).add(pNewObj);
    }
	}
	
	/**
	 * Termine l'objet CDM courant et revient à son parent.
	 */
	@Override
	public void endObject() throws Exception {
		// on vérifie qu'il y a pas d'erreur
		if(fStack.size() == 0) return;
		// cas normal
		fCurrentObject = fStack.remove(fStack.size() - 1);
	}
	
	/*
	 * (non-Javadoc)
	 * @see eu.velvevo.commons.syntax.cdm.ICdmHandler#startArray(java.lang.CharSequence)
	 */
	@Override
	public void startArray(CharSequence pName) throws Exception {
		if (fCurrentObject != null) {
			fStack.add(fCurrentObject);
			Object vNewArray = createArray();
			addObj(pName, vNewArray);
			fCurrentObject = vNewArray;
		}
		else {
			if (pName.length() == 0) {
				fCurrentObject = createArray();
			}
			else {
				// This is the same wrapping as in startObject: the root becomes a map holding the
				// named array.
				fCurrentObject = createObject();
				this.startArray(pName);
			}
		}
	}

	/**
	 * Termine le tableau CDM courant et revient à son parent.
	 */
	@Override
	public void endArray() throws Exception {
	 // on vérifie qu'il y a pas d'erreur
    if(fStack.size() == 0) return;
    // cas normal
    fCurrentObject = fStack.remove(fStack.size() - 1);
	}
	
	/**
	 * Créé un Map<String, Object> pour un objet CDM.
	 */
	protected Map<String, Object> createObject() {
		return new LinkedHashMap<String, Object>();
	}
	
	/**
	 * Creé un List<Object> pour un tableau CDM
	 */
	protected List<Object> createArray() {
		return new ArrayList<Object>();
	}
 
}
