/*
 * Maps the app's own step model objects to ResearchStack step objects, so a questionnaire built
 * from the model can be run by the ResearchStack backbone. createRSStep reads a step's type, casts
 * the step to the matching model class and hands it to the static convert overload for that class.
 * Each overload builds the RS step with the string form of the model id as its identifier, then
 * copies fields across through setters. The form overload converts each enabled item through
 * createRSStep, so nested forms are converted recursively. No state is kept between calls, so the
 * converters can be called in any order.
 */
package com.lorvirix.axon.model.researchstack;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.researchstack.steps.autocomplete.RSAutocompleteStep;
import com.lorvirix.axon.model.researchstack.steps.bool.RSBooleanStep;
import com.lorvirix.axon.model.researchstack.steps.capture.barcode.RSBarcodeScannerStep;
import com.lorvirix.axon.model.researchstack.steps.capture.image.RSImageCaptureStep;
import com.lorvirix.axon.model.researchstack.steps.choice.image.RSImageChoiceStep;
import com.lorvirix.axon.model.researchstack.steps.choice.text.RSTextChoiceStep;
import com.lorvirix.axon.model.researchstack.steps.completion.RSCompletionStep;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentDocumentStep;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentSignatureStep;
import com.lorvirix.axon.model.researchstack.steps.email.RSEmailStep;
import com.lorvirix.axon.model.researchstack.steps.fit.permissions.RSGoogleFitPermissionsStep;
import com.lorvirix.axon.model.researchstack.steps.form.section.RSFormSectionStep;
import com.lorvirix.axon.model.researchstack.steps.instruction.RSInstructionStep;
import com.lorvirix.axon.model.researchstack.steps.location.RSLocationStep;
import com.lorvirix.axon.model.researchstack.steps.numeric.RSNumericStep;
import com.lorvirix.axon.model.researchstack.steps.picker.value.RSValuePickerStep;
import com.lorvirix.axon.model.researchstack.steps.scale.continuous.RSContinuousScaleStep;
import com.lorvirix.axon.model.researchstack.steps.scale.integer.RSIntegerScaleStep;
import com.lorvirix.axon.model.researchstack.steps.scale.text.RSTextScaleStep;
import com.lorvirix.axon.model.researchstack.steps.text.RSTextStep;
import com.lorvirix.axon.model.researchstack.steps.time.date.RSDateTimeStep;
import com.lorvirix.axon.model.researchstack.steps.time.interval.RSTimeIntervalStep;
import com.lorvirix.axon.model.researchstack.steps.time.ofday.RSTimeOfDayStep;
import com.lorvirix.axon.model.researchstack.steps.webview.RSWebViewStep;
import com.lorvirix.axon.model.step.AutocompleteStep;
import com.lorvirix.axon.model.step.BarcodeScannerStep;
import com.lorvirix.axon.model.step.BooleanStep;
import com.lorvirix.axon.model.step.CompletionStep;
import com.lorvirix.axon.model.step.ConsentReviewStep;
import com.lorvirix.axon.model.step.ConsentSectionStep;
import com.lorvirix.axon.model.step.ContinuousScaleStep;
import com.lorvirix.axon.model.step.DateStep;
import com.lorvirix.axon.model.step.EmailStep;
import com.lorvirix.axon.model.step.FormSectionStep;
import com.lorvirix.axon.model.step.FormStep;
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep;
import com.lorvirix.axon.model.step.ImageCaptureStep;
import com.lorvirix.axon.model.step.ImageChoiceStep;
import com.lorvirix.axon.model.step.InstructionStep;
import com.lorvirix.axon.model.step.IntegerScaleStep;
import com.lorvirix.axon.model.step.LocationStep;
import com.lorvirix.axon.model.step.NumericStep;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.TextChoiceStep;
import com.lorvirix.axon.model.step.TextScaleStep;
import com.lorvirix.axon.model.step.TextStep;
import com.lorvirix.axon.model.step.TimeIntervalStep;
import com.lorvirix.axon.model.step.TimeOfDayStep;
import com.lorvirix.axon.model.step.ValuePickerStep;
import com.lorvirix.axon.model.step.WebViewStep;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.step.QuestionStep;

