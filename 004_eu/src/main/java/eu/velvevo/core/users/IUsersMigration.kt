/*
 * A single migration step, run against one user's migration context.
 */
package eu.velvevo.core.users

interface IUsersMigration {
    fun doMigrate(context: UserMigrationContext)
}
