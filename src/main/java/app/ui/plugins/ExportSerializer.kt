/*
 * Builds a single JSON object with four keys in the order modules, flows, scenarios, chains, then
 * prints it with PrettyJson. Modules, scenarios and chains go through their own serializers, while
 * each flow is written by hand with four fields.
 */
package app.ui.plugins

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The open workspace as JSON: its modules, flows (with their folders), scenarios and chains. */
object ExportSerializer {
    fun serialize(state: DeviceState): String = PrettyJson.encodeToString(
        kotlinx.serialization.json.JsonObject.serializer(),
        buildJsonObject {
            put("modules", PrettyJson.encodeToJsonElement(ListSerializer(ProjectModule.serializer()), state.modules))
            put(
                "flows",
                JsonArray(
                    state.units.map { flow ->
                        buildJsonObject {
                            put("id", flow.id)
                            put("name", flow.name)
                            // A flow at the project's top has a null parentPath, which is written
                            // as JSON null.
                            put("folder", JsonPrimitive(flow.parentPath))
                            // The group is written as it stands, so a project without modules
                            // gives an empty string.
                            put("module", flow.group)
                        }
                    },
                ),
            )
            put("scenarios", PrettyJson.encodeToJsonElement(ListSerializer(ScenarioPreset.serializer()), state.scenarios))
            put("chains", PrettyJson.encodeToJsonElement(ListSerializer(ChainPreset.serializer()), state.chains))
        },
    )
}
