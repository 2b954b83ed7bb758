/*
 * Describes a phone model with a category id, a marketing name and a known flag taken from JSON,
 * plus a support flag that only code sets. getMarketingName folds an empty name into null, so
 * callers need to test for null only.
 */
package com.evberel.mibefen_plugin.object.dto.parameter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InitParameterModelDto implements Serializable {
    @SerializedName("categoryId")
    public int categoryId = -1;

    @SerializedName("marketingName")
    public String marketingName;

    @SerializedName("phoneIsKnown")
    public boolean phoneIsKnown;

    /**
     * Neither constructor sets this field, so it is true until setSupported changes it.
     */
    private boolean isSupported = true;

    /**
     * Keeps categoryId at -1, marketingName null and phoneIsKnown false.
     */
    public InitParameterModelDto() {}

    public InitParameterModelDto(final int categoryId,
                                 final String marketingName,
                                 final boolean phoneIsKnown) {
        this.categoryId = categoryId;
        this.marketingName = marketingName;
        this.phoneIsKnown = phoneIsKnown;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getMarketingName() {
        // Normalises when read: an empty string is overwritten with null in the field itself, so
        // "" becomes null for this call and for every later read.
        if (marketingName == null || marketingName.equals("")) {
            marketingName = null;
        }

        return marketingName;
    }

    public boolean isPhoneKnown() {
        return phoneIsKnown;
    }

    public boolean isSupported() {
        return isSupported;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setMarketingName(String marketingName) {
        this.marketingName = marketingName;
    }

    public void setPhoneIsKnown(boolean phoneIsKnown) {
        this.phoneIsKnown = phoneIsKnown;
    }

    public void setSupported(boolean supported) {
        isSupported = supported;
    }
}
