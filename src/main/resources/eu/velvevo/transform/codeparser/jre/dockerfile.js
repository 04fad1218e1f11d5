// Mode "dockerfile" of CodeMirror 5 (see codeMirror.js), made with the addon mode/simple.
loadCodeMirrorFile("addon/mode/simple.js");
loadCodeMirrorFile("mode/dockerfile/dockerfile.js");
