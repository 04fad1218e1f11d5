// Mode "octave" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/octave/octave.js");
