/*
 * Reads and writes role specifications for the nodes of a workspace, held in one properties file.
 * Every Node view reads and changes the same in-memory Properties, which are loaded on first use.
 * Changes stay in memory until some Node calls saveRolesSpecif, which then writes the entries of
 * all nodes.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.IRolesSpecifier;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.ThreadUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The roles specified on the nodes of a workspace, kept in a file of its private data (keys
 * "uri|account|allow" or "uri|account|deny", values the roles separated by commas). The roles of
 * the current user on a node are those on its parent (the roles of the user at the root), plus the
 * roles allowed to him on the node, minus the roles denied.
 */
public class WspRoles {

  protected ISrcNode fFile;
  protected Properties fProps;

  public WspRoles(ISrcNode pFile) {
    fFile = pFile;
  }

  /**
   * Loads lazily under this object's lock. A file whose content status is not 1 gives empty
   * properties, and read errors become unchecked exceptions.
   */
  protected synchronized Properties xProps() {
    if (fProps == null) {
      fProps = new Properties();
      if (fFile.getContentStatus() == 1) {
        try (InputStream vIn = fFile.newInputStream(false)) {
          fProps.load(vIn);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    return fProps;
  }

  public Node forUri(String pUri) {
    return new Node(pUri);
  }

  /** The roles of one node. */
  public class Node implements IRolesSpecifier, IRolesCurrentUser {
    protected String fUri;

    protected Node(String pUri) {
      fUri = pUri;
    }

    protected List<String> xGet(String pAccount, String pKind) {
      // For uri "/a", account "acc1" and kind "allow", the key "/a|acc1|allow" with value "r1,r2"
      // gives [r1, r2]; a missing key gives null.
      String vRoles = xProps().getProperty(fUri + '|' + pAccount + '|' + pKind);
      return vRoles == null ? null : Arrays.asList(vRoles.split(","));
    }

    protected void xSet(String pAccount, String pKind, List<String> pRoles) {
      String vKey = fUri + '|' + pAccount + '|' + pKind;
      // A null or empty list removes the key rather than storing an empty value.
      if (pRoles == null || pRoles.isEmpty()) xProps().remove(vKey);
      else xProps().setProperty(vKey, String.join(",", pRoles));
    }

    @Override
    public Collection<String> getDeclaredUsers() {
      TreeSet<String> vResult = new TreeSet<>();
      for (String vKey : xProps().stringPropertyNames()) {
        // The account is the second part of each key, and the TreeSet keeps each account once, in
        // sorted order.
        String[] vParts = vKey.split("\\|");
        if (vParts[0].equals(fUri)) vResult.add(vParts[1]);
      }
      return vResult;
    }

    @Override
    public List<String> getAllowedRoles(String pAccount) {
      return xGet(pAccount, "allow");
    }

    @Override
    public List<String> getDeniedRoles(String pAccount) {
      return xGet(pAccount, "deny");
    }

    @Override
    public void setAllowedRoles(String pAccount, List<String> pRoles) {
      xSet(pAccount, "allow", pRoles);
    }

    @Override
    public void setDeniedRoles(String pAccount, List<String> pRoles) {
      xSet(pAccount, "deny", pRoles);
    }

    @Override
    public void saveRolesSpecif() throws Exception {
      synchronized (WspRoles.this) {
        // A file whose content status is -1 is created before the properties are written.
        if (fFile.getContentStatus() == -1) fFile.createAsFile();
        try (OutputStream vOut = fFile.newOutputStream(false)) {
          xProps().store(vOut, null);
        }
      }
    }

    @Override
    public RolesSet getInheritedRoles() {
      // For "/a/b", the recursion starts from the user's roles at "", then applies the
      // specifications of "" and then those of "/a"; the ones on "/a/b" itself are not applied
      // here.
      if (fUri.isEmpty()) return RolesSet.initUserRoles(ThreadUser.getUser());
      RolesSet vResult = forUri(fUri.substring(0, fUri.lastIndexOf('/'))).getInheritedRoles();
      forUri(fUri.substring(0, fUri.lastIndexOf('/'))).overrideRoles(vResult);
      return vResult;
    }

    @Override
    public void overrideRoles(RolesSet pDest) {
      String vAccount = ThreadUser.getUserAccount();
      if (vAccount == null) return;
      // Allowed roles are added before denied ones are removed, so a role that is both allowed and
      // denied ends up absent. With no current account the set is left unchanged.
      List<String> vAllowed = getAllowedRoles(vAccount);
      if (vAllowed != null) pDest.addAll(vAllowed);
      List<String> vDenied = getDeniedRoles(vAccount);
      if (vDenied != null) pDest.removeAll(new ArrayList<>(vDenied));
    }
  }
}
