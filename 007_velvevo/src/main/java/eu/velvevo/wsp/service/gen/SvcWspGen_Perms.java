package eu.velvevo.wsp.service.gen;

import com.velvevo.m.ge.generator.Gen_Perms;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.pack.Pack_Perms;

/** Liste des permissions pour le service. */
public interface SvcWspGen_Perms{
  
  /** L'utilisateur a le droit de telecharger une publication de la ressource */
  IPermission Download = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Download", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit de telecharger une publication sur un chemin d'acces custom */
  IPermission Download_customDestPath= PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Download.customDestPath", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit de generer une publication de la ressource */
  IPermission Generate= PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate", Gen_Perms.generate, ISrcNode.PERM_APPLY_ON);
 
  /** L'utilisateur a le droit de generer une publication sur un chemin d'acces custom */
  IPermission Generate_customDestPath= PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate.customDestPath", Gen_Perms.generate, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit de selectionner une skinPack differente (ou aucune) lors d'une demande de publication */
  IPermission Generate_customSkinPath= PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate.customSkinPath", Node_Perms.read_node, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit de recuperer les informations liees a une publication */
  IPermission GetGenInfo = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#GetGenInfo", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit de recuperer les informations liees a une publication sur un chemin d'acces custom */
  IPermission GetGenInfo_customDestPath= PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#GetGenInfo.customDestPath", Gen_Perms.read_gen, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit d'installer une generation de la ressource comme un package ayant le role "skinPack" */
  IPermission InstallGenAsPack_skinPack = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#InstallGenAsPack.skinPack", Pack_Perms.install_wspPack, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit d'installer une generation de la ressource comme un package ayant le role "wspPack" */
  IPermission InstallGenAsPack_wspPack = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#InstallGenAsPack.wspPack", Pack_Perms.install_wspPack, ISrcNode.PERM_APPLY_ON);
  
  /** L'utilisateur a le droit de (re)stocker les extrasInfos liees a une publication */
  IPermission UpdateExtrasInfos = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#UpdateExtrasInfos", Gen_Perms.generate, ISrcNode.PERM_APPLY_ON);
  
}
