/*
 * Koin definition creating ChatbotViewModel with a single dependency, shared preferences, looked
 * up from the scope.
 */
package tv.zalbevik.hooked.core

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import tv.zalbevik.hooked.features.chatbot.ChatbotViewModel

object ChatbotViewModelDefinition: Function2<Scope, DefinitionParameters, ChatbotViewModel> {
    override operator fun invoke(scope: Scope, parameters: DefinitionParameters): ChatbotViewModel {
        // A fresh view model is built each time Koin invokes this definition.
        return ChatbotViewModel(
                sharedPref = scope.get()
        )
    }
}
