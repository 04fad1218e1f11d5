/*
 * Reads the XML configuration of a userSelfMgr service and fills an SvcUserSelfMgr with its
 * settings and its step lists. The root element's code attribute either finds a service already
 * declared in the universe under that code or creates and declares a new one. Later elements
 * configure that instance through fCurrentService. A list element such as loginSteps sets
 * fCurrentSteps. Each element met until that list closes is built by buildStep, initialised from
 * its attributes and appended to the matching list, and xEndElement clears fCurrentSteps again.
 * Elements this class does not handle go to the base loader.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.userselfmgr.steps.CheckCurrentPasswordStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckPasswordFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckPermissionStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckProcessedUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckTokenStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserDisabledStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.CheckUserPropStatusStep;
import eu.velvevo.core.service.userselfmgr.steps.CopyUserFieldsStep;
import eu.velvevo.core.service.userselfmgr.steps.CopyUserFieldsToNickNamesStep;
import eu.velvevo.core.service.userselfmgr.steps.CreateUserMainStep;
import eu.velvevo.core.service.userselfmgr.steps.GeneratePasswordStep;
import eu.velvevo.core.service.userselfmgr.steps.GenerateTokenStep;
import eu.velvevo.core.service.userselfmgr.steps.IfAuthMethodStep;
import eu.velvevo.core.service.userselfmgr.steps.IfStep;
import eu.velvevo.core.service.userselfmgr.steps.LoginMainStep;
import eu.velvevo.core.service.userselfmgr.steps.LoginSessionMainStep;
import eu.velvevo.core.service.userselfmgr.steps.LogoutMainStep;
import eu.velvevo.core.service.userselfmgr.steps.LogoutSessionMainStep;
import eu.velvevo.core.service.userselfmgr.steps.ProxyUserSelfMgrPublicRequestStep;
import eu.velvevo.core.service.userselfmgr.steps.ReplaceUserFieldToNickNamesStep;
import eu.velvevo.core.service.userselfmgr.steps.SendMailStep;
import eu.velvevo.core.service.userselfmgr.steps.SetUserFieldStep;
import eu.velvevo.core.service.userselfmgr.steps.UpdateUserMainStep;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Loader du service "userSelfMgr".
 *
 */
public class SvcUserSelfMgrLoader extends SvcLoaderBase {

    /**
     * Le tag des listes de steps pour le login.
     */
    private static final String TAG_loginSteps = "loginSteps";
    /**
     * Le tag des listes de steps pour le logout.
     */
    private static final String TAG_logoutSteps = "logoutSteps";
    /**
     * Le tag des listes de steps pour la vérification des champs du formulaire.
     */
    private static final String TAG_checkFieldsSteps = "checkFieldsSteps";
    /**
     * Le tag des listes de steps d'update de l'utilisateur.
     */
    private static final String TAG_updateUserSteps = "updateUserSteps";
    /**
     * Le tag des listes de steps pour demander une mise à jour via liens.
     */
    private static final String TAG_askForUpdateSteps = "askForUpdateSteps";
    /**
     * Le tag des listes de steps de création de l'utilisateur.
     */
    private static final String TAG_createUserSteps = "createUserSteps";

    /**
     * Une map des steps.
     */
    protected static Map<String, Class<? extends IUserSelfMgrStep>> sStepsMap = new HashMap<>();

    /**
     * La liste des steps en cours de lecture.
     */
    protected String fCurrentSteps;

    static {
        // Keys are the tag names used inside step lists, and buildStep falls back on this table
        // when an element has no type attribute, so a new built-in step needs an entry here. The
        // map is static and shared by every loader instance.
        sStepsMap.put("checkToken", CheckTokenStep.class);
        sStepsMap.put("checkCurrentPassword", CheckCurrentPasswordStep.class);
        sStepsMap.put("checkPasswordField", CheckPasswordFieldStep.class);
        sStepsMap.put("checkPermission", CheckPermissionStep.class);
        sStepsMap.put("checkUserPropStatus", CheckUserPropStatusStep.class);
        sStepsMap.put("checkUserField", CheckUserFieldStep.class);
        sStepsMap.put("checkUserDisabled", CheckUserDisabledStep.class);
        sStepsMap.put("checkProcessedUserField", CheckProcessedUserFieldStep.class);

        sStepsMap.put("copyUserFields", CopyUserFieldsStep.class);
        sStepsMap.put("copyUserFieldsToNickNames", CopyUserFieldsToNickNamesStep.class);
        sStepsMap.put("createUser", CreateUserMainStep.class);

        sStepsMap.put("generatePassword", GeneratePasswordStep.class);
        sStepsMap.put("generateToken", GenerateTokenStep.class);

        sStepsMap.put("if", IfStep.class);
        sStepsMap.put("ifAuthMethod", IfAuthMethodStep.class);

        sStepsMap.put("login", LoginMainStep.class);
        sStepsMap.put("loginSession", LoginSessionMainStep.class);
        sStepsMap.put("logout", LogoutMainStep.class);
        sStepsMap.put("logoutSession", LogoutSessionMainStep.class);

        sStepsMap.put("replaceUserFieldToNickNames", ReplaceUserFieldToNickNamesStep.class);

        sStepsMap.put("sendMail", SendMailStep.class);

        sStepsMap.put("setUserField", SetUserFieldStep.class);
        sStepsMap.put("updateUser", UpdateUserMainStep.class);

        sStepsMap.put("proxyUserStep", ProxyUserSelfMgrPublicRequestStep.class);
    }

