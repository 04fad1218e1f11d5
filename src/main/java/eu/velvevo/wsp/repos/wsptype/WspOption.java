package eu.velvevo.wsp.repos.wsptype;

/** An option of a workspace type: a wsptype.xml whose root is wspOption. */
public class WspOption extends WspType {
}
