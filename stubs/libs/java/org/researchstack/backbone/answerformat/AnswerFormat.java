// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.answerformat;

import java.io.Serializable;

public class AnswerFormat implements Serializable {
}