/**
 * Has no fields. Java picks among the convert overloads by the argument's declared type at compile
 * time, which is why createRSStep casts before each call. Most overloads copy the model's
 * description into the RS text and the model's text into the RS title. The autocomplete,
 * completion, image capture, instruction and Google Fit overloads instead set description and text
 * one to one. Check the overload before moving a field.
 */
public class RSStepConverter {


  /**
   * Converts form items to ResearchStack steps.
   */

  public static RSAutocompleteStep convert(final AutocompleteStep step) {
    // The string form of the model id becomes the RS step identifier. Every overload here does the
    // same, so converted steps keep the model's ids.
    final RSAutocompleteStep rsAutoCompleteStep = new RSAutocompleteStep(
        step.getId().stringRepresentation());
    // Only a non-null list is passed on, so a step without completions keeps whatever list the RS
    // step starts with. The custom string field below follows the same rule.
    if (step.getCompletionTextList() != null) {
      rsAutoCompleteStep.setCompletionList(step.getCompletionTextList());
    }
    rsAutoCompleteStep.setIsMatchAnywhere(step.getMatchAnywhere());
    rsAutoCompleteStep.setIsRestricted(step.getRestrictValue());

    if (step.getCustomStringField() != null) {
      rsAutoCompleteStep.setCustomStringField(step.getCustomStringField());
    }
    rsAutoCompleteStep.setOptional(step.isOptional());
    rsAutoCompleteStep.setDescription(step.getDescription());
    rsAutoCompleteStep.setText(step.getText());
    rsAutoCompleteStep.setQuestion(step.getQuestion());
    // A new TextAnswerFormat is attached on each call, so each converted autocomplete step gets
    // its own format object rather than sharing one.
    rsAutoCompleteStep.setAnswerFormat(new TextAnswerFormat());
    return rsAutoCompleteStep;
  }

  /**
   * Dispatches on getType() and returns the converted step typed as QuestionStep. A type with no
   * case here falls into default and the method returns null, so callers must handle null. The
   * step must be an instance of the class named in its case, because each case casts and a
   * mismatch throws ClassCastException.
   */
  public QuestionStep createRSStep(@NonNull final Step step) {
    QuestionStep questionStep = null;
    switch (step.getType()) {
      case TextChoice:
        questionStep = RSStepConverter.convert((TextChoiceStep) step);
        break;
      case Autocomplete:
        questionStep = RSStepConverter.convert((AutocompleteStep) step);
        break;
      case Boolean:
        questionStep = RSStepConverter.convert((BooleanStep) step);
        break;
      case Completion:
        questionStep = RSStepConverter.convert((CompletionStep) step);
        break;
      case ContinuousScale:
        questionStep = RSStepConverter.convert((ContinuousScaleStep) step);
        break;
      case Date:
        questionStep = RSStepConverter.convert((DateStep) step);
        break;
      case Email:
        questionStep = RSStepConverter.convert((EmailStep) step);
        break;
      case ImageChoice:
        questionStep = RSStepConverter.convert((ImageChoiceStep) step);
        break;
      case IntegerScale:
        questionStep = RSStepConverter.convert((IntegerScaleStep) step);
        break;
      case Location:
        questionStep = RSStepConverter.convert((LocationStep) step);
        break;
      case Numeric:
        questionStep = RSStepConverter.convert((NumericStep) step);
        break;
      case Text:
        questionStep = RSStepConverter.convert((TextStep) step);
        break;
      case TextScale:
        questionStep = RSStepConverter.convert((TextScaleStep) step);
        break;
      case TimeInterval:
        questionStep = RSStepConverter.convert((TimeIntervalStep) step);
        break;
      case TimeOfDay:
        questionStep = RSStepConverter.convert((TimeOfDayStep) step);
        break;
      case ValuePicker:
        questionStep = RSStepConverter.convert((ValuePickerStep) step);
        break;
      // The ResearchStack FormStep can be stored in questionStep because it is assignable to
      // QuestionStep. This is what lets a form be an item of another form, with convert(FormStep)
      // calling back into this method.
      case Form:
        questionStep = RSStepConverter.convert((FormStep) step);
        break;
      case FormSection:
        questionStep = RSStepConverter.convert((FormSectionStep) step);
        break;
      case ConsentReview:
        questionStep = RSStepConverter.convert((ConsentReviewStep) step);
        break;
      case ConsentSection:
        questionStep = RSStepConverter.convert((ConsentSectionStep) step);
        break;
      case WebView:
        questionStep = RSStepConverter.convert((WebViewStep) step);
        break;
      case ImageCapture:
        questionStep = RSStepConverter.convert((ImageCaptureStep) step);
        break;
      case Instruction:
        questionStep = RSStepConverter.convert((InstructionStep) step);
        break;
      case GoogleFitPermissions:
        questionStep = RSStepConverter.convert((GoogleFitPermissionsStep) step);
        break;
      case BarcodeScanner:
        questionStep = RSStepConverter.convert((BarcodeScannerStep) step);
        break;
      default:
        break;
    }

    return questionStep;
  }

