/*
 * Keeps users migrations grouped by version and applies them to every writable user. initFromXml
 * returns a handler that fills migrations from "migration" elements, and migrate then runs the
 * stored versions from a given one upward.
 */
package eu.velvevo.core.users

import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.src.feature.paths.ISrcNodeResolver

import eu.velvevo.commons.user.IUserMgr
import eu.velvevo.commons.user.IUsersBrowser
import eu.velvevo.commons.user.IUsersMigrator
import eu.velvevo.commons.user.IUsersUpdater
import eu.velvevo.commons.util.lang.IAdaptable
import eu.velvevo.commons.util.xml.IFragmentSaxHandler

import java.util.LinkedList
import java.util.SortedMap

import org.xml.sax.Attributes

class UsersMigrator: IUsersMigrator {

    companion object {
        /**
         * Element names that UserMigrationFragmentSaxHandler turns straight into migration classes
         * without a type attribute.
         */
        var MAP_MIGRATIONS : Map<String, Class<out IUsersMigrationInitializable>> = mapOf(
            "switch" to SwitchUsersMigration::class.java,
            "updateRoles" to UpdateRoles::class.java
        )
    }

    /**
     * Set only when the XML root element closes, so calling migrate before that throws.
     */
    lateinit var migrations : SortedMap<Int, List<IUsersMigration>>


    /**
     * @param from: la première version de migration à appliquer.
     * @return la version suivant la dernière migration connue.
     */
    override fun migrate(from: Int, userMgr: IUserMgr): Int {
        // tailMap keeps versions equal to or above from, in ascending order. The lambda's
        // migrations is the list for one version and shadows the field.
        migrations.tailMap(from).forEach{
            (version, migrations) ->
            migrations.forEach{
                migration ->
                (userMgr.getAdapted(IUsersBrowser::class.java) as IUsersBrowser).listAllUsers().forEach{
                    user ->
                    if (! user.isReadOnly) {
                        migration.doMigrate(UserMigrationContext(user, userMgr.getAdapted(IUsersUpdater::class.java) as IUsersUpdater))
                    }
                }
            }
        }
        // Uses the whole map, so with versions 1, 2 and 3 and from = 5 nothing runs and 4 is
        // returned. An empty map throws.
        return migrations.keys.last() + 1
    }


    fun initFromXml(context: IAdaptable, currentSrcNode: ISrcNodeResolver, dataResolver: IDataResolver): IFragmentSaxHandler {
        return object : UserMigrationFragmentSaxHandler(context, currentSrcNode, dataResolver) {
            val migrationMap: MutableMap<Int, List<IUsersMigration>> = mutableMapOf()
            var migrationsList: MutableList<IUsersMigration>? = null
            var version = 0

            override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttributes: Attributes?): Boolean {
                if (pLocalName == "migration") {
                    migrationsList = LinkedList()
                    // A missing version follows the previous one: no attribute, then version="5",
                    // then no attribute again gives 1, 5 and 6.
                    version = pAttributes!!.getValue("version")?.toInt()?: (version+1)
                    return true
                } else {
                    if (super.xStartElement(pUri, pLocalName, pQName, pAttributes)) {
                        // Migrations are only accepted inside a migration element. Clearing the
                        // field lets the next element start empty.
                        migrationsList!!.add(this.userMigration!!)
                        this.userMigration = null
                        return true
                    }
                }
                return false
            }

            override fun xEndElement(pNamespaceURI: String?, pLocalName: String?, pQName: String?) {
                if (isRootElt) {
                    this@UsersMigrator.migrations = migrationMap.toSortedMap()
                }
                if (pLocalName == "migration") {
                    // A repeated version replaces the earlier list.
                    migrationMap[version] = migrationsList!!
                    migrationsList = null
                }
            }

        }
    }

}
