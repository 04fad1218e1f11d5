/*
 * XPath extension function that finds an agent by model code, takes its child agent "xhtmlContent"
 * and returns that child's computed string. setArg stores up to three argument expressions by
 * position, and xExecute evaluates them lazily against the current context. A non-empty axis value
 * is joined to the code with "_A" before lookup. An empty code, a missing agent, a child that
 * cannot compute or an empty result all give the empty string.
 */
package eu.velvevo.modeling.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;
import eu.velvevo.core.agt.IAgtDialog;

/**
 * Return the result of the internal process named "xhtmlContent" of the discriminator agent.<br/>
 * <p>
 * Signatures<br/>
 *  - String getContent(discriminatorCode, externalKey, argument)<br/>
 *  - External key is optional<br/>
 *  - If there is an argument, it will be the result of the argument expression.
 */
public class XPathGetContent extends ZXPath{
	protected Expression fCodeModel = null;
	protected Expression fAxis = null;
	Expression fArgument = null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException{
		// Only the upper bound is enforced; with no first argument the result is the empty string.
		if(pArgNum > 3) throw new WrongNumberArgsException("1, 2 or 3");
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(0 == pArgNum) fCodeModel = pArg;
		else if (1 == pArgNum) fAxis = pArg;
		else if (2 == pArgNum) fArgument = pArg;
		else throw new WrongNumberArgsException("1, 2 or 3");
	}
	
	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		String vCdModel = fCodeModel != null ? fCodeModel.execute(pCtx).str() : null;
		if(vCdModel != null && vCdModel.length() > 0){
			String vAxis = fAxis != null ? fAxis.execute(pCtx).str() : null;
			if(vAxis != null && vAxis.length() > 0) {
				// Capacity matches the joined length exactly, e.g. code "m" and axis "x" give
				// "m_Ax", 4 chars.
				StringBuilder vBuf = new StringBuilder(vCdModel.length() + vAxis.length() + "_A".length());
				vBuf.append(vCdModel);
				vBuf.append("_A");
				vBuf.append(vAxis);
				vCdModel = vBuf.toString();
			}
			IAgtDialog vDialog = (IAgtDialog)wGetDialogFromCtx(pCtx);
			IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef(vCdModel, vDialog.getContext());
			if (vAgent != null) {
				vAgent = vAgent.getAgtChild("xhtmlContent");
			}
			if (vAgent != null && vAgent instanceof IAgentComputor) {
				Object vParams = null;
				// The argument is evaluated only once a computing agent is found, and its raw
				// object value is passed on.
				if(fArgument != null) {
					vParams =  fArgument.execute(pCtx).object();
				}
				String vRes = ((IAgentComputor)vAgent).computeAsString(vDialog, vParams);
				// A null or empty computed string maps to XString.EMPTYSTRING.
				if(vRes != null && vRes.length() > 0){
					return new XString(vRes);
				}
			}
		}
		return XString.EMPTYSTRING;
	}
}
