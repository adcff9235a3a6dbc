// Links a web step's page to the app. RSWebViewLayout injects this file once the page has loaded; the page's
// head sets mdStepOptional (md_webview_javascript_init_replacement) and the app's bridge object is MDApp
// (md_webview_javascript_prefix).
// A page gives its answer with a function stepResult(), or else in an element named "result"; it may show
// a restored answer with a function showStepResult(value). It can call mdStep.next(), back() and skip().
var mdStep = {
  result: function () {
    if (typeof stepResult === 'function') return stepResult();
    var field = document.querySelector('[name=result]');
    return field ? field.value : null;
  },
  text: function () {
    var r = mdStep.result();
    return r === null || r === undefined ? '' : String(r);
  },
  sendResult: function () { MDApp.getStepResult(mdStep.text()); },
  next: function () { MDApp.goForward(mdStep.text()); },
  back: function () { MDApp.goBackward(mdStep.text()); },
  skip: function () { MDApp.skip(); },
  setResult: function (value) {
    if (typeof showStepResult === 'function') return showStepResult(value);
    var field = document.querySelector('[name=result]');
    if (field) field.value = value;
  }
};
MDApp.updateSettings(true, typeof mdStepOptional !== 'undefined' && mdStepOptional, true);
