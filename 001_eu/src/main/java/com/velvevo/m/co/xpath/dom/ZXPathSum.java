/*
 * Evaluates each argument expression in the XPath context, reduces every result to a number and
 * adds them up. Node sets contribute one item per node, XNumbers are added directly, and any other
 * object is converted through a string. Agent and service computors need a dialog, which is
 * fetched from the context once, at the first computor met, and reused for the rest of the call.
 * The count of summed items only changes the trace message; both outcomes return an XNumber.
 */
package com.velvevo.m.co.xpath.dom;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IServiceComputor;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;
import eu.velvevo.xml.xpath.objects.XString;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Parcours une liste de node et convertit la string value en double pour faire la somme sur tous les items.<br/>
 * Retourne 0 si aucun item n'est trouvé.
 */
public class ZXPathSum extends ZXPath {

	public static final TracePoint sTrace = TraceMgr.register(ZXPathSum.class.getName(), "Trace la fonction XPath qui calcule une somme.");

	/**
	 * Argument expressions in the order setArg receives them; the index passed to setArg is
	 * ignored, so evaluation and serialize both follow call order.
	 */
	protected List fListParam = new ArrayList(3);

	/**
	 * Rejects only the zero-argument case; any positive count is accepted.
	 */
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum == 0)
			throw new WrongNumberArgsException("1 or more");
	}

	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		fListParam.add(pArg);
	}

	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		double vSum = 0d;
		// Stays null until a computor is met, so calls with no computor never fetch a dialog.
		IDialog vDialog = null;
		int vCount = 0;
		if (fListParam != null) {
			for (int i = 0; i < fListParam.size(); i++) {
				XObject vXObj = ((Expression) fListParam.get(i)).execute(pCtx);
				if (vXObj != null) {
					// S'il s'agit d'une node
					if (vXObj instanceof XNodeSet) {
						NodeIterator vIt = ((XNodeSet) vXObj).nodeset();
						Node vNode = vIt.nextNode();
						while (vNode != null) {
							// A node that is itself an agent computor is summed through its
							// computed string, not through its DOM string value.
							if (vNode instanceof IAgentComputor) {
								if (vDialog == null)
									vDialog = wGetDialogFromCtx(pCtx);
								String vVal = ((IAgentComputor) vNode).computeAsString(vDialog, null);
								vSum += XString.castToNum(vVal);
								vCount++;
							} else {
								String vVal = hGetNodeToString(vNode);
								vSum += XString.castToNum(vVal);
								vCount++;
							}
							vNode = vIt.nextNode();
						}
					} else if (vXObj instanceof XNumber) { // Si un nombre
						// Numbers skip the string conversion that the other branches go through
						// castToNum for.
						vSum += ((XNumber) vXObj).num();
						vCount++;
					} else { // Sinon : computor ou string
						Object vObj = vXObj.object();
						if (vObj instanceof IAgentComputor) {
							if (vDialog == null)
								vDialog = wGetDialogFromCtx(pCtx);
							String vVal = ((IAgentComputor) vObj).computeAsString(vDialog, null);
							vSum += XString.castToNum(vVal);
							vCount++;
						} else if (vObj instanceof IServiceComputor) {
							if (vDialog == null)
								vDialog = wGetDialogFromCtx(pCtx);
							// Service computors return data whose string form is summed, unlike
							// agent computors, which give a string directly.
							String vVal = ((IServiceComputor) vObj).computeAsData(vDialog, null).getString();
							vSum += XString.castToNum(vVal);
							vCount++;
						} else {
							// Fallback for any other wrapped object: its toString result is what
							// castToNum receives.
							vSum += XString.castToNum(vObj.toString());
							vCount++;
						}
					}
				}
			}
		}
		if(vCount > 0) {
			if (sTrace.isEnabled())
				sTrace.publishDebug("XPath Resultat de la somme sur " + vCount + " items : " + vSum);
			return new XNumber(vSum);
		}
		else {
			if (sTrace.isEnabled())
				sTrace.publishDebug("XPath Resultat de la somme : 0 (aucun item trouvé). CurrentNode=" + pCtx.getCurrentNode());
			return new XNumber(0d);
		}
	}

	/**
	 * Writes sum(a,b,c), with a comma between arguments but none after the last.
	 */
	public void serialize(StringBuilder pOut) {
		pOut.append("sum(");
		for (int i = 0; i < fListParam.size(); i++) {
			ZXPathExtKt.serialize((Expression) fListParam.get(i), pOut);
			if (i < fListParam.size() - 1)
				pOut.append(",");
		}
		pOut.append(")");
	}
}
