/*
 * Deprecated alias that behaves exactly like the Basic auth scheme loader.
 */
package eu.velvevo.commons.net.auth;

@Deprecated
public class HttpAuthSchemeLoader extends BasicAuthSchemeLoader {
}
