/*
 * Boots the web application when its servlet context starts. It first runs each static InitApp
 * file, then parses each universe XML file with a loader sharing one UniverseLoaderContext. It
 * publishes the universes as an unmodifiable map keyed by universe code, then runs three passes:
 * sibling notification, servlet-context setup of exec frames, and service start. Each pass
 * finishes for every universe before the next begins. An exception skips the remaining steps and
 * is only logged. contextDestroyed kills whatever universes fUniverses holds.
 */
package eu.velvevo.core.execframe.httpservlet.servlets;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.initapp.InitApp;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.core.universe.UniverseLoaderContext;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Gére l'initialisation d'une webapp, son logger, les propriétés statiques, l'initialisation des univers. <br>
 * Gere les deux paramètres suivants du web.xml (listes de chemins séparés par ';', relatifs au répertoire WEB-INF) :
 * <li>InitAppStaticPath : fichiers d'initialisation statique de l'application
 * <li>InitAppUniversePath : fichiers d'initialisation des univers
 */
public class InitAppContextListener implements ServletContextListener {

	/**
	 * The value of each init parameter is a ';'-separated list of paths relative to WEB-INF.
	 */
	public static final String INITPARAM_KEY_InitAppStaticPath = "InitAppStaticPath";
	public static final String INITPARAM_KEY_InitAppUniversePath = "InitAppUniversePath";
	
	/**
	 * Key under which each universe loader receives the ServletContext in its props.
	 */
	public static final String PROPKEY_servletContext = "servletContext";
	/**
	 * Servlet-context attribute holding the map from universe code to universe.
	 */
	public static final String ATTRIBUTE_KEY_ScUniverses = "ScUniverses";

	// Par défaut, publication des logs sur System.out
	static {
		// Runs once at class load, so logs reach System.out before any init file is read.
		LogMgr.subscribeAsString(System.out, false);
	}

	/**
	 * May be injected through setSharedUniverseContext before startup; otherwise it is created in
	 * contextInitialized.
	 */
	protected UniverseLoaderContext fSharedUniverseContext;
	/**
	 * Stays null if init fails before the list is created, which contextDestroyed checks.
	 */
	protected List<IUniverse.IUniverseInternal> fUniverses;
	