  /**
   * The model text goes to setStepText rather than to a title or text setter. The two
   * accessibility strings are carried over unchanged and without null checks.
   */
  public static RSBarcodeScannerStep convert(final BarcodeScannerStep step) {
    final RSBarcodeScannerStep rsBarcodeScannerStep = new RSBarcodeScannerStep(
        step.getId().stringRepresentation());
    rsBarcodeScannerStep.setOptional(step.isOptional());
    rsBarcodeScannerStep.setStepText(step.getText());
    rsBarcodeScannerStep.setAccessibilityInstructions(step.getAccessibilityInstructions());
    rsBarcodeScannerStep.setAccessibilityHint(step.getAccessibilityHint());
    return rsBarcodeScannerStep;
  }

  /**
   * The title comes from the model's text and the RS text from its description. For example, a
   * model with text "Smoker?" and description "Answer yes or no" gives title "Smoker?" and text
   * "Answer yes or no".
   */
  public static RSBooleanStep convert(final BooleanStep step) {
    final RSBooleanStep booleanStep = new RSBooleanStep(step.getId().stringRepresentation());
    booleanStep.setOptional(step.isOptional());
    booleanStep.setText(step.getDescription());
    booleanStep.setTitle(step.getText());
    booleanStep.setQuestion(step.getQuestion());
    return booleanStep;
  }

  /**
   * Unlike the question overloads, this sets no optional flag, title or question. The success and
   * visibility values pass straight through.
   */
  public static RSCompletionStep convert(final CompletionStep step) {
    final RSCompletionStep rsCompletionStep = new RSCompletionStep(
        step.getId().stringRepresentation());
    rsCompletionStep.setIsSuccess(step.getSuccess());
    rsCompletionStep.setIsVisible(step.getVisible());
    rsCompletionStep.setDescription(step.getDescription());
    rsCompletionStep.setText(step.getText());
    return rsCompletionStep;
  }

  public static RSContinuousScaleStep convert(final ContinuousScaleStep step) {
    final RSContinuousScaleStep continuousScaleStep = new RSContinuousScaleStep(
        step.getId().stringRepresentation());

    continuousScaleStep.setOptional(step.isOptional());
    continuousScaleStep.setText(step.getDescription());
    continuousScaleStep.setTitle(step.getText());
    continuousScaleStep.setQuestion(step.getQuestion());
    // The default, both bounds and the fraction digit are each copied only when present, so a null
    // leaves the RS step's own value in place. The descriptions and images below are copied even
    // when they are null.
    if (step.getDefaultValue() != null) {
      continuousScaleStep.setDefaultValue(step.getDefaultValue());
    }
    if (step.getMinimumValue() != null) {
      continuousScaleStep.setMinimumValue(step.getMinimumValue());
    }
    if (step.getMaximumValue() != null) {
      continuousScaleStep.setMaximumValue(step.getMaximumValue());
    }
    if (step.getFractionDigit() != null) {
      continuousScaleStep.setFractionDigitValue(step.getFractionDigit());
    }
    continuousScaleStep.setMinimumDescription(step.getMinimumDescription());
    continuousScaleStep.setMaximumDescription(step.getMaximumDescription());
    // The model's vertical presentation flag is passed as the RS layout flag.
    continuousScaleStep.setIsVerticalLayout(step.getPresentationStyleVertical());
    continuousScaleStep.setMinimumImage(step.getMinimumImage());
    continuousScaleStep.setMaximumImage(step.getMaximumImage());

    return continuousScaleStep;
  }

