package com.evberel.mibefen_plugin.util;

import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes one trace entry: each part (phone, event, session, connection, ticket, gates) under its
 * own key; parts that are not set are left out.
 */
public class JsonTicketSerializer implements JsonSerializer<LogDto> {
    private final Gson gson = new Gson();

    @Override
    public JsonElement serialize(LogDto src, Type typeOfSrc, JsonSerializationContext context) {
        // A separate default Gson, so this serializer is not called again recursively. Default
        // Gson omits null fields.
        return gson.toJsonTree(src);
    }
}
