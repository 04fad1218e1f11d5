/*
 * Holds the diff engines of one XML diff service, keyed by configuration name, and creates the
 * dialogs that run comparisons. The loader fills the map through addDiffEngine, and each dialog
 * looks up its engine by the request's config parameter.
 */
package eu.velvevo.diff.service.xmldiff;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.diff.bcd.engine.DiffEngine;

import java.util.HashMap;
import java.util.Map;

public class SvcXmlDiff extends SvcBase {
        protected Map<String, DiffEngine> fDiffEngines = new HashMap<>();

        @Override
        public ISvcDialog newDialog() {
                return new SvcXmlDiffDialog(this);
        }
        public Map<String, DiffEngine> getDiffEngines() {
                return fDiffEngines;
        }
        public void setDiffEngines(Map<String, DiffEngine> pDiffEngines) {
                fDiffEngines = pDiffEngines;
        }
        public void addDiffEngine(String pKey, DiffEngine pDiffEngine) {
                // Adding the same key again replaces the earlier engine.
                fDiffEngines.put(pKey, pDiffEngine);
        }
}
