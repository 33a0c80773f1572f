/*
 * Converts pipeline selections to and from "kind:id" strings, where the kind is flow, pipeline or
 * chain. formatRef and parseRef are the public entry points and round-trip each other for
 * non-empty ids. For example, FlowRef("x") becomes "flow:x" and parses back to FlowRef("x").
 */
package app.ui.plugins;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class SourceRefCodecKt {
    // Encodes a selection as "kind:id".
    private static final String encodeRef(PipelineSelection ref) {
        String encoded;
        if (ref instanceof PipelineSelection.FlowRef) {
            encoded = "flow:" + ((PipelineSelection.FlowRef) ref).getId();
        } else if (ref instanceof PipelineSelection.PipelineRef) {
            encoded = "pipeline:" + ((PipelineSelection.PipelineRef) ref).getId();
        } else {
            // Any other subtype ends here with NoWhenBranchMatchedException. A null ref does too,
            // because instanceof is false for null.
            if (!(ref instanceof PipelineSelection.ChainRef)) {
                throw new NoWhenBranchMatchedException();
            }

            encoded = "chain:" + ((PipelineSelection.ChainRef) ref).getId();
        }

        return encoded;
    }

    // Parses "kind:id"; returns null for an empty id or an unknown kind.
    private static final PipelineSelection decodeRef(String text) {
        // Both calls split at the first colon and return "" when there is none. So "flow" alone
        // yields an empty id and null, while "flow:a:b" yields kind flow and id "a:b".
        String kind = StringsKt.substringBefore(text, ':', "");
        String id = StringsKt.substringAfter(text, ':', "");
        if (id.length() == 0) {
            return null;
        } else {
            PipelineSelection selection;
            switch (kind) {
                case "pipeline":
                    selection = new PipelineSelection.PipelineRef(id);
                    break;
                case "flow":
                    selection = new PipelineSelection.FlowRef(id);
                    break;
                case "chain":
                    selection = new PipelineSelection.ChainRef(id);
                    break;
                // An unknown kind such as "job:7" gives null rather than an exception.
                default:
                    selection = null;
            }

            return selection;
        }
    }

    public static final PipelineSelection parseRef(String text) {
        return decodeRef(text);
    }

    public static final String formatRef(PipelineSelection ref) {
        return encodeRef(ref);
    }
}
