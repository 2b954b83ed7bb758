/*
 * Declares storage for a UUID string and for the whole InitParameterDto, each with a read and a
 * write call. persistUUID also returns a String.
 */
package com.evberel.mibefen_plugin.service;

import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

public interface PersistenceService {
    String getUUID();

    String persistUUID(final String uuid);

    InitParameterDto getFromStorage();

    void persistToStorage(final InitParameterDto initParameterDto);
}