    /**
     * @return la map des steps du service.
     */
    public static Map<String, Class<? extends IUserSelfMgrStep>> getStepsMap() {
        // Returns the map itself rather than a copy, so entries put through it are also seen by
        // buildStep.
        return sStepsMap;
    }

    /**
     * Construit une instance de step à partir du nom de tag et des attributs.
     *
     * <ul>
     * <li>Si l'attribut <code>type</code> existe, charge la classe avec ce type.</li>
     * <li>Sinon, utilise la map des types.</li>
     * </ul>
     *
     * @param pLocalName
     *            le nom du tag.
     * @param pAttributes
     *            les attributs de la step.
     * @return l'instance de la step
     * @throws ScException
     *             si la step est inconnue.
     */
    public static IUserSelfMgrStep buildStep(String pLocalName, Attributes pAttributes) throws Exception {
        Class<IUserSelfMgrStep> vClass;

        // S'il y a un attribut type, construit la classe avec ce type.
        String vType = pAttributes.getValue("type");
        // An explicit type attribute wins even when the tag name is also a key of sStepsMap, which
        // lets a configuration plug in a step class outside this table. For example, a login
        // element with type="x.MyStep" builds x.MyStep, not LoginMainStep.
        if (vType != null) {
            vClass = ClassLoading.forName(vType);
        } else {
            // Sinon, utilise la classe dans la liste des classes internes.
            vClass = (Class<IUserSelfMgrStep>) sStepsMap.get(pLocalName);
            // Either way the class needs a no-argument constructor, and each call creates a new
            // step instance, so steps are never shared between list entries.
            if (vClass == null) {
                // Only reached with no type attribute and a tag absent from the map; nothing has
                // been added to the current list yet, because the step is appended only after it
                // is built.
                throw new ScException("Step unknown : " + pLocalName);
            }
        }

        // On instancie l'objet à partir de la classe.
        return vClass.getDeclaredConstructor().newInstance();
    }

