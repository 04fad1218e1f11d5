package com.velvevo.m.co.donnee.locale;

import com.velvevo.m.co.donnee.IData;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Data type "locale-dynamic": one data per language, read for the language of the dialog's
 * context. Definition:
 *
 * <pre>
 * &lt;case lang="fr"&gt;Bonjour&lt;/case&gt;
 * &lt;case lang="en" type="xpath-dynamic"&gt;concat('Hello', '!')&lt;/case&gt;
 * &lt;case&gt;Hi&lt;/case&gt; &lt;!-- any other language --&gt;
 * </pre>
 *
 * Each case is a data (attributes type, mime, href).
 */
public abstract class DataLocaleDynamic {

  /**
   * The case's language is null or empty for any other language.
   */
  public static class Case {
    public final String fLang;
    public final IData fData;

    public Case(String pLang, IData pData) {
      fLang = pLang;
      fData = pData;
    }
  }

  protected String fMime;

  protected List<Case> fCases = new ArrayList<>();

  public void addCase(String pLang, IData pData) {
    fCases.add(new Case(pLang, pData));
  }

  /**
   * The case for the language of the dialog's context: the case of that language ("fr-CA"), else
   * of its main language ("fr"), else the case without language, else the first case.
   */
  public int getBestCaseIndex(IDialog pDialog) {
    IContext vContext = pDialog != null ? pDialog.getContext() : null;
    String vLang = vContext != null ? vContext.getContextLang() : null;
    if (vLang != null) {
      int vIdx = xFindCase(vLang);
      // "fr-CA" falls back to "fr"; a dash at index 0 gives no main language.
      if (vIdx < 0 && vLang.indexOf('-') > 0) vIdx = xFindCase(vLang.substring(0, vLang.indexOf('-')));
      if (vIdx >= 0) return vIdx;
    }
    for (int i = 0; i < fCases.size(); i++) {
      String vCaseLang = fCases.get(i).fLang;
      // The first case without a language wins over later ones.
      if (vCaseLang == null || vCaseLang.isEmpty()) return i;
    }
    // With no match and no default, the first case is used.
    return 0;
  }

  protected int xFindCase(String pLang) {
    for (int i = 0; i < fCases.size(); i++)
      if (pLang.equalsIgnoreCase(fCases.get(i).fLang)) return i;
    return -1;
  }

  public String getMime(IDialog pDialog, Object pOwner, Object pArguments) {
    return fMime;
  }

  public void wSetMime(String pMimeType) {
    fMime = pMimeType;
  }

  public int getLevel() {
    // Always dynamic, since the case depends on the dialog at each read.
    return IData.LEVEL_DYNAMIC;
  }

}
