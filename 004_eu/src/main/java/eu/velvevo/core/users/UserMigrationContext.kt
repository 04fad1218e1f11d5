/*
 * Pairs the user being migrated with the updater that saves changes.
 */
package eu.velvevo.core.users

import eu.velvevo.commons.user.IUser
import eu.velvevo.commons.user.IUsersUpdater

class UserMigrationContext(val user: IUser, val updater: IUsersUpdater)
