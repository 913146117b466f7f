package tv.zalbevik.hooked.features.chatbot;

/**
 * What started a chatbot conversation, as analytics names it. PARAM_NAME's type is the extra
 * under which the others travel in intents and arguments.
 */
public enum CHATBOT_NOTIFICATION_TYPE {
    CALLBACK("callback"),
    NEW_CONVERSATION("new_conversation"),
    SCHEDULED_CONVERSATION("scheduled_conversation"),
    PROFILE("profile"),
    PARAM_NAME("chatbot_notification_type");

    private final String type;

    CHATBOT_NOTIFICATION_TYPE(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
