package eu.velvevo.core.service.spellcheck

import eu.velvevo.core.dialog.ReaderParamsNone

/**
 * Reader of the grammar check dialog: its only parameter, the config given to Configure (JSON), is
 * the "param" of the request, which the request connector sets.
 */
val svcSpellLTReader = ReaderParamsNone()
