// Mode "perl" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/perl/perl.js");
