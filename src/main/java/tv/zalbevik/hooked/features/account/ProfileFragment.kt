package tv.zalbevik.hooked.features.account

/**
 * Key string for a see-all type. Writer and reader must use this same constant.
 */
const val SEE_ALL_TYPE = "SeeAllType"