  /**
   * The date-only flag and the default, minimum and maximum dates are copied without null checks.
   * A null date on the model therefore arrives as null on the RS step.
   */
  public static RSDateTimeStep convert(final DateStep step) {
    final RSDateTimeStep dateTimeStep = new RSDateTimeStep(step.getId().stringRepresentation());
    dateTimeStep.setDateOnly(step.isDateOnly());
    dateTimeStep.setDefaultDate(step.getDefaultDate());
    dateTimeStep.setMinDate(step.getMinimumDate());
    dateTimeStep.setMaxDate(step.getMaximumDate());
    dateTimeStep.setPlaceholder(step.getPlaceholder());
    dateTimeStep.setOptional(step.isOptional());
    dateTimeStep.setText(step.getDescription());
    dateTimeStep.setTitle(step.getText());
    dateTimeStep.setQuestion(step.getQuestion());
    return dateTimeStep;
  }

  public static RSEmailStep convert(final EmailStep step) {
    final RSEmailStep emailStep = new RSEmailStep(step.getId().stringRepresentation());
    emailStep.setOptional(step.isOptional());
    emailStep.setPlaceholder(step.getPlaceholder());
    emailStep.setText(step.getDescription());
    emailStep.setTitle(step.getText());
    emailStep.setQuestion(step.getQuestion());
    return emailStep;
  }

  /**
   * The model text is written both to the title and to the text, while the description goes to the
   * description.
   */
  public static RSGoogleFitPermissionsStep convert(final GoogleFitPermissionsStep step) {
    final RSGoogleFitPermissionsStep googleFitPermissionsStep = new RSGoogleFitPermissionsStep(
        step.getId().stringRepresentation());
    googleFitPermissionsStep.setTitle(step.getText());
    googleFitPermissionsStep.setPermissions(step.getPermissions());
    googleFitPermissionsStep.setOptional(step.isOptional());
    googleFitPermissionsStep.setDescription(step.getDescription());
    googleFitPermissionsStep.setText(step.getText());
    googleFitPermissionsStep.setQuestion(step.getQuestion());
    return googleFitPermissionsStep;
  }

  public static RSImageCaptureStep convert(final ImageCaptureStep step) {
    final RSImageCaptureStep imageCaptureStep = new RSImageCaptureStep(
        step.getId().stringRepresentation());
    imageCaptureStep.setOptional(step.isOptional());

    // A missing template file leaves the RS template image unset. The accessibility strings and
    // the front camera flag below are copied as given.
    if (step.getTemplateFile() != null) {
      imageCaptureStep.setTemplateImage(step.getTemplateFile());
    }
    imageCaptureStep.setAccessibilityInstructions(step.getAccessibilityInstructions());
    imageCaptureStep.setAccessibilityHint(step.getAccessibilityHint());
    imageCaptureStep.setUseFrontCamera(step.useFrontFacingCamera());
    imageCaptureStep.setDescription(step.getDescription());
    imageCaptureStep.setText(step.getText());
    return imageCaptureStep;
  }

  public static RSImageChoiceStep convert(final ImageChoiceStep step) {
    // The image choices go into the constructor rather than a setter, so they are fixed when the
    // step is created.
    final RSImageChoiceStep imageChoiceStep = new RSImageChoiceStep(
        step.getId().stringRepresentation(),
        step.getImageChoices());
    imageChoiceStep.setOptional(step.isOptional());

    imageChoiceStep.setText(step.getDescription());
    imageChoiceStep.setTitle(step.getText());
    imageChoiceStep.setQuestion(step.getQuestion());

    return imageChoiceStep;
  }