	@SuppressWarnings("unused")
	@Override
	public void contextInitialized(ServletContextEvent pCtxEvent) {
		try {
			// init static application
			ServletContext vServletContext = pCtxEvent.getServletContext();
			// récupère le répertoire WEB-INF
			String vWebAppPath = vServletContext.getRealPath("/WEB-INF");
			// getRealPath returns null when the context cannot be mapped to a directory; then new
			// File(null, path) resolves paths like new File(path).
			File vWebInfRootFile = vWebAppPath != null ? new File(vWebAppPath).getCanonicalFile() : null;
			// init log et props static app
			String vStaticPaths = vServletContext.getInitParameter(INITPARAM_KEY_InitAppStaticPath);
			if (vStaticPaths != null) {
				List<File> vInitFiles = getFiles(vStaticPaths, vWebInfRootFile);
				for (File vFile : vInitFiles) {
					// A missing static file only logs a warning, and the following files still
					// run.
					if (vFile.exists()) {
						InitApp vInitApp = new InitApp();
						vInitApp.setInitFileUrl(vFile.toURI().toURL());
						vInitApp.initApplication();
					} else {
						LogMgr.publishException("Static init file not found : " + vFile, ILogMsg.LogType.Warning);
					}
				}
			}
			fUniverses = new ArrayList<>();
			// init univers
			String vUniversePaths = vServletContext.getInitParameter(INITPARAM_KEY_InitAppUniversePath);
			// One context for all the files: their universes are siblings.
			if(fSharedUniverseContext == null) fSharedUniverseContext = new UniverseLoaderContext();
			if(vUniversePaths != null){
				List<File> vInitFiles = getFiles(vUniversePaths, vWebInfRootFile);
				for (File vFile : vInitFiles) {
					if(!vFile.exists()) { 
						LogMgr.publishException("Universe init file not found : " + vFile, ILogMsg.LogType.Warning);
						continue;
					}
					// Each file gets its own loader, but all loaders share one context, which
					// makes the universes siblings.
					UniverseLoader vLoader = new UniverseLoader(fSharedUniverseContext);
					vLoader.getContext().getProps().put(PROPKEY_servletContext, vServletContext);
					vLoader.setCurrentSrc(FsMiniFactory.newNodeFromCanonicalFile(vFile, false));
					InputStream vIn = null;
					// The reader comes from a pool and is returned in finally, even when parsing
					// fails.
					XMLReader vParser = PoolXmlReader.singleton().popXmlReader(true, false);
					try {
						vIn = new FileInputStream(vFile);
						vLoader.initSaxHandlerForRoot(vParser);
						vParser.parse(new InputSource(vIn));
						IUniverse.IUniverseInternal vUniverse = vLoader.getLoadedObject();
						fUniverses.add(vUniverse);
					} catch (Exception e) {
						// The wrapped exception ends the loop, and the outer catch logs it.
						throw LogMgr.addMessage(e, "Init application '" + vFile + "' failed.");
					} finally {
						PoolXmlReader.singleton().freeXmlReader(vParser);
						if(vIn != null) vIn.close();
					}
				}
			}
			// LinkedHashMap keeps file order; a duplicate universe code replaces the earlier map
			// entry, but both universes stay in fUniverses.
			Map<String, IUniverse> vMap = new LinkedHashMap<>();
			for(IUniverse.IUniverseInternal vUniv : fUniverses) {
				vMap.put(vUniv.getUniverseCode(), vUniv);
			}
			vServletContext.setAttribute(ATTRIBUTE_KEY_ScUniverses, Collections.unmodifiableMap(vMap));
			// Siblings, then the servlets of the exec frames, then the services (IUniverseInternal).
			for(IUniverse.IUniverseInternal vUniv : fUniverses) {
				vUniv.onAllSiblingUniversesLoaded();
			}
			for(IUniverse.IUniverseInternal vUniv : fUniverses) {
				for(IExecFrame vExecFrame : vUniv.getExecFrames()) {
					if(vExecFrame instanceof IExecFrame.IExecFrame4ServletContext) ((IExecFrame.IExecFrame4ServletContext) vExecFrame).configureServletContext(vServletContext);
				}
			}
			// The cast assumes each loaded universe is a Universe instance.
			for(IUniverse.IUniverseInternal vUniv : fUniverses) {
				((Universe) vUniv).startServices();
			}
		} catch (Exception e) {
			LogMgr.publishException(e, "Init Scenari webapp in eu.velvevo.core.execframe.httpservlet.servlets.InitAppContextListener failed");
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void contextDestroyed(ServletContextEvent pCtxEvent) {
		// Nothing was loaded, so there is nothing to kill.
		if(fUniverses == null) return; // init a planté
		for (IUniverse.IUniverseInternal vUniverse : fUniverses) {
			try {
				// One failing universe is logged so that the others are still killed.
				vUniverse.killUniverse();
			} catch (Exception e) {
				LogMgr.publishException(e);
			}
		}
		// on ne désabonne les logs que si LogMgr a été chargé par le classLoader de cette webapp
		if(LogMgr.class.getClassLoader() == pCtxEvent.getServletContext().getClassLoader()) {
			LogMgr.unsubscribeAll(true);
		}
	}
	
	public void setSharedUniverseContext(UniverseLoaderContext pContext) {
		fSharedUniverseContext = pContext;
	}
	/**
	 * Splits on ';' and skips empty segments; for example "a.xml;;b.xml" yields a.xml, then an
	 * empty segment that is skipped, then b.xml, after which vStart becomes 0 and the loop stops.
	 */
	protected List<File> getFiles(String pPaths, File pFrom) {
		ArrayList<File> vFiles = new ArrayList<>();
		int vStart = 0;
		int vEnd = pPaths.indexOf(';');
		do {
			String vPath = vEnd >= 0 ? pPaths.substring(vStart, vEnd) : pPaths.substring(vStart);
			if (vPath.length() > 0) {
				try {
					vFiles.add(new File(pFrom, vPath).getCanonicalFile());
				} catch (Exception e) {
					// A path that cannot be canonicalized is logged and left out, and the other
					// paths are kept.
					LogMgr.publishException(e, "Init file paths '" + pPaths + "' defined in webapp not well formed.");
				}
			}
			vStart = vEnd + 1;
			if (vEnd >= 0) {
				vEnd = pPaths.indexOf(';', vStart);
			}
		} while (vStart > 0);
		return vFiles;
	}
}
