/*
 * Holds a phone's operating system type, app identifier, build number and device names, and
 * formats them as one tab-separated line that LogDto prints first. The fields have no getters, so
 * toString is their only reader.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import util.LogMessageBuilder;

import com.evberel.mibefen_plugin.enums.OsType;

public class PhoneDto {
    private OsType osType;
    private String applicationUUID;
    private String buildNr;
    private String manufacturer, model, marketingName;

    public PhoneDto() {
    }

    /**
     * marketingName stays null and later prints as its placeholder.
     */
    public PhoneDto(OsType osType, String applicationUUID, String buildNr, String manufacturer, String model) {
        this.osType = osType;
        this.applicationUUID = applicationUUID;
        this.buildNr = buildNr;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public PhoneDto(OsType osType, String applicationUUID, String buildNr, String manufacturer, String model, String marketingName) {
        this.osType = osType;
        this.applicationUUID = applicationUUID;
        this.buildNr = buildNr;
        this.manufacturer = manufacturer;
        this.model = model;
        this.marketingName = marketingName;
    }

    /**
     * Empty or null fields are printed as their placeholder text; the fields themselves are kept.
     */
    @Override
    public String toString() {
        // Local copies shadow the fields, so the checks below replace only what is printed. osType
        // is read directly and has no placeholder.
        String buildNr = this.buildNr, applicationUUID = this.applicationUUID, manufacturer = this.manufacturer;
        String model = this.model, marketingName = this.marketingName;
        // Only null and exactly empty strings count as missing, so a single space is printed as it
        // is. With an empty buildNr the line begins "- PhoneDto :\tbuildNr:\tBuildNr: -", with the
        // label appearing twice.
        if(buildNr == null || buildNr.equals("")){
            buildNr = "BuildNr: -";
        }
        if(applicationUUID == null || applicationUUID.equals("")){
            applicationUUID = "App-UUID: -";
        }
        if(manufacturer == null || manufacturer.equals("")){
            manufacturer = "Manufacturer: -";
        }
        if(model == null || model.equals("")){
            model = "Model: -";
        }
        if(marketingName == null || marketingName.equals("")){
            marketingName = "Marketingname: -";
        }
        return LogMessageBuilder
                .of("- PhoneDto :\tbuildNr:\t").append(buildNr)
                .append("\tosType:\t").append(osType)
                .append("\tapplicationUUID\t").append(applicationUUID)
                .append("\tmanufacturer:\t").append(manufacturer)
                .append("\tmodel:\t").append(model)
                .append("\tmarketingName:\t").append(marketingName)
                .toString();
    }
}
