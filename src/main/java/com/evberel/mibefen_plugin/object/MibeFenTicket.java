/*
 * Holds one ticket's data: barcode, validity window, area, product, category, company ids and an
 * optional icon. It is created only through the nested Builder because the constructor is private.
 * The builder collects optional values through chained setters. build then adds the barcode and
 * company id list, stamps the current time and turns the icon Bitmap into Base64 PNG text. The
 * icon is kept as a String and decoded back in getIcon. After construction only the two dates and
 * the company id list can change.
 */
package com.evberel.mibefen_plugin.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.evberel.mibefen_plugin.object.dto.logging.CompanyIdDto;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class MibeFenTicket implements Serializable {
    private String barcode;
    
    private String validAreaId;
    
    private String validAreaName;
    
    private String consumerCategoryName;
    
    private Date validFrom;
    
    private Date validTo;
    
    private String productName;
    
    private String psnr;
    
    /**
     * Base64 text of the PNG-compressed icon, or null when no icon was given to the builder.
     */
    private String icon;
    
    /**
     * The list passed to build is kept as is, not copied, so addValidInCompanyId changes the
     * caller's list too.
     */
    private List<String> validInCompanyIds;
    
    /**
     * Wall-clock milliseconds taken when the ticket is constructed; the builder has no setter for
     * it.
     */
    private long downloadedTimestamp;
    
    /**
     * Parameter order differs from field order, so both build methods must pass values in exactly
     * this sequence.
     */
    private MibeFenTicket(List<String> validInCompanyIds, String validAreaId, String barcode, Date validFrom,
            Date validTo, String psnr, String productName, String validAreaName, Bitmap icon, String consumerCategoryName) {
        this.validInCompanyIds = validInCompanyIds;
        this.barcode = barcode;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.validAreaId = validAreaId;
        this.psnr = psnr;
        this.productName = productName;
        this.validAreaName = validAreaName;
        this.icon = encodeBase64(icon);
        this.downloadedTimestamp = System.currentTimeMillis();
        this.consumerCategoryName = consumerCategoryName;
    }
    
    /**
     * With no comma, indexOf gives -1 and the substring starts at 0, so bare Base64 is decoded
     * whole; a value like "data:image/png;base64,AAAA" is cut to "AAAA".
     */
    private Bitmap decodeBase64(String base64Data) {
        // Remove base64 meta tag if present, split by comma
        base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
        
        byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
        // BitmapFactory returns null instead of throwing when the bytes do not form a decodable
        // image.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
    
    private String encodeBase64(Bitmap bm) {
        if (bm != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not affect the bytes produced.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks, which decodeBase64 accepts because it decodes
            // with the same flag.
            return Base64.encodeToString(b, Base64.DEFAULT);
        } else {
            return null;
        }
    }
    
    /**
     * Appends to the same list object given to build, so a fixed-size or unmodifiable list there
     * makes this throw UnsupportedOperationException.
     */
    public void addValidInCompanyId(String companyId) {
        validInCompanyIds.add(companyId);
    }
    
    public String getBarcode() {
        return barcode;
    }
    
    public String getConsumerCategoryName() {
        return consumerCategoryName;
    }
    
    public long getDownloadedTimestamp() {
        return downloadedTimestamp;
    }
    
    /**
     * Decodes the stored text into a fresh Bitmap on every call rather than caching one.
     */
    public Bitmap getIcon() {
        return decodeBase64(icon);
    }
    
    public String getProductName() {
        return productName;
    }
    
    public String getPsnr() {
        return psnr;
    }
    
    public String getValidAreaId() {
        return validAreaId;
    }
    
    public String getValidAreaName() {
        return validAreaName;
    }
    
    public Date getValidFrom() {
        return validFrom;
    }
    
    /**
     * Each id string is parsed with Integer.parseInt and paired with the area name. For example,
     * ids ["12", "7"] and area "North" give two entries, (12, "North") and (7, "North"); a
     * non-numeric id throws NumberFormatException.
     */
    public List<CompanyIdDto> getValidInCompanies() {
        return validInCompanyIds.stream().map(s -> new CompanyIdDto(Integer.parseInt(s), validAreaName)).collect(Collectors.toList());
    }
    
    public List<String> getValidInCompanyIds() {
        return validInCompanyIds;
    }
    
    public Date getValidTo() {
        return validTo;
    }
    
    /**
     * The date getters and setters pass the same Date objects in and out, so changing a returned
     * Date changes the ticket.
     */
    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }
    
    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
    
    /**
     * Leaves out the icon text.
     */
    @Override
    public String toString() {
        return "MibeFenTicket{" +
                "validInCompanyIds=" + validInCompanyIds +
                ", validAreaId='" + validAreaId + '\'' +
                ", validAreaName='" + validAreaName + '\'' +
                ", consumerCategoryName='" + consumerCategoryName + '\'' +
                ", barcode='" + barcode + '\'' +
                ", validFrom=" + validFrom +
                ", validTo=" + validTo +
                ", psnr='" + psnr + '\'' +
                ", productName='" + productName + '\'' +
                ", downloadedTimestamp=" + downloadedTimestamp +
                '}';
    }
    
    /**
     * Every setter returns this for chaining. Values never set reach the ticket as null, and each
     * build call makes a new ticket with its own download time.
     */
    public static class Builder {
        private Bitmap icon;
        
        private Date validFrom;
        
        private Date validTo;
        
        private String psnr;
        
        private String productName;
        
        private String validAreaId;
        
        private String validAreaName;
        private String consumerCategoryName;
        
        public Builder() {
        }
        
        /**
         * The validAreaId argument is used; the value set on the builder is ignored.
         */
        @Deprecated
        public MibeFenTicket build(String barcode, String validAreaId, List<String> validInCompanyIds) {
            return new MibeFenTicket(validInCompanyIds, validAreaId, barcode, validFrom, validTo, psnr, productName,
                    validAreaName, icon, consumerCategoryName);
        }
        
        /**
         * Takes validAreaId from the builder, unlike the deprecated overload, while barcode and
         * company ids come from the arguments.
         */
        public MibeFenTicket build(String barcode, List<String> validInCompanyIds) {
            return new MibeFenTicket(validInCompanyIds, validAreaId, barcode, validFrom, validTo, psnr, productName,
                    validAreaName, icon, consumerCategoryName);
        }
        
        public Builder consumerCategoryName(String consumerCategoryName) {
            this.consumerCategoryName = consumerCategoryName;
            return this;
        }
        
        public Builder icon(Bitmap icon) {
            this.icon = icon;
            return this;
        }
        
        public Builder productName(String productName) {
            this.productName = productName;
            return this;
        }
        
        public Builder psnr(String psnr) {
            this.psnr = psnr;
            return this;
        }
        
        public Builder validAreaId(String validAreaId) {
            this.validAreaId = validAreaId;
            return this;
        }
        
        public Builder validAreaName(String validAreaName) {
            this.validAreaName = validAreaName;
            return this;
        }
        
        public Builder validFrom(Date validFrom) {
            this.validFrom = validFrom;
            return this;
        }
        
        public Builder validTo(Date validTo) {
            this.validTo = validTo;
            return this;
        }
    }
}
