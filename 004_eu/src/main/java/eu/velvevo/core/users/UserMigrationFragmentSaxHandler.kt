/*
 * Builds a users migration from one XML element, trying three ways in order: a name known to
 * UsersMigrator.MAP_MIGRATIONS, then a "type" attribute, then a "class" attribute. Each way
 * creates the object through its no-argument constructor, and the result is left in userMigration
 * for the calling handler to take.
 */
package eu.velvevo.core.users

import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.src.feature.paths.ISrcNodeResolver

import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.commons.util.lang.IAdaptable
import eu.velvevo.commons.util.xml.BeanLoader
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase

import org.xml.sax.Attributes

open class UserMigrationFragmentSaxHandler(context: IAdaptable, val srcNodeResolver: ISrcNodeResolver, val dataResolver: IDataResolver) : FragmentSaxHandlerBase(context) {
    var userMigration: IUsersMigration? = null

    protected override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttributes: Attributes?): Boolean {
        fun initMgr(migr: IUsersMigrationInitializable) {
            // Attributes are required on this path. A non-null handler returned by the migration
            // is hooked to the reader, so child elements configure that migration.
            migr.initFromXml(context, srcNodeResolver, pAttributes!!, dataResolver)?.let {
                saxHandler ->
                saxHandler.initSaxHandlerForChildren(fXMLReader)
            }
            // Throws ClassCastException if the initializable class does not also implement
            // IUsersMigration.
            userMigration = migr as IUsersMigration
        }
        // 1 - On peut annoncer un "Migration" connu via la map des Mappings.
        (UsersMigrator.MAP_MIGRATIONS[pLocalName]?.getDeclaredConstructor()?.newInstance())?.also { initMgr(it) }?: run {
            // 2 - Ou annoncer explicitement un migr.
            pAttributes?.getValue("type")?.let {
                initMgr(ClassLoading.forName(it).getDeclaredConstructor().newInstance() as IUsersMigrationInitializable)
            }?:run {
                // 3 - Aussi, via class directe.
                pAttributes?.getValue("class")?.let {
                    userMigration =
                        (BeanLoader<Any>().setRootObject(ClassLoading.forName(it).getDeclaredConstructor().newInstance(), null).apply { setContext(this@UserMigrationFragmentSaxHandler.context) }.apply {
                            initSaxHandlerForChildren(fXMLReader)
                        }.loadedObject) as IUsersMigration?
                }
            }

        }
        // The result reflects the field rather than this call alone, which is why callers clear
        // userMigration after taking it.
        return userMigration != null
    }

}
