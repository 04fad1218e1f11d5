/*
 * Adds and removes granted and refused roles for one user, with role lists read from four XML
 * attributes. doMigrate merges the current roles with the additions, then applies the removals. It
 * sends only the changed lists to the updater, and it sends nothing when no change is configured.
 */
package eu.velvevo.core.users

import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.src.feature.paths.ISrcNodeResolver
import eu.velvevo.commons.user.IUserRolable
import eu.velvevo.commons.util.lang.IAdaptable
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import org.xml.sax.Attributes

class UpdateRoles : IUsersMigrationInitializable {
	lateinit var addGrantedRoles: Set<String>

  lateinit var removeGrantedRoles: Set<String>

  lateinit var addRefusedRoles: Set<String>

  lateinit var removeRefusedRoles: Set<String>

  override fun doMigrate(context: UserMigrationContext) {
    val user = context.user.getAdapted(IUserRolable::class.java)
    val properties = HashMap<String, Any>()
    // If both sets are empty, the granted list is left out of the update and is not rewritten.
    if (addGrantedRoles.isNotEmpty() || removeGrantedRoles.isNotEmpty()) {
      val granted = HashSet<String>()
      granted.addAll(user.grantedRoles)
      granted.addAll(addGrantedRoles)
      // Removal follows addition, so a role in both sets ends up absent: current {a}, add {b},
      // remove {b} gives {a}.
      granted.removeAll(removeGrantedRoles)
      properties[IUserRolable.PROP_grantedRoles] = granted.toList()
    }
    if (addRefusedRoles.isNotEmpty() || removeRefusedRoles.isNotEmpty()) {
      val refused = HashSet<String>()
      refused.addAll(user.refusedRoles)
      refused.addAll(addRefusedRoles)
      refused.removeAll(removeRefusedRoles)
      properties[IUserRolable.PROP_refusedRoles] = refused.toList()
    }
    if (properties.isNotEmpty()) {
      context.updater.updateUser(context.user.account, properties)
    }
  }

  override fun initFromXml(context: IAdaptable, currentSrcNode: ISrcNodeResolver, attrs: Attributes, dataResolver: IDataResolver): IFragmentSaxHandler? {
    // Splits on runs of whitespace or commas, so "admin, editor" gives {admin, editor}, and a
    // missing attribute gives an empty set.
    addGrantedRoles = attrs.getValue("addGrantedRoles")?.split(Regex("(\\s|,)+"))?.toSet() ?: emptySet()
    removeGrantedRoles = attrs.getValue("removeGrantedRoles")?.split(Regex("(\\s|,)+"))?.toSet() ?: emptySet()
    addRefusedRoles = attrs.getValue("addRefusedRoles")?.split(Regex("(\\s|,)+"))?.toSet() ?: emptySet()
    removeRefusedRoles = attrs.getValue("removeRefusedRoles")?.split(Regex("(\\s|,)+"))?.toSet() ?: emptySet()
    // There is no nested content to parse.
    return null
  }
}
