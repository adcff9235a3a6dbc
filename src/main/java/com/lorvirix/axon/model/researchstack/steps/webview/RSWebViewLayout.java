package com.lorvirix.axon.model.researchstack.steps.webview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.managers.WebViewStepResultManager;

import java.io.IOException;
import java.io.InputStream;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * This step layout shows HTML content in a WebView. The page reports its answer through
 * WebAppInterface, and the answer is checked against the step's result type before it is saved.
 */
public class RSWebViewLayout extends RelativeLayout implements StepLayout {

    public Context context;
    public Resources resources;

    public boolean allowBackButtonPress = true;

    public StepResult<String> result;
    public RSWebViewStep step;

    public ProgressBar loadingProgress;
    public SubmitBar submitBar;
    public WebView webView;
    public Boolean didMoveToNextStep;

    public StepCallbacks callbacks;

    public RSWebViewLayout(Context context) {
        super(context);
        this.context = context;
        this.resources = context.getResources();
    }

    public RSWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.resources = context.getResources();
    }

    public RSWebViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.resources = context.getResources();
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (RSWebViewStep) step;

        // A result whose answer is null is replaced. onPageFinished then falls back to the answer
        // kept in WebViewStepResultManager.
        if (result == null || result.getResult() == null) {
            this.result = new StepResult<>(step);
        } else {
            this.result = result;
        }
        initializeStep();
    }

    public void initializeStep() {
        //Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.md_layout_webview_step, this, true);

        //Get references to UI components and setting some general properties
        loadingProgress = findViewById(R.id.webview_progress);
        loadingProgress.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        loadingProgress.setVisibility(VISIBLE);

        TextView titleTextView = findViewById(R.id.title);
        if (step.getTitle() != null) {
            titleTextView.setText(step.getTitle());
            titleTextView.setTextColor(step.getPrincipalTextColor());
        } else {
            titleTextView.setVisibility(GONE);
        }

        //Init SubmitBar
        submitBar = findViewById(R.id.submit_bar);
        // The bar stays hidden until the page calls updateSettings with Next or Skip shown.
        submitBar.setVisibility(GONE);

        //The default positive action ("Next") asks the page for its result
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_next));
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next saves nothing itself. Saving happens only when the page calls back into
                // WebAppInterface.
                webView.loadUrl(resources.getString(R.string.md_webview_javascript_get_result));
            }
        });

        //Setting optional properties (the skip button)
        if (step.isOptional()) {
            submitBar.setNegativeTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_step_skip));
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
            submitBar.setNegativeAction(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The answer is cleared before onSaveStep, so the saved result and the manager
                    // entry both carry null for this identifier.
                    result.setResult(null);
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);

                    //Add the result to the manager
                    WebViewStepResultManager.getInstance().addStepResult(step.getIdentifier(), result.getResult());
                    submitBar.clearActions();
                }
            });
        } else {
            submitBar.getNegativeActionView().setVisibility(View.GONE);
        }

        //Get references to the WebView UI components
        webView = findViewById(R.id.webview);

        //Add settings to the webview
        setWebViewSettings(webView.getSettings());

        //Add the JS interface to the WebView
        WebAppInterface webAppInterface = new WebAppInterface(context);
        // The page reaches the WebAppInterface methods under the name held in
        // md_webview_javascript_prefix.
        webView.addJavascriptInterface(webAppInterface, resources.getString(R.string.md_webview_javascript_prefix));

        //Shows JavaScript console messages as errors on the UI
        webView.setWebChromeClient(new WebChromeClient() {

            public String UNCAUGHT_ERROR_MESSAGE = "Uncaught ReferenceError:";

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Messages containing the ReferenceError prefix are shown with the prefix removed,
                // and are dropped if nothing remains. Every other console message, plain logs
                // included, is shown as an error too.
                if (consoleMessage.message().contains(UNCAUGHT_ERROR_MESSAGE)) {
                    String message = consoleMessage.message().replace(UNCAUGHT_ERROR_MESSAGE, "");
                    if (!message.trim().isEmpty()) {
                        showJavascriptError(message.trim());
                    }
                } else {
                    showJavascriptError(consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    //Read the JS script from the assets
                    InputStream is = context.getAssets().open("js/WebViewScripts.js");
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

                    //Inject the script into the WebView
                    view.evaluateJavascript(resources.getString(R.string.md_webview_javascript_injection_wrapper, encoded), null);
                } catch (IOException e) {
                    // If the read fails, no script is injected, but the answer restore below still
                    // runs.
                    e.printStackTrace();
                }

                //If result exists, set the result in the webView
                //Check that the result is a numeric type
                loadingProgress.setVisibility(GONE);
                // Only integer answers are pushed back into the page. "42" is restored, but "4.5",
                // "true" or free text are not.
                if (result != null && result.getResult() != null) {
                    if (resultIsNumeric(result.getResult())) {
                        webView.loadUrl(resources.getString(R.string.md_webview_javascript_set_result, result.getResult()));
                    }
                } else {
                    //If a result for this same step exists in the result manager, use it (the user may have jumped from another step
                    //and returned here again)
                    String savedResult = WebViewStepResultManager.getInstance().getResultForStep(step.getIdentifier());
                    // Used when the passed result holds no answer, for example after returning to
                    // this step from another one.
                    if (savedResult != null && !savedResult.equals("") && resultIsNumeric(savedResult)) {
                        webView.loadUrl(resources.getString(R.string.md_webview_javascript_set_result, savedResult));
                    }
                }
            }
        });

        //Set HTML content
        String htmlContent = null;
        String htmlContentText = null;

        //We need to modify the HTML content to ensure that the correct settings for Next/Skip buttons are set
        if (step.getHtmlContent() != null) {
            htmlContent = step.getHtmlContent();
            //If there is content, set it up
            if (htmlContent.contains("<head>")) {
                //set preferences to the existing html head
                htmlContentText = "";
                htmlContentText += htmlContent.replace(resources.getString(R.string.md_webview_javascript_init_target),
                        resources.getString(R.string.md_webview_javascript_init_replacement, step.isOptional() ? "true" : "false"));
            } else {
                //put the preferences in a head placed before the content
                htmlContentText = resources.getString(R.string.md_webview_javascript_init_replacement, step.isOptional() ? "true" : "false")
                        + "</head>"
                        + htmlContent;
            }
        } else {
            //Set default text that informs the developer that the HTML content is required to proceed
            htmlContentText = LocaleUtils.getLocalizedString(context, R.string.md_webview_no_html_content);

            //show the back, skip and next buttons
            webAppInterface.updateSettings(true, true, true);

            //"Next" only shows an error telling that HTML content is required
            submitBar.setPositiveAction(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_html_content_required));
                }
            });
        }

        //Load HTML base page
        String baseURL = resources.getString(R.string.md_webview_local_files_base_page_url, ((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory());
        webView.loadDataWithBaseURL(baseURL, htmlContentText, "text/html", "UTF-8", null);

        //States
        didMoveToNextStep = false;
    }

    @Override
    public boolean isBackEventConsumed() {
        // When the page has not hidden Back, the step is saved with ACTION_PREV and a null result,
        // and the event is not consumed. When Back is hidden, the event is consumed and nothing is
        // saved.
        if (allowBackButtonPress) {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        }
        return !allowBackButtonPress;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
        // The action bar follows the current back setting. Callbacks must be set before any posted
        // updateSettings runs, because that uses them.
        callbacks.setActionbarVisible(allowBackButtonPress);
    }

    @Override
    public View getLayout() {
        return RSWebViewLayout.this;
    }

    /**
     * This method sets general settings to the passed WebViewSettings
     */
    private void setWebViewSettings(WebSettings webSettings) {
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        // Script may not read other file or cross-origin content from file URLs, while plain file
        // access stays on.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * Show the given message as a JavaScript error on the content.
     *
     * @param message String that will be printed on the UI
     */

    private void showJavascriptError(final String message) {
        // Callers include JavaScript interface methods, which run off the UI thread. WebView calls
        // must be made on the main thread, so the call is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The message is inserted into the alert wrapper as it stands.
                webView.loadUrl(resources.getString(R.string.md_webview_javascript_alert_wrapper, message));
            }
        });
    }

    /**
     * This method is a helper to determine if a string is numeric
     *
     * @param result The result string
     * @return If the string is numeric or not
     */
    private boolean resultIsNumeric(String result) {
        boolean isNumeric;
        try {
            // Only values in the int range count. "12" passes. "12.0", "3000000000" and null do
            // not.
            Integer.parseInt(result);
            isNumeric = true;
        } catch (NumberFormatException | NullPointerException e) {
            isNumeric = false;
        }
        return isNumeric;
    }

    /**
     * JavaScript interface that will communicate with the WebView. This class contains methods
     * decorated with the {@code @JavascriptInterface}. These methods are called from JavaScript. In turn, the native
     * app will be able to handle the tasks indicated by JavaScript.
     */
    public class WebAppInterface {
        public Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Allows JavaScript to ask the native app to move to the next step
         *
         * @param jsResult The result reported by the page
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void goForward(String jsResult) {
            // Handled until an answer passes validation and the step moves on; later calls are
            // ignored.
            if (!didMoveToNextStep) {
                //Use the same method that used to perform validation
                getStepResult(jsResult);
            }
        }

        /**
         * Allows JavaScript to ask the native app to move to the previous step
         *
         * @param jsResult The result reported by the page
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void goBackward(String jsResult) {
            // A non-null answer is stored before the posted save with ACTION_PREV. A null answer
            // shows an error and the step stays.
            if (jsResult != null) {
                result.setResult(jsResult);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, result);
                    }
                });
            } else {
                showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null));
            }
        }

        /**
         * Allows JavaScript to ask the native app to skip the current step
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void skip() {
            // Unlike the native Skip button, this does not check isOptional and does not update
            // WebViewStepResultManager.
            result.setResult(null);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, result);
                }
            });
        }

        @JavascriptInterface
        public void getStepResult(String resultJson) {
            //If the step is "c_instruction", there's no result to validate (it will be null)
            //In this case, just set result "true" and save step result
            if (step.getResultType().equals("c_instruction")) {
                setValidatedResult("true");
                return;
            }

            //Perform validations based on result type
            if (resultJson == null || resultJson.isEmpty()) {
                //Based on the step's result type, display an error message
                switch (step.getResultType()) {
                    case "c_text":
                        showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null_text));
                        break;
                    case "c_boolean":
                        showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null_boolean));
                        break;
                    case "c_numeric":
                        showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null_numeric));
                        break;
                    default:
                        showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_null));
                }
            } else {
                switch (step.getResultType()) {
                    case "c_text":
                        //Accept the answer if it's text
                        setValidatedResult(resultJson);
                        break;
                    case "c_boolean":
                        //If boolean, we need to make sure that the result is a boolean
                        if (resultJson.equals("true") || resultJson.equals("false")) {
                            setValidatedResult(resultJson);
                        } else {
                            showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_not_a_boolean));
                        }
                        break;
                    case "c_numeric":
                        //If numeric, verify that the result doesn't contain only alphabet characters,
                        //that it parses as a number and that it's not a NaN or Infinite
                        boolean notANumber;
                        try {
                            // "3.5", "-2" and "1e3" are accepted. "NaN" and "Infinity" are caught
                            // by the letters-only pattern, and "abc" is rejected too. Input that
                            // does not parse, such as "0x10", lands in the catch. A non-integer
                            // value saved here is not restored by onPageFinished.
                            notANumber = resultJson.matches("[a-zA-Z]+") || Double.isNaN(Double.parseDouble(resultJson)) || Double.isInfinite(Double.parseDouble(resultJson));
                        } catch (NumberFormatException e) {
                            notANumber = true;
                        }
                        if (notANumber) {
                            showJavascriptError(LocaleUtils.getLocalizedString(context, R.string.md_webview_result_not_a_number));
                        } else {
                            setValidatedResult(resultJson);
                        }

                        break;
                    default:
                        //Accept the answer if it's type is unknown. We cannot validate
                        setValidatedResult(resultJson);
                }
            }
        }

        /**
         * Allows JavaScript to update the appearance of the SubmitBar based on the current display options
         *
         * @param showBackButton Indicates if the "Back" button in the ActionBar is displayed or not
         * @param showSkipButton Indicates if the "Skip" button in the SubmitBar is displayed or not
         * @param showNextButton Indicates if the "Next" button in the SubmitBar is displayed or not
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void updateSettings(final boolean showBackButton, final boolean showSkipButton, final boolean showNextButton) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    //Display the "Next" button based on the settings.
                    submitBar.getPositiveActionView().setVisibility(showNextButton ? View.VISIBLE : View.GONE);

                    //Display the "Skip" button only if allowed. Also, don't display the button if result type is "c_instruction"
                    //(that wouldn't make sense)
                    submitBar.getNegativeActionView().setVisibility(
                            (showSkipButton && step.isOptional() && !step.getResultType().equals("c_instruction")) ? View
                                    .VISIBLE : View.GONE);

                    //If no button is shown, hide the entire submit bar to avoid having extra space on the bottom
                    submitBar.setVisibility(showNextButton || showSkipButton ? View.VISIBLE : View.GONE);

                    //Show/Hide back button in Action bar
                    allowBackButtonPress = showBackButton;
                    callbacks.setActionbarVisible(allowBackButtonPress);
                }
            });
        }

        /**
         * Sets the validated result, updating the manager and invoking onSaveStep
         *
         * @param result Validated result
         */
        private void setValidatedResult(final String result) {
            //Prevent calling goForward more than once
            didMoveToNextStep = true;
            // The answer is set at once on the calling thread. The save and then the manager
            // update run later on the main thread, in that order.
            RSWebViewLayout.this.result.setResult(result);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, RSWebViewLayout.this.result);

                    //Add the result to the manager
                    WebViewStepResultManager.getInstance().addStepResult(step.getIdentifier(), RSWebViewLayout.this.result.getResult());
                    submitBar.clearActions();
                }
            });
        }
    }
}