  /**
   * Sets no optional flag or question. The attached file, when present, becomes the RS facet;
   * otherwise the facet is left as the RS step starts.
   */
  public static RSInstructionStep convert(final InstructionStep step) {
    final RSInstructionStep mappedStep = new RSInstructionStep(step.getId().stringRepresentation());
    mappedStep.setDescription(step.getDescription());
    mappedStep.setText(step.getText());
    if (step.getFile() != null) {
      mappedStep.setFacet(step.getFile());
    }
    return mappedStep;
  }

  public static RSIntegerScaleStep convert(final IntegerScaleStep step) {
    final RSIntegerScaleStep integerScaleStep = new RSIntegerScaleStep(
        step.getId().stringRepresentation());
    integerScaleStep.setOptional(step.isOptional());
    // The default, minimum, maximum and step size are guarded separately, so any subset may be
    // set. For example, a model with only minimum 1 and maximum 10 sets those two and leaves the
    // default and step size at the RS step's values.
    if (step.getDefaultValue() != null) {
      integerScaleStep.setDefaultValue(step.getDefaultValue());
    }
    if (step.getMinimumValue() != null) {
      integerScaleStep.setMinimumValue(step.getMinimumValue());
    }
    if (step.getMaximumValue() != null) {
      integerScaleStep.setMaximumValue(step.getMaximumValue());
    }
    integerScaleStep.setMinimumDescription(step.getMinimumDescription());
    integerScaleStep.setMaximumDescription(step.getMaximumDescription());
    integerScaleStep.setIsVerticalLayout(step.getPresentationStyleVertical());
    if (step.getStepSize() != null) {
      integerScaleStep.setStepSize(step.getStepSize());
    }

    integerScaleStep.setText(step.getDescription());
    integerScaleStep.setTitle(step.getText());
    integerScaleStep.setQuestion(step.getQuestion());

    return integerScaleStep;
  }

  public static RSLocationStep convert(final LocationStep step) {
    final RSLocationStep locationStep = new RSLocationStep(step.getId().stringRepresentation());
    locationStep.setUseCurrentLocation(step.useCurrentLocation());
    locationStep.setOptional(step.isOptional());
    locationStep.setPlaceholder(step.getPlaceholder());
    locationStep.setText(step.getDescription());
    locationStep.setTitle(step.getText());
    locationStep.setQuestion(step.getQuestion());
    return locationStep;
  }

  /**
   * The answer format is supplied at construction, the same as for the text overload. Other fields
   * are set afterwards.
   */
  public static RSNumericStep convert(final NumericStep step) {
    final RSNumericStep numericStep = new RSNumericStep(step.getId().stringRepresentation(),
        new TextAnswerFormat());

    // floatValue() narrows each bound to float. A minimum of 3 becomes 3.0f, and values with more
    // digits than a float holds are rounded.
    if (step.getMinimum() != null) {
      numericStep.setMinimum(step.getMinimum().floatValue());
    }
    if (step.getMaximum() != null) {
      numericStep.setMaximum(step.getMaximum().floatValue());
    }

    numericStep.setIsDecimal(step.useDecimal());
    numericStep.setUnits(step.getUnits());
    numericStep.setOptional(step.isOptional());
    numericStep.setPlaceholder(step.getPlaceholder());
    numericStep.setText(step.getDescription());
    numericStep.setTitle(step.getText());
    numericStep.setQuestion(step.getQuestion());
    return numericStep;
  }

