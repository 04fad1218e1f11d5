package com.velvevo.m.co.xpath.dom;

import org.apache.xpath.Expression;
import org.apache.xpath.NodeSet;
import eu.velvevo.xml.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Fonction xpath de scénario.
 * <p>
 * Découpe un nodeset en groupes selon une ou plusieurs expressions xpath (une string, un tableau de strings
 * ou une Map xpath/tag). Les groupes créés ont le nom d'élément associé à l'expression (par défaut subLevel).
 * Les noeuds précédant le premier groupe peuvent être regroupés dans un élément dont le tag est fourni en 3e argument.
 * </p>
 */
public class ZXPathSplitNodeSetXPath extends ZXPathGroupNodeSetXPath {

	private static String DEFAULT_GROUP_NAME = "subLevel";
	private static TagWithNsSpecifier DEFAULT_GROUP_TAGRESOLVER = new TagWithNsSpecifier(DEFAULT_GROUP_NAME);

	protected Expression fSplitExps = null;
	protected Expression fBeforeSplitTag = null;
	protected Expression fResolveMode = null;
	
	/**
	 * Mode de résolution des niveaux de groupes.<br/>
	 */
	protected enum EResolveModes {
		firstMatchLevel,//On ne groupe que sur la première expression trouvée, sans imbrication
		firstMatchLevelAndUppers,//Les groupes sont imbriqués selon l'ordre des expressions, un élément peut se retrouver englobé par plusieurs niveaux
		firstMatchLevelAndUppersStrict//idem + "strict" : on ne descend que d'un niveau à la fois
	};
	
