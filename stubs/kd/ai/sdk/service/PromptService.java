/*
 * Stand-in for the SDK's prompt service (kd.ai.sdk). It stands in for the model and is NO model:
 * it answers with the stored prompt's own text (entity gai_prompt, found by number; field content)
 * with each ${name} filled from the request's variables and ${input} from its input; a place with
 * no value stays as written. An unknown prompt answers error code 404.
 */
package kd.ai.sdk.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.ai.sdk.model.prompt.PromptMessage;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PromptService {

    private static final Pattern PLACE = Pattern.compile("\\$\\{([^}]+)}");

    public Stream<PromptMessage> createCompletionStream(PromptRequest request) {
        return Stream.of(answer(request.getPromptNumber(), request.getInput(), request.getVarParams()));
    }

    /** The stored prompt's text filled from the variables and the input, as one answer message. */
    public static PromptMessage answer(String promptNumber, String input, Map<String, String> varParams) {
        DynamicObject prompt = promptNumber == null ? null : QueryServiceHelper.queryOne("gai_prompt", "number, content",
                new QFilter("number", "=", promptNumber).toArray());
        if (prompt == null) {
            return new PromptMessage("404", "no prompt numbered " + promptNumber, null, null);
        }
        Map<String, String> values = new HashMap<>();
        if (varParams != null) {
            values.putAll(varParams);
        }
        if (input != null) {
            values.put("input", input);
        }
        String text = prompt.getString("content");
        Matcher matcher = PLACE.matcher(text == null ? "" : text);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(filled);
        System.err.println("[prompt stand-in, no model] " + promptNumber + " answered with its stored text");
        return new PromptMessage("0", null, null, filled.toString());
    }
}
