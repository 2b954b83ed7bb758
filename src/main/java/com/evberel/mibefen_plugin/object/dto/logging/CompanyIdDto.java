package com.evberel.mibefen_plugin.object.dto.logging;

/**
 * A company a ticket is valid in, with its name.
 */
public class CompanyIdDto {
    private final int companyId;
    private final String name;

    public CompanyIdDto(int companyId, String name) {
        this.companyId = companyId;
        this.name = name;
    }

    @Override
    public String toString() {
        // Company 7 named North prints as "7 (North)". A null name prints as "null".
        return companyId + " (" + name + ")";
    }
}
