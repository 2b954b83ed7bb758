/*
 * Holds a company id, name and gateway string in public fields with matching accessors. Unlike the
 * other parameter classes it has no SerializedName annotations, so any name-based mapping sees the
 * field names id, name and gateway themselves.
 */
package com.evberel.mibefen_plugin.object.dto.parameter;

import java.io.Serializable;

public class InitParameterCompanyDto implements Serializable {
    public long id;
    public String name;
    public String gateway;

    /**
     * Leaves id at 0 and both strings null.
     */
    public InitParameterCompanyDto() {}

    public InitParameterCompanyDto(long id, String name, String gateway) {
        this.id = id;
        this.name = name;
        this.gateway = gateway;
    }
    public String getGateway() {
        return gateway;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