	public ZXPathSplitNodeSetXPath() {
	}



	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Accepts 2 to 4 arguments: the node-set, the split expressions, an optional tag for nodes
		// before the first group, and an optional resolve mode.
		if (pArgNum >= 2 && pArgNum <= 4) {
		}
		else {
			throw new WrongNumberArgsException("2, 3 or 4");
		}
	}

	/**
	 * Arguments are stored by position, so each index must match the order documented in
	 * checkNumberArgs.
	 */
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum) {
			fArgList = pArg;
		}
		else if (1 == pArgNum) {
			fSplitExps = pArg;
		}
		else if (2 == pArgNum) {
			fBeforeSplitTag = pArg;
		}
		else if (3 == pArgNum) {
			fResolveMode = pArg;
		}
		else {
			throw new WrongNumberArgsException("2, 3 or 4");
		}
	}

	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		NodeSet vResultNodeSet = new NodeSet();
		// Execute les parametres.
		XObject vList = fArgList.execute(pCtx);
		// Without a third argument, nodes before the first group are copied to the root of the
		// result unwrapped.
		TagWithNsSpecifier vBeforeSplitTag = fBeforeSplitTag != null ? TagWithNsSpecifier.createIfNotEmpty(fBeforeSplitTag.execute(pCtx).str()) : null;
		XObject vLevelsExpsObj = fSplitExps.execute(pCtx);
		// The fourth argument must be an exact constant name, or valueOf throws
		// IllegalArgumentException. Without it, grouping is flat (firstMatchLevel).
		EResolveModes vResolveMode = fResolveMode != null ? EResolveModes.valueOf(fResolveMode.execute(pCtx).str()) : EResolveModes.firstMatchLevel;
		//une Map associant les expressions de découpage aux tags des groupes, l'ordre des expressions doit être déterminé (pour la priorité)
		//trois formes possibles : une map String/String, une liste ou une seule string (dans ces deux derniers cas les groupes prennent le nom par défaut)
		Map<XPath, TagWithNsSpecifier> vLevelsExpsMap;
		//Cas avec une Map
		if(Map.class.isAssignableFrom(vLevelsExpsObj.object().getClass())) {
			Map<String, String> vLevelsExps = (Map<String, String>) vLevelsExpsObj.object();
			// LinkedHashMap keeps the expressions in the caller's order, and that order sets their
			// priority.
			vLevelsExpsMap = new LinkedHashMap<XPath, TagWithNsSpecifier>(vLevelsExps.size());
			for(Map.Entry<String, String> vEntry : vLevelsExps.entrySet())
				vLevelsExpsMap.put(XPath.createXPath(vEntry.getKey().toString(), pCtx.getSAXLocator(), pCtx.getNamespaceContext(), 0), new TagWithNsSpecifier(vEntry.getValue()));
		}
		//Cas avec une liste, le tag sera celui par défaut
		else if(vLevelsExpsObj.object().getClass().isArray()) {
			Object[] vLevelsExps = (Object[]) vLevelsExpsObj.object();
			vLevelsExpsMap = new LinkedHashMap<XPath, TagWithNsSpecifier>(vLevelsExps.length);
			for(int ii=0; ii < vLevelsExps.length; ii++)
				vLevelsExpsMap.put(XPath.createXPath(vLevelsExps[ii].toString(), pCtx.getSAXLocator(), pCtx.getNamespaceContext(), 0), DEFAULT_GROUP_TAGRESOLVER);
		}
		//Cas avec une seule string
		else {
			vLevelsExpsMap = new LinkedHashMap<XPath, TagWithNsSpecifier>(1);
			vLevelsExpsMap.put(XPath.createXPath(vLevelsExpsObj.str(), pCtx.getSAXLocator(), pCtx.getNamespaceContext(), 0), DEFAULT_GROUP_TAGRESOLVER);
		}
		// Si nodeset c'est bon.
		if (vList.getType() == 4) {
			//Si la relation de parenté n'entre pas en jeu, cas facile
			if (!vResolveMode.equals(EResolveModes.firstMatchLevelAndUppers) && !vResolveMode.equals(EResolveModes.firstMatchLevelAndUppersStrict)) {
				Node vBeforeSplitNode = null;
				Node vCurrentSplitNode = null;
				XPath vSplitXpath = null;
				NodeIterator vIt = ((XNodeSet) vList).nodeset();
				Node vNode = vIt.nextNode();
				while (vNode != null) {
					pCtx.pushCurrentNode(pCtx.getDTMHandleFromNode(vNode));
					// The split expression is chosen once, from the first node matching any
					// expression, and is never reset. After that, only that expression starts
					// groups.
					if (vSplitXpath == null) {
						vSplitXpath =findFirstExp(vLevelsExpsMap, vNode, pCtx);
					}
					// Example with [self::h1] and before-tag intro, on p h1 p h1 p: intro(p),
					// subLevel(h1 p), subLevel(h1 p).
					if (vSplitXpath != null && matchExp(vSplitXpath, vNode, pCtx)) {
						TagWithNsSpecifier vSplitXpathTagNsSpecifier = vLevelsExpsMap.get(vSplitXpath);
						Element vElt = vSplitXpathTagNsSpecifier.getNsTarget() != null ? vNode.getOwnerDocument().createElementNS(vSplitXpathTagNsSpecifier.getNsTarget(), vSplitXpathTagNsSpecifier.getName()) 
											: vNode.getOwnerDocument().createElement(vSplitXpathTagNsSpecifier.getName());
						vResultNodeSet.addElement(vElt);
						// Source nodes are deep-cloned, never moved, so the input tree is left
						// unchanged.
						Node vCurrentSplitChild = vNode.cloneNode(true);
						vElt.appendChild(vCurrentSplitChild);
						vCurrentSplitNode = vElt;
					}
					else {
						// vCurrentSplitNode is never cleared, so only nodes before the first group
						// can reach the before-split or root branches.
						if (vCurrentSplitNode != null) {
							vCurrentSplitNode.appendChild(vNode.cloneNode(true));
						} else if(vBeforeSplitTag != null) {
							if(vBeforeSplitNode == null) {
								vBeforeSplitNode = vBeforeSplitTag.getNsTarget() != null ? vNode.getOwnerDocument().createElementNS(vBeforeSplitTag.getNsTarget(), vBeforeSplitTag.getName())
													:	vNode.getOwnerDocument().createElement(vBeforeSplitTag.getName());
								vResultNodeSet.addElement(vBeforeSplitNode);
							}
							vBeforeSplitNode.appendChild(vNode.cloneNode(true));
						} else {
							vResultNodeSet.addElement(vNode.cloneNode(true));
						}
					}
					pCtx.popCurrentNode();
					vNode = vIt.nextNode();
				}
				// Release the iterator once the node-set has been walked.
				vIt.detach();
				return new org.apache.xpath.objects.XNodeSetForDOM((org.w3c.dom.NodeList) vResultNodeSet, pCtx);
			}
			else {
				//Si la relation de parenté doit être conservée 
				Node vBeforeSplitNode = null;
				//vSplitNodesStack doit garder à jour les nodes qui ont été des splitNode, et doit être accompagnée sur les opérations de push et pop de vSplitXpathsStack
				Stack<Node> vSplitNodesStack = new Stack<Node>();
				Stack<XPath> vSplitXpathsStack = new Stack<XPath>();
				ArrayList<XPath> vCurrentXpathStruct = new ArrayList<XPath>();
				NodeIterator vIt = ((XNodeSet) vList).nodeset();
				Node vNode = vIt.nextNode();
				while (vNode != null) {
					pCtx.pushCurrentNode(pCtx.getDTMHandleFromNode(vNode));

					// The top of the XPath stack is the current level. It is null when no group is
					// open.
					XPath vCurrentSplitXPath = !vSplitXpathsStack.isEmpty() ? vSplitXpathsStack.peek() : null;
					//On cherche un match d'un niveau plus bas
					XPath vNodeSplitXpath = findFirstExpAfter(vCurrentSplitXPath, vLevelsExpsMap, vNode, pCtx); 
					//Et si on trouve pas, des matchs à l'identique dans la stack (à partir du sommet)
					if(vNodeSplitXpath == null) {
						//On travaille sur des copies des stacks, qui ne remplacent les originales que s'il y a un match
						Stack<Node> vSplitNodesStackCandidate = (Stack<Node>)vSplitNodesStack.clone();
						// Clones let a failed search leave the real stacks untouched. Both are
						// popped together so they stay aligned.
						Stack<XPath> vSplitXpathsStackCandidate = (Stack<XPath>) vSplitXpathsStack.clone();
						//Boucle de recherche, du sommet de pile vers le bas, sur les match de niveau similaires, on descend d'un niveau à chaque itération
						while(!vSplitXpathsStackCandidate.isEmpty()) {
							//si c'est un match, on retient les stacks candidates, tronquées jusqu'au niveau du match
							if(matchExp(vSplitXpathsStackCandidate.peek(), vNode, pCtx)) {
								vNodeSplitXpath = vSplitXpathsStackCandidate.peek();
								// On a match, the stacks are cut down to the matched level. The
								// same-level branch below then replaces that level's group.
								vSplitNodesStack =vSplitNodesStackCandidate;
								vSplitXpathsStack =vSplitXpathsStackCandidate;
								break;
							}
							//Si on tombe par là ce n'est pas un match donc on continue vers le bas avec nos clones de stacks
							else {
								vSplitXpathsStackCandidate.pop();
								vSplitNodesStackCandidate.pop();
							}
						}
						
					}
					//on mémorise si c'est ce type de match
					else {
						// Depth is the index of an expression's first appearance in this list.
						// When the current level is null, indexOf gives -1, so any match counts as
						// deeper.
						vCurrentXpathStruct.add(vNodeSplitXpath);
					}
					//Si on match strictement sur le groupe d'après, invalide le node si ce n'est pas le cas, pour qu'il prenne le groupe actuel ou se mette dans le premier rencontré
					if (vResolveMode.equals(EResolveModes.firstMatchLevelAndUppersStrict) && vNodeSplitXpath != null && vCurrentSplitXPath != null)
						if(vCurrentXpathStruct.indexOf(vNodeSplitXpath) > vCurrentXpathStruct.indexOf(vCurrentSplitXPath) + 1)
							vNodeSplitXpath = null;
					//match d'un niveau plus bas : nouveau sous-groupe
					if (vNodeSplitXpath != null && (vCurrentXpathStruct.indexOf(vNodeSplitXpath) > vCurrentXpathStruct.indexOf(vCurrentSplitXPath))) {
						TagWithNsSpecifier vSplitXpathTagNsSpecifier = vLevelsExpsMap.get(vNodeSplitXpath);
						Element vElt = vSplitXpathTagNsSpecifier.getNsTarget() != null 
										? vNode.getOwnerDocument().createElementNS(vSplitXpathTagNsSpecifier.getNsTarget(), vSplitXpathTagNsSpecifier.getName()) 
										: vNode.getOwnerDocument().createElement(vSplitXpathTagNsSpecifier.getName());
						vElt.appendChild(vNode.cloneNode(true));
						//Si la pile est vide on met ça à la racine du nodeset résultat, sinon dans la feuille actuelle
						if (vSplitNodesStack.isEmpty()) {
							vResultNodeSet.addElement(vElt);
						}
						else {
							vSplitNodesStack.peek().appendChild(vElt);
						}
						// Both stacks must be pushed together so that the node at each depth pairs
						// with its expression.
						vSplitNodesStack.push(vElt);
						vSplitXpathsStack.push(vNodeSplitXpath);
					}
					//match au même niveau : un nouveau groupe frère remplace la feuille courante
					else if(vNodeSplitXpath != null) {
						TagWithNsSpecifier vSplitXpathTagNsSpecifier = vLevelsExpsMap.get(vNodeSplitXpath);
						Element vElt = vSplitXpathTagNsSpecifier.getNsTarget() != null 
											? vNode.getOwnerDocument().createElementNS(vSplitXpathTagNsSpecifier.getNsTarget(), vSplitXpathTagNsSpecifier.getName()) 
											: vNode.getOwnerDocument().createElement(vSplitXpathTagNsSpecifier.getName());
						vElt.appendChild(vNode.cloneNode(true));
						// Only the node stack is popped, because the XPath stack's top is already
						// this expression. Example with h1→a, h2→b on h1 p h2 p h2 h1, assuming no
						// deeper match at each step: a(h1 p b(h2 p) b(h2)), a(h1).
						vSplitNodesStack.pop();
						if (vSplitNodesStack.isEmpty()) {
							vResultNodeSet.addElement(vElt);
						}
						else {
							vSplitNodesStack.peek().appendChild(vElt);
						}
						vSplitNodesStack.push(vElt);
					}
					// pas de match : on reste dans la feuille de split courante
					else if(!vSplitNodesStack.isEmpty() && vSplitNodesStack.peek() != null)
						vSplitNodesStack.peek().appendChild(vNode.cloneNode(true));
					//on n'est dans aucun splitNode mais on a déclaré un tag pour les nodes précédents
					else if(vBeforeSplitTag != null) {
						// The wrapper is created lazily on the first ungrouped node and reused
						// after that. The stacks never empty once a group opens, so it only
						// gathers leading nodes.
						if(vBeforeSplitNode == null) {
							vBeforeSplitNode = vBeforeSplitTag.getNsTarget() != null ? vNode.getOwnerDocument().createElementNS(vBeforeSplitTag.getNsTarget(), vBeforeSplitTag.getName())
												:	vNode.getOwnerDocument().createElement(vBeforeSplitTag.getName());
							vResultNodeSet.addElement(vBeforeSplitNode);
						}
						vBeforeSplitNode.appendChild(vNode.cloneNode(true));
					}
					//on n'est dans aucun splitNode et on n'a pas de tag pour les nodes précédents, on l'ajoute à la racine du nodeSet
					else {
						vResultNodeSet.addElement(vNode.cloneNode(true));
					}
					pCtx.popCurrentNode();
					vNode = vIt.nextNode();
				}
				vIt.detach();
				return new org.apache.xpath.objects.XNodeSetForDOM((org.w3c.dom.NodeList) vResultNodeSet, pCtx);
			}
		}
		// A non-node-set first argument is returned as is, although the split expressions above
		// have still been evaluated.
		return vList;
	}
	
}
