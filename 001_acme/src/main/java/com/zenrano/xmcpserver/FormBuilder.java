package com.zenrano.xmcpserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the {@code {"form": {"formItem": [ {id, value, content}, ... ]}}} JSON structure used for
 * entity creation, where each {@code id} maps to one attribute of the entity (e.g. for
 * specifications {@code 0}=isFormal, {@code 1}=name, {@code 2}=description).
 */
public class FormBuilder
{
    /**
     * Items keep insertion order; the array is serialized exactly as the calls added them.
     */
    private final JSONArray items = new JSONArray();

    /** Adds a free-text field. Null {@code content} is treated as empty string. Chainable. */
    public FormBuilder addTextItem(int id, String content)
    {
        // Null is stored as "", so the item is always present. addOptionalTextItem is the variant
        // that skips null.
        content = content == null ? "" : content;
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("value", content);
        // value and content are both set to the same text.
        item.put("content", content);
        items.put(item);
        return this;
    }

    /** Adds a numeric field; {@code content} is the same value as {@code value}. Chainable. */
    public FormBuilder addNumberItem(int id, int value)
    {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("value", value);
        item.put("content", value);
        items.put(item);
        return this;
    }

    /** Adds a boolean field, encoded as 1 or 0 in {@code content}/{@code value}. */
    public FormBuilder addBooleanItem(int id, boolean value)
    {
        // true → 1, false → 0; e.g. isFormal=true gives {"id":0,"value":1,"content":1}.
        return addNumberItem(id, value ? 1 : 0);
    }

    /** Adds a numeric field together with a {@code parameters} string. Chainable. */
    public FormBuilder addItemWithParameters(int id, int content, String parameters)
    {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("value", content);
        item.put("content", content);
        // org.json removes a key put with null, so a null parameters leaves the item without that
        // key.
        item.put("parameters", parameters);
        items.put(item);
        return this;
    }

    /** Convenience: only adds the field if {@code content} is non-null. */
    public FormBuilder addOptionalTextItem(int id, String content)
    {
        // Null adds nothing at all, whereas an empty string still adds an item with "".
        if (content != null)
        {
            addTextItem(id, content);
        }
        return this;
    }

    /** Returns the assembled form as a JSON string. */
    public String toJson()
    {
        // For example, one text item yields
        // {"form":{"formItem":[{"id":1,"value":"x","content":"x"}]}}.
        JSONObject formItem = new JSONObject();
        formItem.put("formItem", items);

        JSONObject form = new JSONObject();
        form.put("form", formItem);

        return form.toString();
    }
}
