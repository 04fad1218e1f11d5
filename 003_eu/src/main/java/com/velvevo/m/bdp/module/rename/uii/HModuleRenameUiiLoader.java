package com.velvevo.m.bdp.module.rename.uii;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Reads the rename module configuration. The root element carries the module code and optional
 * attribute overrides. Each uriResToScan child adds one resource.
 */
public class HModuleRenameUiiLoader extends HModuleLoader {

	public static final String TAG_MODULE_ATT_ATTREFUINS = "attRefUiiNs";
	public static final String TAG_MODULE_ATT_ATTREFUILOCALNAME = "attRefUiiLocalName";
	public static final String TAG_uriResToScan = "uriResToScan";

	protected HModuleRenameUii        fModule;

	@Override
	public IHModule getLoadedObject() {
		return fModule;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (isRootElt()) {
			String vCodeModule = pAttributes.getValue("code");
			IHModule vModule = fType.getModule(vCodeModule);
			// on ne reprend l'ancien module que s'il est du type HModuleRenameUii
			if (vModule instanceof HModuleRenameUii) {
				fModule = (HModuleRenameUii) vModule;
			} else {
				fModule = new HModuleRenameUii(fType, vCodeModule);
			}
			// The attribute overrides the default only when present. A present but empty value
			// still replaces it.
			if (pAttributes.getIndex(TAG_MODULE_ATT_ATTREFUINS)>=0) {
				// TODO presence d'espace de nommage dans les attributs XML et ailleurs en general, ferait une classe composée genere par ibiui et XRefAttStreamHandler
				fModule.fAttRefUiiNs = pAttributes.getValue(TAG_MODULE_ATT_ATTREFUINS);

			}
			if (pAttributes.getIndex(TAG_MODULE_ATT_ATTREFUILOCALNAME)>=0) {
				// TODO presence d'espace de nommage dans les attributs XML et ailleurs en general, ferait une classe composée genere par ibiui et XRefAttStreamHandler
				fModule.fAttRefUiiLocalName = pAttributes.getValue(TAG_MODULE_ATT_ATTREFUILOCALNAME);
			}
		} else if (pLocalName == TAG_uriResToScan) {
			// A uriResToScan element must carry a uriRes starting with "/", or addUriResToScan
			// fails.
			String vUriRes = pAttributes.getValue("uriRes");
			fModule.addUriResToScan(vUriRes);
		}
		return false;
	}

}
