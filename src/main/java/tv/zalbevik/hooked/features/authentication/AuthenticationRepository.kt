package tv.zalbevik.hooked.features.authentication

/**
 * Keys are matched by exact string, so their values must not change once in use.
 */
const val TOKEN = "sessionToken"
const val USER_EMAIL = "userEmail"
const val USER_OBJECT_ID = "userObjectId"
const val INSTALLATION_OBJECT_ID = "installationObjectId"
const val INSTALLATION_ID = "installationId"
const val NEW_CHATBOT_CONVERSATION = "newChatbotConvo"
const val PERMANENT_SUPERHOOT = "permanentSuperhoot"
const val SUPERHOOT_SHOW_GRANTED = "showSuperhootGranted"
const val SUPERHOOT_SHOW_ERROR = "showSuperhootError"
