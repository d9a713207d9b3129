/*
 * Names the keys used for intent extras, fragment arguments and result bundles; each constant
 * carries a string equal to its own name, which getValue returns.
 */
package app.constants;

public enum IntentKey {
    INTENT_FOR_MAIN_MODEL("INTENT_FOR_MAIN_MODEL"),
    FRAG_POST_POSITION("FRAG_POST_POSITION"),
    FRAG_POST_IMAGE("FRAG_POST_IMAGE"),

    INTENT_FOR_FILE_NAME("INTENT_FOR_FILE_NAME"),

    INTENT_FOR_POSITION("INTENT_FOR_POSITION"),
    INTENT_FOR_PROGRESS_POS("INTENT_FOR_PROGRESS_POS"),

    TAG_RECEIVER("TAG_RECEIVER"),
    INTENT_TIME("INTENT_TIME"),
    INTENT_PROGRESS("INTENT_PROGRESS"),
    RESULT("RESULT");

    String value;

    IntentKey(String Value) {
        this.value = Value;
    }

    public String getValue() {
        return value;
    }
}