    /**
     * Dispatches one opening tag by name, in this priority: root element, userMgr, cookies,
     * actLog, a step-list tag, any element inside an open list, then the base loader. Returns true
     * unless the base loader is reached and answers otherwise.
     */
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        boolean vResult = true;
        if (isRootElt()) {
            String vCode = pAttributes.getValue("code");
            // Without a code attribute no service is chosen; the problem is only logged and
            // parsing goes on.
            if (vCode != null) {
                try {
                    fCurrentService = (SvcUserSelfMgr) fUniverse.getService(vCode);
                    // A service already declared under this code is reused, so several sources can
                    // add to the same service. securePublicResult is only read when the service is
                    // created here, so on a reused service that attribute has no effect.
                    if (fCurrentService == null) {
                        fCurrentService = new SvcUserSelfMgr();
                        fCurrentService.declareInUniverse(fUniverse, vCode);
                        ((SvcUserSelfMgr) fCurrentService).setSecurePublicResult(Options.isTrue(pAttributes.getValue("securePublicResult")));
                    }
                } catch (Exception e) {
                    // A failure, including a ClassCastException when the service declared under
                    // this code is not an SvcUserSelfMgr, is logged rather than thrown.
                    LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
                }
            } else {
                LogMgr.publishException("Le tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas d'attribut 'code'.");
            }
        } else if (pLocalName == "userMgr") {
            ((SvcUserSelfMgr) fCurrentService).setUserMgrSvcCd(pAttributes.getValue("svcCd"));
        } else if (pLocalName == "cookies") {
            // Each cookie attribute is parsed to an int only when present, so an absent one leaves
            // the service's current value untouched.
            if (pAttributes.getValue("defaultMaxAge") != null) {
                ((SvcUserSelfMgr) fCurrentService).setDefaultCookieMaxAge(ObjectConverter.getInt(pAttributes.getValue("defaultMaxAge")));
            }
            if (pAttributes.getValue("limitMaxAge") != null) {
                ((SvcUserSelfMgr) fCurrentService).setLimitCookieMaxAge(ObjectConverter.getInt(pAttributes.getValue("limitMaxAge")));
            }

        } else if (pLocalName == "actLog") {
            // allow replaces the service's set of action-log properties and add extends it. The
            // space-separated value becomes the set, e.g. allow="a b" gives {a, b}. When both
            // attributes are given, only allow is used.
            if (pAttributes.getValue("allow") != null) {
                ((SvcUserSelfMgr) fCurrentService).setActLogProps(Set.of(ObjectConverter.getStringList(pAttributes.getValue("allow"), " ")));
            } else if (pAttributes.getValue("add") != null) {
                ((SvcUserSelfMgr) fCurrentService).addActLogProps(Set.of(ObjectConverter.getStringList(pAttributes.getValue("add"), " ")));
            }

            // Début d'une liste de steps
        } else if (pLocalName == TAG_loginSteps || pLocalName == TAG_logoutSteps || pLocalName == TAG_checkFieldsSteps
            || pLocalName == TAG_createUserSteps || pLocalName == TAG_askForUpdateSteps || pLocalName == TAG_updateUserSteps) {
            // Remembering the open list routes every following element to it until xEndElement
            // sees a list tag close.
            fCurrentSteps = pLocalName;
            if (pLocalName == TAG_logoutSteps) {
                // Only the exact value "true" enables logout by GET, and any other value present
                // sets it to false. An absent attribute leaves the previous setting.
                // SvcUserSelfMgrReader.restrictOnGetMethod reads the flag.
                String vAllowGET = pAttributes.getValue("allowGET");
                if (vAllowGET != null) {
                    ((SvcUserSelfMgr) fCurrentService).fLogoutAllowGET = vAllowGET.equals("true");
                }
            }
            // Les steps...
        } else if (fCurrentSteps != null) {
            // An element inside an open list becomes a step unless it is a list tag, userMgr,
            // cookies or actLog, since those branches are tested first. initFromXml receives this
            // loader as the parent handler, plus the data resolver.
            IUserSelfMgrStep vStep = buildStep(pLocalName, pAttributes);
            vStep.initFromXml((SvcUserSelfMgr) fCurrentService, this, fDataResolver, pAttributes);

            // Steps are appended in the order their elements appear. A tag added to the list
            // condition above also needs a branch here, or its steps are built but never stored.
            if (fCurrentSteps == TAG_loginSteps) {
                ((SvcUserSelfMgr) fCurrentService).addLoginStep(vStep);
            } else if (fCurrentSteps == TAG_logoutSteps) {
                ((SvcUserSelfMgr) fCurrentService).addLogoutStep(vStep);
            } else if (fCurrentSteps == TAG_checkFieldsSteps) {
                ((SvcUserSelfMgr) fCurrentService).addCheckFieldsStep(vStep);
            } else if (fCurrentSteps == TAG_createUserSteps) {
                ((SvcUserSelfMgr) fCurrentService).addCreateUserStep(vStep);
            } else if (fCurrentSteps == TAG_askForUpdateSteps) {
                ((SvcUserSelfMgr) fCurrentService).addAskForUpdateStep(vStep);
            } else if (fCurrentSteps == TAG_updateUserSteps) {
                ((SvcUserSelfMgr) fCurrentService).addUpdateUserStep(vStep);
            }
        } else {
            // Elements outside any step list that this class does not recognise are left to
            // SvcLoaderBase, whose answer becomes the return value.
            vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
        }
        return vResult;
    }

    /**
     * Only the closing of a list tag matters: it clears fCurrentSteps so that elements after the
     * list are no longer built as steps. Closing a step element changes nothing here.
     */
    protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
        if (pLocalName == TAG_loginSteps || pLocalName == TAG_logoutSteps || pLocalName == TAG_checkFieldsSteps || pLocalName == TAG_createUserSteps
            || pLocalName == TAG_askForUpdateSteps || pLocalName == TAG_updateUserSteps) {
            fCurrentSteps = null;
        }
    }
}
