/*
 * Adds XML-driven setup to a migration: it reads the element's attributes and may return a SAX
 * handler for nested content, or null.
 */
package eu.velvevo.core.users

import com.velvevo.m.co.donnee.IDataResolver
import com.velvevo.src.feature.paths.ISrcNodeResolver
import eu.velvevo.commons.util.lang.IAdaptable
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import org.xml.sax.Attributes

interface IUsersMigrationInitializable : IUsersMigration {
  fun initFromXml(context: IAdaptable, currentSrcNode: ISrcNodeResolver, attrs: Attributes, dataResolver: IDataResolver): IFragmentSaxHandler?
}
