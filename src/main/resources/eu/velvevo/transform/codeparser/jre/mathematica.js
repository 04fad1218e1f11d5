// Mode "mathematica" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/mathematica/mathematica.js");
