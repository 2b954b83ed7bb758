package com.evberel.mibefen_plugin.object.dto.parameter;

import com.evberel.mibefen_plugin.enums.LogLevel;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters the backend sends at start (algorithm, connection, phone model, companies, log level,
 * deprecation date). Every part is present by default, so a fresh instance is a usable fallback.
 */
public class InitParameterDto implements Serializable {
    /**
     * Gson fills fields by these names. A key missing from the JSON keeps the default instance,
     * but an explicit null replaces it with null.
     */
    @SerializedName("algorithm")
    public InitParameterAlgorithmDto algorithmParameter = new InitParameterAlgorithmDto();

    @SerializedName("connection")
    public InitParameterConnectionDto connectionParameter = new InitParameterConnectionDto();

    @SerializedName("model")
    public InitParameterModelDto phoneDetails = new InitParameterModelDto();

    @SerializedName("companies")
    public List<InitParameterCompanyDto> companies = new ArrayList<>();

    /**
     * Has no default, so it stays null unless the backend sends a level. Gson also yields null for
     * an unknown level name.
     */
    @SerializedName("logLevel")
    public LogLevel logLevel;

    /**
     * ISO date (yyyy-MM-dd) after which the plugin is outdated; null when none is set.
     */
    @SerializedName("deprecationDate")
    public String deprecationDate;

    /**
     * Gson builds instances through this constructor, which is why the field defaults apply.
     */
    public InitParameterDto() {}

    public InitParameterAlgorithmDto getAlgorithmParameter() {
        return algorithmParameter;
    }

    public InitParameterConnectionDto getConnectionParameter() {
        return connectionParameter;
    }

    public InitParameterModelDto getPhoneDetails() {
        return phoneDetails;
    }

    public List<InitParameterCompanyDto> getCompanies() {
        return companies;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public LocalDate getDeprecationDateAsDate() {
        // A missing, empty or non-yyyy-MM-dd value all mean that no deprecation date is set.
        if (deprecationDate == null || deprecationDate.isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(deprecationDate);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * JSON, in the form the backend sends, so it can be parsed back.
     */
    @Override
    public String toString() {
        // A new Gson on each call. Gson leaves out null fields such as an unset logLevel or
        // deprecationDate.
        return new Gson().toJson(this);
    }
}
