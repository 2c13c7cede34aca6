/*
 * Builds a JavaScript statement that calls SSA_CORE.SDKController.runFunction with a function name
 * and up to three optional arguments, skipping any argument that is null or empty.
 */
package com.ironsource.sdk.controller

interface ControllerScript {
    class FunctionCall @JvmOverloads constructor(
        private val funToCall: String,
        private val parameters: String? = "",
        private val secondParameter: String? = "",
        private val thirdParameter: String? = ""
    ) : ControllerScript {
        fun buildScript(): String {
            // Parameters are attached to the function name as a query suffix, and later arguments
            // are appended as extra quoted arguments; for example, ("load", "a=1", "cb") gives
            // runFunction('load?parameters=a=1','cb');.
            var functionCall = "SSA_CORE.SDKController.runFunction('$funToCall"
            if (!parameters.isNullOrEmpty()) {
                functionCall += "?parameters=$parameters"
            }
            if (!secondParameter.isNullOrEmpty()) {
                functionCall += "','$secondParameter"
            }
            if (!thirdParameter.isNullOrEmpty()) {
                functionCall += "','$thirdParameter"
            }
            functionCall += "');"
            return functionCall
        }
    }
}
