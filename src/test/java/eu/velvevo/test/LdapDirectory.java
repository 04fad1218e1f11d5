package eu.velvevo.test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * STAND-IN, not part of the program: an LDAP directory in memory (UnboundID LDAP SDK) on 127.0.0.1,
 * for the remote users of the universes ldapDn and ldapSearch.
 * <ul>
 * <li>uid=jdoe,ou=people,dc=example,dc=com, password "secret" (John Doe);</li>
 * <li>uid=asmith,ou=staff,ou=people,dc=example,dc=com, password "pass2" (Ann Smith): one level
 * down, found by a search but not by the DN pattern uid={0},ou=people,...;</li>
 * <li>the reader cn=reader,dc=example,dc=com, password {@link #READER_PWD}, allowed to search.</li>
 * </ul>
 * Run: {@code java -cp ~/.m2/repository/com/unboundid/unboundid-ldapsdk/7.0.6/unboundid-ldapsdk-7.0.6.jar
 * src/test/java/eu/velvevo/test/LdapDirectory.java [port]} (default port 10389).
 */
public class LdapDirectory {

  public static final String READER_PWD = "readerPwd";

  public static void main(String[] pArgs) throws Exception {
    // The optional first argument is the port; 10389 is the default.
    InMemoryDirectoryServer vServer = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 10389);
    System.out.println("LDAP stand-in on ldap://127.0.0.1:" + vServer.getListenPort());
  }

  /** Starts the directory on 127.0.0.1:pPort (0: a free port); close it with shutDown(true). */
  public static InMemoryDirectoryServer start(int pPort) throws Exception {
    InMemoryDirectoryServerConfig vConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // The reader can bind with these credentials without an entry in the tree.
    vConfig.addAdditionalBindCredentials("cn=reader,dc=example,dc=com", READER_PWD);
    // A null socket factory gives plain LDAP. Port 0 takes a free port, which getListenPort()
    // reports.
    vConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), pPort, null));
    InMemoryDirectoryServer vServer = new InMemoryDirectoryServer(vConfig);
    // Entries are added parent first, because an entry whose parent is missing cannot be added.
    vServer.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    vServer.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
    vServer.add("dn: ou=staff,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: staff");
    vServer.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
        "sn: Doe", "userPassword: secret");
    // This entry sits under ou=staff, so a subtree search finds it but the pattern
    // uid={0},ou=people,... does not.
    vServer.add("dn: uid=asmith,ou=staff,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson", "uid: asmith",
        "cn: Ann Smith", "sn: Smith", "userPassword: pass2");
    // Listening starts only after the whole tree is in place, so clients never see it half built.
    vServer.startListening();
    return vServer;
  }
}
