/*
 * At webapp startup, runs each static init file through InitApp, then parses each universe init
 * file as XML with a UniverseLoader and publishes the resulting universe list as a servlet context
 * attribute. At shutdown it kills each loaded universe and may drop the log subscriptions. Both
 * file lists come from context init parameters holding ';'-separated paths, resolved against the
 * canonical /WEB-INF directory. Every loader receives whatever fSharedUniverseContext holds when
 * contextInitialized runs, so setSharedUniverseContext only takes effect if called before then.
 */
package eu.velvevo.core.execframe.httpservlet.servlets;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.initapp.InitApp;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.core.universe.UniverseLoaderContext;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class InitAppContextListener implements ServletContextListener {
	
	static {
		// Runs once when the class is loaded, before any listener instance exists.
		LogMgr.subscribeAsString(System.out, false); //Permet de joindre la sortie standard des logs, false pour ne pas la fermer
	}
	
	public static final String INITPARAM_KEY_InitAppStaticPath = "InitAppStaticPath";
	public static final String INITPARAM_KEY_InitAppUniversePath = "InitAppUniversePath";
	public static final String PROPKEY_servletContext = "servletContext";
	public static final String ATTRIBUTE_KEY_ScUniverses = "ScUniverses";
	
	/**
	 * Passed to every UniverseLoader; stays null unless setSharedUniverseContext was called.
	 */
	protected UniverseLoaderContext fSharedUniverseContext;
	/**
	 * Stays null if startup fails before universe loading begins; if a universe file fails later,
	 * it keeps the universes loaded before that failure, so contextDestroyed still kills them.
	 */
	protected List<IUniverse.IUniverseInternal> fUniverses;
	
	@Override
	public void contextInitialized(ServletContextEvent pCtxEvent) {
		try {
			//On normalise l'accès au /WEB-INF
			ServletContext vServletContext = pCtxEvent.getServletContext();
			String vWebAppPath = vServletContext.getRealPath("/WEB-INF");
			// When getRealPath returns null, pFrom is null and each path in getFiles is resolved
			// like a plain new File(path).
			File vWebInfRootFile = vWebAppPath != null ? new File(vWebAppPath).getCanonicalFile() : null;
			
			//Fichiers d'init statiques
	        String vStaticPaths = vServletContext.getInitParameter(INITPARAM_KEY_InitAppStaticPath);
	        if(vStaticPaths != null) {
	        	List<File> vInitFiles= getFiles(vStaticPaths, vWebInfRootFile);
	        	for (File vFile : vInitFiles) {
	        		// A missing static file is only warned about; the remaining files are still
	        		// processed.
	        		if(vFile.exists()) {
	    				InitApp vInitApp = new InitApp();
	    				vInitApp.setInitFileUrl(vFile.toURI().toURL());
	    				vInitApp.initApplication();
	        		} else {
	        			LogMgr.publishException("Static init file not found : " + vFile, ILogMsg.LogType.Warning);
	        		}
	        	}
	        }
	        
	        //Fichiers d'init de univers
	        fUniverses = new ArrayList<IUniverse.IUniverseInternal>();
	        String vUniversePaths = vServletContext.getInitParameter(INITPARAM_KEY_InitAppUniversePath);
	        if(vUniversePaths != null) {
	        	List<File> vInitFiles = getFiles(vUniversePaths, vWebInfRootFile);
	        	for (File vFile : vInitFiles) {
	        		if(!vFile.exists()) {
	        			LogMgr.publishException("Universe init file not found : " + vFile, ILogMsg.LogType.Warning);
	        			continue;
	        		}
					// Each universe file gets its own loader, but all loaders share the same
					// context object.
					UniverseLoader vLoader = new UniverseLoader(fSharedUniverseContext);
					vLoader.getContext().getProps().put(PROPKEY_servletContext, vServletContext);
					vLoader.setCurrentSrc(FsMiniFactory.newNodeFromCanonicalFile(vFile, false));
					InputStream vIn = null;
					// The borrowed reader goes back to the pool in the finally block, whether
					// parsing succeeds or throws.
					XMLReader vParser = PoolXmlReader.singleton().popXmlReader(true, false);
					try {
						vIn = new FileInputStream(vFile);
						vLoader.initSaxHandlerForRoot(vParser);
						vParser.parse(new InputSource(vIn));
						IUniverse.IUniverseInternal vUniverse = vLoader.getLoadedObject();
						fUniverses.add(vUniverse);
					} catch (Exception e) {
						// Rethrowing with the file name stops loading of the remaining files and
						// jumps to the outer catch, so the universes attribute is never set.
						throw (Exception) LogMgr.addMessage(e, "Init application '"+vFile+"' failed.");
					} finally {
						PoolXmlReader.singleton().freeXmlReader(vParser);
						if(vIn != null) {
							vIn.close();
						}
					}
	        	}
	        }
			//Mise en service des universes
			vServletContext.setAttribute(ATTRIBUTE_KEY_ScUniverses, fUniverses);
		} catch(Exception e) {
			// The failure is only logged, so the webapp still starts and servlets find no
			// universes attribute.
			LogMgr.publishException(e, "Init Scenari webapp in " + InitAppContextListener.class.getName() + " failed");
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent pCtxEvent) {
		if(fUniverses == null) {//Si exception dans le contextInitialize
			return;
		}
		for(IUniverse.IUniverseInternal vUniverse : fUniverses) {
			try {
				vUniverse.killUniverse();
			} catch(Exception e) {
				LogMgr.publishException(e);
			}
		}
		//couper les abonnements
		if(LogMgr.class.getClassLoader() == pCtxEvent.getServletContext().getClassLoader()) {
			LogMgr.unsubscribeAll(true); //true pour fermer les flux
		}
		
	}
	
	/**
	 * Must be called before contextInitialized to affect the loaders.
	 */
	public void setSharedUniverseContext(UniverseLoaderContext pContext) {
		fSharedUniverseContext = pContext;
	}
	
	/**
	 * Splits pPaths on ';', skips empty segments and canonicalises each path against pFrom; a path
	 * that fails is logged and dropped. Example: "a.xml;;b.xml;" yields a.xml and b.xml, with the
	 * empty segments at index 6 and after the final ';' skipped.
	 */
	protected List<File> getFiles(String pPaths, File pFrom) {
		ArrayList<File> vFiles = new ArrayList<File>();
		int vStart = 0;
		int vEnd = pPaths.indexOf(';');
		do {
    		String vPath = vEnd >= 0 ? pPaths.substring(vStart, vEnd) : pPaths.substring(vStart);
			if(vPath.length() > 0) { //Permet de passer le separateur ';' final
				try {
					vFiles.add(new File(pFrom, vPath).getCanonicalFile());
				} catch(Exception e) {
					LogMgr.publishException(e, "Init file paths '" + pPaths + "' defined in webapp not well formed.");					
				}
			}
			// Once vEnd is -1, vStart becomes 0, which ends the loop right after the last segment;
			// without any ';' the whole string is the only segment.
			vStart = vEnd + 1;
			if(vEnd >= 0) {
				vEnd = pPaths.indexOf(';', vStart);
			}
        } while(vStart > 0);
		return vFiles;
	}
}
