// Mode "ruby" of CodeMirror 5 (see codeMirror.js).
loadCodeMirrorFile("mode/ruby/ruby.js");
