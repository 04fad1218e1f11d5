package com.velvevo.m.co.donnee;

import com.velvevo.m.co.donnee.composition.WDonneeComposition;

/**
 * Data type "resultat-dynamique": the result of a normalisation, written as a composition (see
 * WDonneeComposition) whose data usually start with the template's own data.
 */
public class WDonneeResultatDynamique extends WDonneeComposition {

}