  public static RSTextStep convert(final TextStep step) {
    // Each call builds its own answer format for the new step.
    final TextAnswerFormat answerFormat = new TextAnswerFormat();
    final RSTextStep textStep = new RSTextStep(step.getId().stringRepresentation(), answerFormat);

    if (step.getMaximumLength() != null) {
      // Goes through the value's string form. A length of 40 becomes "40" and then 40. A string
      // that is not a plain integer, such as "12.5", makes parseInt throw NumberFormatException.
      final int maxAnswerLength = Integer.parseInt(step.getMaximumLength().toString());
      textStep.setMaximumLength(maxAnswerLength);
    }
    // The regex and its error message are guarded separately, so either one can be set without the
    // other.
    if (step.getValidationRegex() != null) {
      textStep.setValidationRegex(step.getValidationRegex());
    }
    if (step.getInvalidMessage() != null) {
      textStep.setInvalidMessage(step.getInvalidMessage());
    }

    textStep.setAllowMultipleLines(step.allowMultipleLines());
    textStep.setOptional(step.isOptional());
    // The secure flag and account mapping are copied unchanged, with no null check on the mapping.
    textStep.setIsSecure(step.isSecure());
    textStep.setAccountMapping(step.getAccountMapping());
    textStep.setPlaceholder(step.getPlaceholder());
    textStep.setText(step.getDescription());
    textStep.setTitle(step.getText());
    textStep.setQuestion(step.getQuestion());
    return textStep;
  }

  /**
   * The choices are handed to the constructor. allowMultiples decides whether the RS step allows
   * more than one selection.
   */
  public static RSTextChoiceStep convert(final TextChoiceStep step) {
    final RSTextChoiceStep textChoiceStep = new RSTextChoiceStep(
        step.getId().stringRepresentation(),
        step.getTextChoices());
    textChoiceStep.setAllowMultiples(step.allowMultiples());
    textChoiceStep.setOptional(step.isOptional());
    textChoiceStep.setText(step.getDescription());
    textChoiceStep.setTitle(step.getText());
    textChoiceStep.setQuestion(step.getQuestion());
    return textChoiceStep;
  }

  public static RSTextScaleStep convert(final TextScaleStep step) {
    final RSTextScaleStep textScaleStep = new RSTextScaleStep(step.getId().stringRepresentation(),
        step.getTextChoices());
    textScaleStep.setOptional(step.isOptional());
    // A null default index leaves the RS step's own default index untouched.
    if (step.getDefaultIndex() != null) {
      textScaleStep.setDefaultIndex(step.getDefaultIndex());
    }
    textScaleStep.setIsVerticalLayout(step.getPresentationStyleVertical());
    textScaleStep.setText(step.getDescription());
    textScaleStep.setTitle(step.getText());
    textScaleStep.setQuestion(step.getQuestion());

    return textScaleStep;
  }

  /**
   * The default interval and step size are copied only when non-null, while the placeholder is
   * copied even if it is null.
   */
  public static RSTimeIntervalStep convert(final TimeIntervalStep step) {
    final RSTimeIntervalStep timeIntervalStep = new RSTimeIntervalStep(
        step.getId().stringRepresentation());

    timeIntervalStep.setOptional(step.isOptional());
    timeIntervalStep.setPlaceholder(step.getPlaceholder());
    if (step.getDefaultInterval() != null) {
      timeIntervalStep.setDefaultInterval(step.getDefaultInterval());
    }
    if (step.getStepSize() != null) {
      timeIntervalStep.setStepSize(step.getStepSize());
    }
    timeIntervalStep.setText(step.getDescription());
    timeIntervalStep.setTitle(step.getText());
    timeIntervalStep.setQuestion(step.getQuestion());

    return timeIntervalStep;
  }

  public static RSTimeOfDayStep convert(final TimeOfDayStep step) {
    final RSTimeOfDayStep timeOfDayStep = new RSTimeOfDayStep(step.getId().stringRepresentation());

    timeOfDayStep.setOptional(step.isOptional());
    timeOfDayStep.setPlaceholder(step.getPlaceholder());
    // The hour and minute are guarded independently. A model with hour 9 and no minute sets only
    // the default hour.
    if (step.getDefaultHour() != null) {
      timeOfDayStep.setDefaultHour(step.getDefaultHour());
    }
    if (step.getDefaultMinute() != null) {
      timeOfDayStep.setDefaultMinute(step.getDefaultMinute());
    }

    timeOfDayStep.setText(step.getDescription());
    timeOfDayStep.setTitle(step.getText());
    timeOfDayStep.setQuestion(step.getQuestion());

    return timeOfDayStep;
  }

