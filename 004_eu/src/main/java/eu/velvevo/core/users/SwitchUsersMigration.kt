/*
 * Runs the first case whose test predicate matches the user context, like a switch statement.
 * initFromXml builds the cases from XML: "case" compiles its "test" formula through
 * PREDICATE_FACTORY, "default" adds an always-true case, and any other element is parsed by the
 * parent handler, whose migration is attached to the latest case. The formula functions check the
 * user's granted or refused roles through IUserRolable.
 */
package eu.velvevo.core.users

import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.src.feature.paths.ISrcNodeResolver
import eu.velvevo.commons.user.IUserRolable
import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.IPredicateFactory
import eu.velvevo.commons.util.collections.PredicateFormula
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.IAdaptable
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import org.xml.sax.Attributes

class SwitchUsersMigration: IUsersMigrationInitializable {

  class Case(val cond: IPredicate<UserMigrationContext>) {
    /**
     * Set by the nested migration element that follows the case element; until then, running this
     * case throws UninitializedPropertyAccessException.
     */
    lateinit var migration: IUsersMigration
  }

  /**
   * Unset until the root element is parsed, so doMigrate must run only after initFromXml's handler
   * has started.
   */
  lateinit var cases: List<Case>

  override fun doMigrate(context: UserMigrationContext) {
    // Order matters: only the first matching case runs, so a "default" placed early shadows later
    // cases, and if nothing matches no migration runs.
    for (c in cases) {
      if (c.cond.match(context)) {
        c.migration.doMigrate(context)
        break
      }
    }
  }

  override fun initFromXml(context: IAdaptable, currentSrcNode: ISrcNodeResolver, attrs: Attributes, dataResolver: IDataResolver): IFragmentSaxHandler {
    return object : UserMigrationFragmentSaxHandler(context, currentSrcNode, dataResolver) {
      val loadingCases = ArrayList<Case>()

      override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttributes: Attributes?): Boolean {
        // Points cases at the list still being filled, so later additions show through cases
        // without another assignment.
        if (isRootElt) cases = loadingCases
        when (pLocalName) {
          "case" -> {
            val predicate = PredicateFormula.compileFormula(pAttributes!!.getValue("test"), PREDICATE_FACTORY)
            loadingCases.add(Case(predicate))
          }
          "default" -> {
            // Reuses the shared always-true predicate through an unchecked cast, so a default case
            // matches any context.
            val predicate = IPredicate.PREDICATE_TRUE as IPredicate<UserMigrationContext>
            loadingCases.add(Case(predicate))
          }
          else -> {
            super.xStartElement(pUri, pLocalName, pQName, pAttributes)
            // A nested migration element was just parsed: attach it to the last case
            userMigration?.let { loadingCases.last().migration = userMigration!!; userMigration = null }
          }
        }
        return true
      }
    }
  }

  companion object {
    /**
     * No variables are defined, so a bare word without parentheses resolves to null.
     */
    val MAP_VARIABLES: Map<String, IPredicate<UserMigrationContext>> = emptyMap()

    /**
     * Parameters are trimmed. The has* functions need every listed role, and the hasNot* functions
     * need none of them. For example, hasGrantedRoles(admin, editor) matches granted {admin,
     * editor, viewer} but not {admin}, and hasNotGrantedRoles(admin) fails for the first set.
     */
    val MAP_FUNCTIONS: Map<String, (List<CharSequence>) -> IPredicate<UserMigrationContext>> = mapOf(
      "hasGrantedRoles" to { params: List<CharSequence> -> params.map { it.trim() }.let { hasGrantedRoles -> IPredicate<UserMigrationContext> { ctx -> ctx.user.getAdapted(IUserRolable::class.java).grantedRoles.containsAll(hasGrantedRoles) } } },
      "hasNotGrantedRoles" to { params: List<CharSequence> -> params.map { it.trim() }.let { hasNotGrantedRoles -> IPredicate<UserMigrationContext> { ctx -> ctx.user.getAdapted(IUserRolable::class.java).grantedRoles.none { role -> hasNotGrantedRoles.contains(role) } } } },
      "hasRefusedRoles" to { params: List<CharSequence> -> params.map { it.trim() }.let { hasRefusedRoles -> IPredicate<UserMigrationContext> { ctx -> ctx.user.getAdapted(IUserRolable::class.java).refusedRoles.containsAll(hasRefusedRoles) } } },
      "hasNotRefusedRoles" to { params: List<CharSequence> -> params.map { it.trim() }.let { hasNotRefusedRoles -> IPredicate<UserMigrationContext> { ctx -> ctx.user.getAdapted(IUserRolable::class.java).refusedRoles.none { role -> hasNotRefusedRoles.contains(role) } } } }
    )

    // Resolves a word either as a variable (no params) or as a function call with params
    val PREDICATE_FACTORY = IPredicateFactory<UserMigrationContext> { exp, offSet, end ->
      PredicateUtils.eatWhiteSpace(exp, offSet, end)
      val word = PredicateUtils.getWord(exp, offSet, end).toString()
      PredicateUtils.eatWhiteSpace(exp, offSet, end)
      val params = PredicateUtils.getParams(exp, offSet, end)
      // Parameters select the function path, and an unknown function name makes the !! throw a
      // NullPointerException while the formula is compiled.
      if (params == null) MAP_VARIABLES[word]
      else MAP_FUNCTIONS[word]!!(params)
    }
  }
}
