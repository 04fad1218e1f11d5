/*
 * Keeps the registry of installed skin packs. Each pack is a zip archive with a .skinpack suffix
 * in the data directory, unpacked into a folder of the same name under the working directory.
 * startSvc must run after the directories are set: it unpacks missing folders, registers every
 * archive and deletes working folders that have no archive. installSkinPack and deleteSkinPack
 * change the registry under a lock on fSkinPacks and then notify listeners. Readers use the
 * fSkinPacksFrozen snapshot, which is replaced after each change, while fLastSkinPacks keeps the
 * highest-version pack for each skin set code.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.wsptype.IWspType;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class SvcSkinPack extends SvcBase {

	public static final String SVCCODE_skinPack = "skinPack";

	protected File fDatasDir;
	protected File fWorkingDir;
	/**
	 * Working list of packs, and also the lock object that guards both this list and
	 * fLastSkinPacks.
	 */
	protected ArrayList<SkinPack> fSkinPacks = new ArrayList<SkinPack>();
	/**
	 * Copy of fSkinPacks taken after every change, so getSkinPacks and getSkinPack can read it
	 * without locking; volatile so other threads see the newest copy.
	 */
	protected volatile ArrayList<SkinPack> fSkinPacksFrozen;
	
	/**
	 * Maps a skin set code to its newest pack; when versions are equal, the pack added last wins.
	 */
	protected Map<String, SkinPack> fLastSkinPacks = new HashMap<>();
	
	/**
	 * Adds only the newest pack of each skin set code, and only when it accepts the given
	 * workspace type; an existing entry under the same code in pMapAppend is overwritten.
	 */
	public void fillSkinSetsForWspType(Map<String, ISkinSet> pMapAppend, IWspType pWspType) {
		synchronized (fSkinPacks) {
			for (SkinPack vPack : fLastSkinPacks.values()) {
				if(vPack.isAvailableFor(pWspType)) {
					pMapAppend.put(vPack.getSkinSetCode(), vPack);
				}
			}
		}	
	}
	

	
	public interface ISkinPackListener {
		void onSkinPackUpdates(SkinPack pSkinPack);
	}
	
	protected SecuredBag<ISkinPackListener> fListeners = new SecuredBag<ISkinPackListener>();
	
	public List<SkinPack> getSkinPacks() {
		return fSkinPacksFrozen;
	}
	
	public void addListener(ISkinPackListener pListener) {
		fListeners.add(pListener);
	}
	
	public void removeListener(ISkinPackListener pListener) {
		fListeners.remove(pListener);
	}
	
	@Override
	public ISvcDialog newDialog() {
		return new SvcSkinPackDialog(this);
	}
	
	@Override
	public void startSvc() {
		fDatasDir.mkdirs();
		if(fWorkingDir == null) fWorkingDir = new File(fDatasDir,"work");
		fWorkingDir.mkdirs();
		// Both listings are taken before any unzip, so vWorkNames only holds folders present at
		// start. Each name matched to an archive is nulled out, and the names left afterwards are
		// deleted as obsolete.
		File[] vDatasFiles = fDatasDir.listFiles();
		String[] vWorkNames = fWorkingDir.list();
		if(vDatasFiles != null) {
			for (File vPackFile : vDatasFiles) {
				String vFileName = vPackFile.getName();
				if(vFileName.endsWith(".skinpack")) {
					File vWorkDir = new File(fWorkingDir, vFileName);
					// An existing folder is reused as is; otherwise whatever sits at that path is
					// removed and the archive is unpacked again. Any unzip failure stops the whole
					// start.
					if(!vWorkDir.isDirectory()) {
						try {
							FileUtils.tryDeleteFiles(vWorkDir, 3);
							unzipSkinPack(vPackFile, vWorkDir);
						} catch (Exception e) {
							throw LogMgr.wrapMessage(e,"Unable to unzip skinPack '"+vPackFile+"' in '"+vWorkDir+"'.");
						}
					}
					if(vWorkNames != null) {
						int vIdx = ArrayUtils.indexOf(vWorkNames, vFileName);
						if(vIdx >= 0) vWorkNames[vIdx] = null;
					}
					SkinPack vPack = SkinPack.parseSkinPack(vPackFile, vWorkDir);
					addSkinPack(vPack);
				}
			}
		}
		if(vWorkNames != null) {
			for (String vWorkName : vWorkNames) {
				if(vWorkName != null) {
					if(!FileUtils.tryDeleteFiles(new File(fWorkingDir, vWorkName), 3)) {
						LogMgr.publishTrace("Delete obsolete working directory for skinPack failed : %s", ILogMsg.LogType.Warning, new File(fWorkingDir, vWorkName));
					}
				} 
			}
		}
		// addSkinPack already refreshes the snapshot for each pack; this line also covers the case
		// of no archives, leaving an empty list.
		fSkinPacksFrozen = new ArrayList<SkinPack>(fSkinPacks);
	}
	
	public SkinPack installSkinPack(InputStream pIn) {
		File vPackFile = null;
		File vWorkDir = null;
		try {
			// The temporary name ends in .skinpack, so startSvc picks the archive up again after a
			// restart, and its working folder reuses that name.
			vPackFile = Files.createTempFile(fDatasDir.toPath(), "", ".skinpack").toFile(); 
			try(OutputStream vOut = new FileOutputStream(vPackFile)) {
				StreamUtils.write(pIn, vOut);
			}
			vWorkDir = new File(fWorkingDir, vPackFile.getName());
			unzipSkinPack(vPackFile, vWorkDir);
			SkinPack vResult = SkinPack.parseSkinPack(vPackFile, vWorkDir);
			// The pack is registered and listeners are told only after this check passes. Any
			// failure up to here deletes both the archive and its folder and rethrows a wrapped
			// exception.
			vResult.checkSecurityPath();
			addSkinPack(vResult);
			dispatchUpdates(vResult);
			return vResult;
		} catch (Exception e) {
			if(vPackFile != null) FileUtils.tryDeleteFiles(vPackFile,5);
			if(vWorkDir != null) FileUtils.tryDeleteFiles(vWorkDir,5);
			throw LogMgr.wrapMessage(e,"Install skinPack failed.");
		}
	}
	
	
	protected void addSkinPack(SkinPack pSkinPack) {
		synchronized (fSkinPacks) {
			// A pack equal to the new one per SkinPack.equals is replaced. Its archive is deleted
			// first, and if that fails the exception leaves the list unchanged.
			int vOldIdx = fSkinPacks.indexOf(pSkinPack);
			if(vOldIdx >= 0) {
				SkinPack vOldPack = fSkinPacks.get(vOldIdx);
				if(!FileUtils.tryDeleteFiles(vOldPack.fFilePack,5)) {
					throw new ScException("SkinPack with same code and version can not be deleted : " + vOldPack.fFilePack);					
				}
				fSkinPacks.remove(vOldIdx);
			}
			fSkinPacks.add(pSkinPack);
			
			SkinPack vLast = fLastSkinPacks.get(pSkinPack.getSkinSetCode());
			if(vLast != null) {
				// Ties go to the new pack: with a stored version 3, a new version 3 or 4 takes its
				// place, while a version 2 does not.
				if(vLast.getSkinSetVersion() <= pSkinPack.getSkinSetVersion()) {
					fLastSkinPacks.put(pSkinPack.getSkinSetCode(), pSkinPack);
				}
			} else {
				fLastSkinPacks.put(pSkinPack.getSkinSetCode(), pSkinPack);
			}
			
			fSkinPacksFrozen = new ArrayList<SkinPack>(fSkinPacks);
		}
	}
	
	
	protected void unzipSkinPack(File pPackFile, File pWorkDir) throws Exception, IOException, FileNotFoundException, ZipException {
		pWorkDir.mkdir();
		// The separator is appended so the prefix test rejects sibling folders. With work dir
		// /w/a.skinpack, entry ../a.skinpack2/x resolves to /w/a.skinpack2/x, which starts with
		// /w/a.skinpack but not with /w/a.skinpack/.
		String vWorkDirPath = pWorkDir.getCanonicalPath() + File.separator;
		try (ZipFile vZipFile = new ZipFile(pPackFile)) {	
			Enumeration<? extends ZipEntry> vEnum = vZipFile.entries();
			while (vEnum.hasMoreElements()) {
				ZipEntry vEntry = vEnum.nextElement();
				// Directory entries are skipped; folders are created from each file's parent path
				// instead.
				if (!vEntry.getName().endsWith("/")) {
					File vFile = new File(pWorkDir, vEntry.getName());
					// Refuse entries resolving outside the working directory
					if (!vFile.getCanonicalPath().startsWith(vWorkDirPath)) {
						throw new ScException("Invalid entry in skinPack : " + vEntry.getName());
					}
					vFile.getParentFile().mkdirs();
					try (OutputStream vFOut = new FileOutputStream(vFile)) {
						StreamUtils.write(vZipFile.getInputStream(vEntry), vFOut);
					}
				}
			}
		}
	}
	
	
	public void setDatasDir(File pDatasDir) {
		fDatasDir = pDatasDir;
	}
	
	public void setWorkingDir(File pWorkingDir) {
		fWorkingDir = pWorkingDir;
	}
	
	

	public SkinPack getSkinPack(String pSkinPackId) {
		// Scans the snapshot without locking and returns null when no pack has that id.
		for (SkinPack vPack : fSkinPacksFrozen) {
			if(vPack.getSkinPackId().equals(pSkinPackId)) return vPack;
		}
		return null;
	}

	public void deleteSkinPack(String pSkinPackId) {
		SkinPack vFoundPack = null;
		synchronized (fSkinPacks) {
			for (int i = 0; i < fSkinPacks.size(); i++) {
				SkinPack vPack = fSkinPacks.get(i);
				if(vPack.getSkinPackId().equals(pSkinPackId)) {
					vFoundPack = vPack;
					// Only the first pack with the id is removed. If its archive cannot be
					// deleted, an exception is thrown and nothing changes.
					if(!FileUtils.tryDeleteFiles(vPack.fFilePack, 5)) {
						throw new ScException("delete SkinPack failed : " + vPack.fFilePack);						
					}
					fSkinPacks.remove(i);
					fSkinPacksFrozen = new ArrayList<SkinPack>(fSkinPacks);
					//prépare un nouveau last si besoin
					SkinPack vPreviousLast = fLastSkinPacks.get(vPack.getSkinSetCode());
					// A new newest pack is picked only when the removed pack was the stored one.
					// The strict comparison keeps the earliest of equal versions: remaining
					// versions 2, 5, 5 give the first 5. With none left, the code is dropped.
					if(vPreviousLast == vPack) {
						String vCode = vPack.getSkinSetCode();
						vPreviousLast = null;
						for (SkinPack vSkinPack : fSkinPacks) {
							if(vSkinPack.getSkinSetCode().equals(vCode)) {
								if(vPreviousLast == null) {
									vPreviousLast = vSkinPack;
								} else if(vPreviousLast.getSkinSetVersion() < vSkinPack.getSkinSetVersion()) {
									vPreviousLast = vSkinPack;
								}
							}
						}
						if(vPreviousLast == null) {
							fLastSkinPacks.remove(vCode);
						} else {
							fLastSkinPacks.put(vCode, vPreviousLast);
						}
					}
					break;
				}
			}
		}
		// Listeners are called after the lock is released, and only when a pack was actually
		// removed.
		if(vFoundPack != null) dispatchUpdates(vFoundPack);
	}

	protected void dispatchUpdates(SkinPack pPack) {
		// Listeners get the same call for installs and deletions; the pack argument alone does not
		// say which happened.
		for (ISkinPackListener vListener : fListeners.asFrozenList()) {
			vListener.onSkinPackUpdates(pPack);
		}
	}
	
}