  /**
   * Rebuilds the choices as ResearchStack Choice objects first, because the RS step takes them in
   * its constructor.
   */
  public static RSValuePickerStep convert(final ValuePickerStep step) {
    final List<Choice<String>> choices = new ArrayList<>();
    // The order follows getTextChoices(), which must be non-null for the loop. An empty list
    // yields a step with no choices.
    for (final ValuePickerStep.MDChoice choice : step.getTextChoices()) {
      // Each choice is copied as text, value and detail text, in that argument order.
      choices.add(new Choice(choice.getText(), choice.getValue(), choice.getDetailText()));
    }
    final RSValuePickerStep valuePickerStep = new RSValuePickerStep(
        step.getId().stringRepresentation(), choices);
    valuePickerStep.setOptional(step.isOptional());
    valuePickerStep.setText(step.getDescription());
    valuePickerStep.setTitle(step.getText());
    valuePickerStep.setQuestion(step.getQuestion());
    return valuePickerStep;
  }

  /**
   * Only the id and the text are carried over.
   */
  public static RSFormSectionStep convert(final FormSectionStep step) {
    final RSFormSectionStep formSectionStep = new RSFormSectionStep(
        step.getId().stringRepresentation());
    formSectionStep.setText(step.getText());
    return formSectionStep;
  }

  /**
   * Only the id is used, so a consent review becomes a signature step with every other field at
   * the RS step's starting values.
   */
  public static RSConsentSignatureStep convert(final ConsentReviewStep step) {
    return new RSConsentSignatureStep(step.getId().stringRepresentation());
  }

  public static RSConsentDocumentStep convert(final ConsentSectionStep step) {
    final RSConsentDocumentStep consentDocumentStep = new RSConsentDocumentStep(
        step.getId().stringRepresentation());
    // The model's description is used as the consent HTML.
    consentDocumentStep.setConsentHTML(step.getDescription());
    return consentDocumentStep;
  }

  /**
   * The model text is the second constructor argument. The HTML content, response type and
   * optional flag follow through setters.
   */
  public static RSWebViewStep convert(final WebViewStep step) {
    final RSWebViewStep webViewStep = new RSWebViewStep(step.getId().stringRepresentation(),
        step.getText());

    webViewStep.setHtmlContent(step.getHtmlContent());
    webViewStep.setResultType(step.getResponseType());
    webViewStep.setOptional(step.isOptional());
    return webViewStep;
  }

  /**
   * Builds a ResearchStack form from id, text and description, then converts each enabled item
   * through createRSStep. Items of any handled type, nested forms included, can therefore appear
   * in the form.
   */
  public static org.researchstack.backbone.step.FormStep convert(final FormStep step) {
    final org.researchstack.backbone.step.FormStep formStep = new org.researchstack.backbone.step.FormStep(
        step.getId().stringRepresentation(),
        step.getText(), step.getDescription());
    // getFormItems() must not be null, since the loop iterates it directly.
    final List<Step> formItems = step.getFormItems();

    final List<QuestionStep> questionSteps = new ArrayList<>();
    // A new converter is created because createRSStep is an instance method and this method is
    // static. The class holds no state, so a fresh instance behaves the same as any other.
    final RSStepConverter converter = new RSStepConverter();

    // Disabled items are left out of the form
    for (final Step item : formItems) {
      // Item order is kept. An item whose type has no case in createRSStep adds a null entry to
      // the list.
      if (!item.isDisabled()) {
        questionSteps.add(converter.createRSStep(item));
      }
    }

    // The constructor already received the text. The setter repeats it only when it is non-null,
    // so a null text leaves the title as the constructor set it.
    if (step.getText() != null) {
      formStep.setTitle(step.getText());
    }

    // The list is handed over once it is complete. It is empty when the form has no items or every
    // item is disabled.
    formStep.setFormSteps(questionSteps);
    formStep.setOptional(step.isOptional());
    return formStep;
  }
}
