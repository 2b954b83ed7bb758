/*
 * Describes a ticket by id, product name, psnr, validity bounds, the companies it is valid in and
 * a download timestamp, and formats it for log output. The six-argument constructor keeps the
 * caller's CompanyIdDto list. The seven-argument constructor instead builds its own list from
 * InitParameterCompanyDto entries. downloadTimestamp is set only by that constructor and has no
 * accessor.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import util.LogMessageBuilder;

import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterCompanyDto;

import java.util.ArrayList;
import java.util.List;

public class TicketDto {
    private String ticketId;
    private String productName;
    private String psnr;
    /**
     * validFrom and validUntil are primitive longs, 0 when unset, and are printed as raw numbers.
     */
    private long validFrom;
    private long validUntil;
    private List<CompanyIdDto> validInCompanies;
    private long downloadTimestamp;

    public TicketDto() {
    }

    /**
     * Only ticketId is set. validInCompanies stays null and prints as "null".
     */
    public TicketDto(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Stores the given list reference, so later changes to that list appear in this ticket and in
     * its toString output.
     */
    public TicketDto(String ticketId, String productName, String psnr, long validFrom, long validUntil, List<CompanyIdDto> validInCompanies) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.psnr = psnr;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.validInCompanies = validInCompanies;
    }

    public TicketDto(String ticketId, String productName, String psnr, long validFrom, long validUntil, List<InitParameterCompanyDto> validInCompanies, long downloadTimestamp) {
        this.ticketId = ticketId;
        this.productName = productName;
        this.psnr = psnr;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        // A fresh list is built with one CompanyIdDto per company, in input order. An empty input
        // gives an empty list, and a null input throws NullPointerException in the loop.
        List<CompanyIdDto> list = new ArrayList<>();
        for(InitParameterCompanyDto company: validInCompanies){
            // Keeps only each company's id, cast to int, and its name.
            list.add(new CompanyIdDto((int) company.id,company.name));
        }
        this.validInCompanies = list;
        this.downloadTimestamp = downloadTimestamp;
    }

    public String getProductName() {
        return productName;
    }

    public String getPsnr() {
        return psnr;
    }

    public String getTicketId() {
        return ticketId;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public List<CompanyIdDto> getValidInCompanies() {
        return validInCompanies;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setPsnr(String psnr) {
        this.psnr = psnr;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * Replaces the list reference, so this ticket then shares that same list with the caller.
     */
    public void setValidInCompanies(List<CompanyIdDto> validInCompanies) {
        this.validInCompanies = validInCompanies;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    /**
     * A null validInCompanies prints as "null". downloadTimestamp is not included in the output.
     */
    @Override
    public String toString() {
        return LogMessageBuilder
                .of("- Ticket:\tticketId:\t").append(ticketId)
                .append("\tproductName:\t").append(productName)
                .append("\tpsnr\t").append(psnr)
                .append("\tvalidFrom:\t").append(validFrom)
                .append("\tvalidUntil:\t").append(validUntil)
                .append("\tvalidInCompanyIds:\t").append(validInCompanies)
                .toString();
    }
}
