package com.lorvirix.axon.model.researchstack.steps.consent;

/**
 * The consent review: going on from it means agreeing, recorded as the result true.
 */
public class RSConsentSignatureStep extends RSConsentDocumentStep {

    public RSConsentSignatureStep(String identifier) {
        super(identifier);
    }
}
