// Mode "yaml" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/yaml/yaml.js");
