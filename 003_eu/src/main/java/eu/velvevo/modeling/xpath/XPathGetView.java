/*
 * XPath extension function that finds an agent by model code and returns the computed string of
 * the child agent named by a view argument. setArg stores up to four argument expressions by
 * position, with view first, then code, axis and argument. xExecute evaluates them against the
 * current context. A non-empty axis is appended to the code after "_A", e.g. view "summary", code
 * "m" and axis "x" select child "summary" of agent "m_Ax". An empty code, a missing agent or
 * child, a child that cannot compute or an empty result give the empty string.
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
 * Return the result of the internal process built from view and discriminator.<br/>
 * The pattern of the execution is vDiscrimId + externalKey if exist. vViewName.computeAsString(dialog, argument)
 * <p>
 * Signatures<br/>
 *  - String getView(viewName, discriminatorCode, externalKey, argument) 
 *  - External key is optional<br/>
 */
public class XPathGetView extends ZXPath{
	protected Expression fView = null;
	protected Expression fCodeModel = null;
	protected Expression fAxis = null;
	Expression fArgument = null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException{
		// Only the upper bound is checked, so calls with fewer arguments pass here.
		if(pArgNum > 4) throw new WrongNumberArgsException("2, 3 or 4");
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(0 == pArgNum) fView = pArg;
		else if(1 == pArgNum) fCodeModel = pArg;
		else if (2 == pArgNum) fAxis = pArg;
		else if (3 == pArgNum) fArgument = pArg;
		else throw new WrongNumberArgsException("2, 3 or 4");
	}
	
	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		String vCdModel = fCodeModel != null ? fCodeModel.execute(pCtx).str() : null;
		if(vCdModel != null && vCdModel.length() > 0){
			String vAxis = fAxis != null ? fAxis.execute(pCtx).str() : null;
			// The view is evaluated only when the code is non-empty, and it names the child agent
			// taken below.
			String vView = fView != null ? fView.execute(pCtx).str() : null;
			if(vAxis != null && vAxis.length() > 0) {
				StringBuilder vBuf = new StringBuilder(vCdModel.length() + vAxis.length() + "_A".length());
				vBuf.append(vCdModel);
				vBuf.append("_A");
				vBuf.append(vAxis);
				vCdModel = vBuf.toString();
			}
			IAgtDialog vDialog = (IAgtDialog)wGetDialogFromCtx(pCtx);
			IAgent vAgent = vDialog.getContextAgtProvider().getAgtPrincByRef( vCdModel, vDialog.getContext());
			if (vAgent != null) {
				vAgent = vAgent.getAgtChild( vView);
			}
			if (vAgent != null && vAgent instanceof IAgentComputor) {
				Object vParams = null;
				if(fArgument != null) {
					// Evaluated only after a computing child is found; its raw object value
					// becomes the compute parameter.
					vParams =  fArgument.execute(pCtx).object();
				}
				String vRes = ((IAgentComputor)vAgent).computeAsString(vDialog, vParams);
				if(vRes != null && vRes.length() > 0){
					return new XString(vRes);
				}
			}
		}
		return XString.EMPTYSTRING;
	}
}
