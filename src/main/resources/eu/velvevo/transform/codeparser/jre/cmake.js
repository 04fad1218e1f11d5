// Mode "cmake" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/cmake/cmake.js");
