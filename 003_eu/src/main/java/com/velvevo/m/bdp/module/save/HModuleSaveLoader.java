/*
 * Configures an HModuleSave while the module's XML description is parsed, one element at a time.
 * The root element either reuses the existing module registered under the same code or creates a
 * new one, and it reads the unknown-stream flag. The genItem and genItemPost elements add module
 * codes, with an optional flag. The genItemSuppr element removes a generation module code.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.commons.util.lang.Options;

import org.xml.sax.Attributes;

/**
 * Loader du module d'enregistrement.
 */
public class HModuleSaveLoader extends HModuleLoader {

	public static final String TAG_GENITEM = "genItem";
	public static final String TAG_GENITEMDEL = "genItemSuppr";

	public static final String ATT_OPTIONAL = "optional";
	public static final String ATT_UNKNOWNSTREAM = "unkonwnStream";

	protected HModuleSave fModule;

	@Override
	public IHModule getLoadedObject() {
		return fModule;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (isRootElt()) {
			String vCodeModule = pAttributes.getValue("code");
			IHModule vModule = fType.getModule(vCodeModule);
			// on ne reprend l'ancien module que s'il est exactement du type HModuleSave
			if ((vModule == null) || (vModule.getClass() != HModuleSave.class)) {
				fModule = new HModuleSave(fType, vCodeModule);
			} else {
				fModule = (HModuleSave) vModule;
			}

			String vUnknownStream = pAttributes.getValue(HModuleSaveLoader.ATT_UNKNOWNSTREAM);
			if(vUnknownStream != null){
				// Only the exact value "true" enables the flag. When the attribute is absent, a
				// reused module keeps its current value.
				fModule.setIsUnkownStream(vUnknownStream.equals("true"));
			}
		} else
			if (pLocalName == TAG_GENITEM) {
				fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"),
						Options.isTrue(pAttributes.getValue(ATT_OPTIONAL)));
			}
			else
				if (pLocalName == "genItemPost") {
					fModule.xAddModuleGenItemPost(pAttributes.getValue("codeModule"),
							Options.isTrue(pAttributes.getValue(ATT_OPTIONAL)));
				}
				else
					if (pLocalName == HModuleSaveLoader.TAG_GENITEMDEL) {
						// Removal applies only to generation modules; post-generation entries
						// cannot be removed from here.
						fModule.xRemoveModuleGenItem(pAttributes.getValue("codeModule"));
					}
		return true;
	}
}
