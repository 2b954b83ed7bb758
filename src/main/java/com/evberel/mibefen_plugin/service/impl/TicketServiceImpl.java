/*
 * Turns a ticket URL into a MibeFenTicket. retrieveTicketFromService downloads a zip through
 * getTicketContents, unpacks its top-level pass and icon entries into the app's files directory,
 * then hands the JSON text and icon to buildTicketFromFile, which reads each field through the
 * get...FromJson methods. Those readers and csvToList share errorCount: buildTicketFromFile zeroes
 * it first and drops the ticket if any of them raised it. Failures reach the caller as broadcast
 * MibeFenError events and an empty Optional, not as exceptions.
 */
package com.evberel.mibefen_plugin.service.impl;

import util.LogMessageBuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.log.Logger;
import app.network.ZipDownloadTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.R;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.exception.InvalidTicketException;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.service.TicketService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Singleton service that downloads a ticket zip, pulls the pass JSON and icon out of it, and
 * builds a MibeFenTicket from the JSON fields.
 */
public class TicketServiceImpl implements TicketService {
    private static final String TAG = "TicketServiceImpl";

    private final Context context;
    private final Logger logger;
    private static TicketServiceImpl instance;

    /**
     * Used with matches(), so the whole string must be digits and commas, at least one character:
     * "12,340" passes, while "12, 340", "A1" and an empty string fail. The lookbehind cannot fail
     * at the start of a whole-string match.
     */
    private final String cidRegex = "(?<![A-Za-z0-9])[0-9,]+";
    /**
     * Raised by every field parser that fails; reset at the start of each buildTicketFromFile call,
     * which returns null when a field of its ticket failed.
     */
    private int errorCount = 0;

    /**
     * The plugin context is used for resource lookup, the files directory and every error
     * broadcast.
     */
    public TicketServiceImpl() {
        context = MibeFenPlugin.getContext();
        logger = Logger.forTag(TAG);
    }

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static TicketServiceImpl getInstance() {
        if (instance == null) {
            instance = new TicketServiceImpl();
        }
        return instance;
    }

    /**
     * A null download result returns empty at once, because getTicketContents has already
     * broadcast its own error. An empty entry list or a caught exception falls through to a
     * TICKET_PARSING_ERROR broadcast and an empty result.
     */
    @Override
    public Optional<MibeFenTicket> retrieveTicketFromService(String ticketUrl) {
        try {
            Object returnObject = getTicketContents(ticketUrl);
            if (returnObject == null) return Optional.empty(); // error occurred while retrieving ticket
            // Any result other than a ZipInputStream fails this cast with ClassCastException,
            // which the catch below handles.
            ZipInputStream ticket = (ZipInputStream) returnObject;
            List<Object> objectList = getTicketJsonStringFromZipEntries(ticket);
            if (objectList.size() > 0) {
                String eticketJson = null;
                Bitmap bitmapIcon = null;
                // The list mixes Strings and Bitmaps; when several entries of one kind exist, the
                // last one wins.
                for (Object object : objectList) {
                    if (object instanceof String) eticketJson = (String) object;
                    if (object instanceof Bitmap) bitmapIcon = (Bitmap) object;
                }

                // A zip without an icon entry, or one that BitmapFactory could not decode, falls
                // back to the bundled app icon.
                if(bitmapIcon == null){
                    bitmapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon_new);
                }

                ticket.close();

                // Optional.of throws if buildTicketFromFile returns null, which it does whenever
                // errorCount is non-zero; the catch below reports it as a parsing error.
                Optional<MibeFenTicket> mibeFenTicket = Optional.of(buildTicketFromFile(eticketJson, bitmapIcon));
                DataLoggerServiceImpl.getInstance().sendDataLog(mibeFenTicket.get());
                if(eticketJson != null) return mibeFenTicket;
                else return Optional.empty();
            }
        } catch (InvalidTicketException | IOException | RuntimeException e) {
            DataLoggerServiceImpl.getInstance().sendDataLoggable(MibeFenError.TICKET_PARSING_ERROR, LogMessageBuilder.start("Exception appeared while parsing Ticket. Exception is ").append(e.getMessage()).toString());
        }
        EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_PARSING_ERROR, context);
        return Optional.empty();
    }

    /**
     * Parses the whole string as one JSON object. A syntax error is printed and yields null, which
     * makes the first field reader in buildTicketFromFile throw NullPointerException.
     */
    public JSONObject getEticketAsJson(String eticketString) {
        JSONParser parser = new JSONParser();
        try (StringReader stringReader = new StringReader(eticketString)) {
            return (JSONObject) parser.parse(stringReader);
        } catch (ParseException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing barcode object or message throws NullPointerException, which
     * retrieveTicketFromService catches.
     */
    public String getBarcodeValueFromJson(JSONObject eticketJsonObject) {
        JSONObject barcodeJsonObject = (JSONObject) eticketJsonObject.get("barcode");
        return barcodeJsonObject.get("message").toString();
    }

    /**
     * A missing expirationDate gives null without counting an error; a value that does not fit the
     * pattern is broadcast and counted. Because 'Z' is a quoted literal, the zone comes from
     * setTimeZone and not from the text.
     */
    public Date getValidityDateFromJson(JSONObject eticketJsonObject) {
        Object expirationDate = eticketJsonObject.get("expirationDate");
        if(expirationDate == null) return null;
        String inputDateAsString = expirationDate.toString();
        Date validityDate;
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT + 1"));
            validityDate = format.parse(inputDateAsString);
        } catch (java.text.ParseException e) {
            logger.error("getValidityDateFromJson() - Parsing date failed", e);
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_PARSING_ERROR, context);
            errorCount++;
            return null;
        }
        return validityDate;
    }

    /**
     * Same rules as getValidityDateFromJson, applied to relevantDate.
     */
    public Date getStartDateFromJson(JSONObject eticketJsonObject) {
        Object relevantDate = eticketJsonObject.get("relevantDate");
        if(relevantDate == null) return null;
        String inputDateAsString = relevantDate.toString();
        Date startDate;
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT + 1"));
            startDate = format.parse(inputDateAsString);
        } catch (java.text.ParseException e) {
            logger.error("getStartDateFromJson() - Parsing date failed", e);
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_PARSING_ERROR, context);
            errorCount++;
            return null;
        }
        return startDate;
    }

    /**
     * Returns the value of the first auxiliaryFields entry keyed ProductName, or null. A missing
     * eventTicket or auxiliaryFields, or an entry without a key, throws NullPointerException,
     * which retrieveTicketFromService catches.
     */
    public String getTicketTypeFromJson(JSONObject eticketJsonObject) {
        JSONObject eventTicketObject = (JSONObject) eticketJsonObject.get("eventTicket");
        JSONArray ticketFieldsObject = (JSONArray) eventTicketObject.get("auxiliaryFields");
        for (int i = 0; i < ticketFieldsObject.size(); i++) {
            HashMap ticketFieldObject = (JSONObject) ticketFieldsObject.get(i);
            if (ticketFieldObject.get("key").equals("ProductName")) {
                return ticketFieldObject.get("value").toString();
            }
        }
        return null;
    }

    /**
     * Same search for ConsumerCategoryName, but a missing field gives an empty string instead of
     * null.
     */
    public String getConsumerCategoryNameFromJson(JSONObject eticketJsonObject) {
        JSONObject eventTicketObject = (JSONObject) eticketJsonObject.get("eventTicket");
        JSONArray ticketFieldsObject = (JSONArray) eventTicketObject.get("auxiliaryFields");
        for (int i = 0; i < ticketFieldsObject.size(); i++) {
            HashMap ticketFieldObject = (JSONObject) ticketFieldsObject.get(i);
            if (ticketFieldObject.get("key").equals("ConsumerCategoryName")) {
                return ticketFieldObject.get("value").toString();
            }
        }
        return "";
    }

    /**
     * Searches backFields, not auxiliaryFields; the first match wins, and no match gives null
     * without an error.
     */
    public String getValidAreaNameFromJson(JSONObject eticketJsonObject) {
        JSONObject eventTicketObject = (JSONObject) eticketJsonObject.get("eventTicket");
        JSONArray fieldsObject = (JSONArray) eventTicketObject.get("backFields");
        for (int i = 0; i < fieldsObject.size(); i++) {
            HashMap fieldObject = (JSONObject) fieldsObject.get(i);
            if (fieldObject.get("key").equals("ValidAreaName")) {
                return fieldObject.get("value").toString();
            }
        }
        return null;
    }

    public String getValidAreaIdFromJson(JSONObject eticketJsonObject) {
        JSONObject eventTicketObject = (JSONObject) eticketJsonObject.get("eventTicket");
        JSONArray fieldsObject = (JSONArray) eventTicketObject.get("backFields");
        for (int i = 0; i < fieldsObject.size(); i++) {
            HashMap fieldObject = (JSONObject) fieldsObject.get(i);
            if (fieldObject.get("key").equals("ValidAreaId")) {
                return fieldObject.get("value").toString();
            }
        }
        return null;
    }

    /**
     * A missing PSNR gives an empty string and does not count as an error.
     */
    public String getPsnrFromJson(JSONObject eticketJsonObject) {
        JSONObject eventTicketObject = (JSONObject) eticketJsonObject.get("eventTicket");
        JSONArray fieldsObject = (JSONArray) eventTicketObject.get("backFields");
        for (int i = 0; i < fieldsObject.size(); i++) {
            HashMap fieldObject = (JSONObject) fieldsObject.get(i);
            if (fieldObject.get("key").equals("PSNR")) {
                return fieldObject.get("value").toString();
            }
        }
        return "";
    }

    /**
     * Unlike the other field readers, a missing ValidInCompanyIds entry here broadcasts, raises
     * errorCount and returns an empty string. When the entry is present, its raw value is returned
     * unchanged; buildTicketFromFile splits it again with csvToList.
     */
    public String getCompanyIdFromJson(JSONObject eticketJsonObject) {
        JSONObject eventTicketObject = (JSONObject) eticketJsonObject.get("eventTicket");
        JSONArray fieldsObject = (JSONArray) eventTicketObject.get("backFields");
        for (int i = 0; i < fieldsObject.size(); i++) {
            HashMap fieldObject = (JSONObject) fieldsObject.get(i);
            if (fieldObject.get("key").equals("ValidInCompanyIds")) {
                // A value with characters other than digits and commas fails csvToList here and
                // again in buildTicketFromFile, so it counts two errors.
                String companyIds = fieldObject.get("value").toString();
                // Integer.parseInt throws NumberFormatException on an empty item, such as one
                // produced by "1,,2"; retrieveTicketFromService reports it as a parsing error.
                List<Integer> companyIdList = csvToList(companyIds).stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList());
                for(Integer cid: companyIdList){
                    // An id above 65536 only broadcasts and does not change errorCount, so the
                    // ticket is still built; "5,70000" fires one broadcast and is returned as is.
                    if(cid > 65536) EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_PARSING_ERROR, context);
                }
                return fieldObject.get("value").toString();
            }
        }
        EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_PARSING_ERROR, context);
        errorCount++;
        return "";
    }

    /**
     * On a regex mismatch this broadcasts, counts an error and returns an empty list. Example:
     * "3,14" gives ["3", "14"]; "1,,2" passes the regex and gives ["1", "", "2"], because split
     * keeps inner empty items; "1,2," gives ["1", "2"], because trailing empty items are dropped.
     */
    public List<String> csvToList(String commaSeparatedList) {
        List<String> ret = new ArrayList<>();

        Pattern regex = Pattern.compile(cidRegex);
        Matcher matcher = regex.matcher(commaSeparatedList);
        if(!matcher.matches()) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_PARSING_ERROR, context);
            errorCount++;
            return ret;
        }
        String[] items = commaSeparatedList.split(",");
        for (String item : items) {
            ret.add(item.trim());
        }
        return ret;
    }

    /**
     * Copies the current entry's bytes to a file with the same relative name under the files
     * directory. The stream must sit just after getNextEntry returned this entry; read returns -1
     * at the entry's end, and that ends the loop.
     */
    public File getFileFromZipEntry(ZipInputStream in, ZipEntry entry) throws IOException {
        File file = new File(context.getFilesDir() + "/" + entry.getName());

        // reject entries whose path leaves the app's files directory
        String canonicalPath = file.getCanonicalPath();
        // The added separator stops a sibling directory whose name merely begins the same way from
        // passing. An entry such as ../x resolves outside, and the IOException aborts the whole
        // unzip.
        if (!canonicalPath.startsWith(context.getFilesDir().getCanonicalPath() + File.separator)) {
            throw new IOException();
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, count);
                fileOutputStream.flush();
            }
            fileOutputStream.close();
        }
        return file;
    }


    /**
     * Collects, in archive order, the text of each entry whose name starts with pass and the
     * decoded bitmap of each starting with icon. A null stream broadcasts INVALID_TICKET_URL and
     * gives an empty list. The finally block closes the stream even when a copy throws.
     */
    public List<Object> getTicketJsonStringFromZipEntries(ZipInputStream zipInputStream) throws IOException {
        List<Object> objectList = new ArrayList<>();
        ZipEntry entry;

        if (zipInputStream == null) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.INVALID_TICKET_URL, context);
            return Collections.emptyList();
        }

        try {
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Prefix tests on the full entry path, so only entries at the archive's top level
                // match; localized files in subfolders (e.g. "de.lproj/pass.strings") are skipped.
                if (entry.getName().startsWith("pass")) {
                    // Every matching entry is added, not just one JSON file, and
                    // retrieveTicketFromService keeps the last String.
                    objectList.add(readFileToString(getFileFromZipEntry(zipInputStream, entry)));
                }
                if (entry.getName().startsWith("icon")) {
                    objectList.add(BitmapFactory.decodeFile(getFileFromZipEntry(zipInputStream, entry).getAbsolutePath()));
                }
            }
        } finally {
            zipInputStream.close();
        }
        return objectList;
    }

    /**
     * Waits on get() for the download result. An Integer result is mapped to an error broadcast:
     * 429 to TICKET_DOWNLOAD_LIMIT_EXCEEDED, 600 to DEVICE_OFFLINE, any other value to
     * INVALID_TICKET_URL. Each of these returns null.
     */
    private Object getTicketContents(String ticketUrl) {
        try {
            ZipDownloadTask zipDownloadTask = new ZipDownloadTask();
            Object returnObject = zipDownloadTask.execute(ticketUrl).get();
            if (returnObject instanceof Integer) {
                if (((Integer) returnObject) == 429) {
                    EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED, context);
                } else if(((Integer) returnObject) == 600) {
                    EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.DEVICE_OFFLINE, context);
                } else {
                    EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.INVALID_TICKET_URL, context);
                }
                return null;
            }
            return returnObject;
        } catch (ExecutionException | InterruptedException e) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.DEVICE_OFFLINE, context, e.getMessage());
            return null;
        }
    }

    /**
     * Zeroes errorCount, then runs each field reader once through the builder. Readers either
     * raise the count or throw, and a throw propagates to the caller. Any counted error discards
     * the built ticket. Example: without ValidInCompanyIds, getCompanyIdFromJson counts one error
     * and csvToList of its empty result counts a second, so errorCount is 2 and the method returns
     * null.
     */
    public MibeFenTicket buildTicketFromFile(String ticketJson, Bitmap icon) throws InvalidTicketException {
        errorCount = 0;
        JSONObject jsonObject = getEticketAsJson(ticketJson);
        MibeFenTicket mibeFenTicket = new MibeFenTicket.Builder()
                .psnr(getPsnrFromJson(jsonObject))
                .validFrom(getStartDateFromJson(jsonObject))
                .validTo(getValidityDateFromJson(jsonObject))
                .productName(getTicketTypeFromJson(jsonObject))
                .validAreaName(getValidAreaNameFromJson(jsonObject))
                .validAreaId(getValidAreaIdFromJson(jsonObject))
                .icon(icon)
                .consumerCategoryName(getConsumerCategoryNameFromJson(jsonObject))
                .build(getBarcodeValueFromJson(jsonObject), csvToList(getCompanyIdFromJson(jsonObject)));
        if(errorCount != 0) {
            return null;
        }
        return mibeFenTicket;
    }

    /**
     * Appends the platform line separator after every line, the last included, so a non-empty file
     * always yields text ending in one separator, and an empty file yields "".
     */
    public String readFileToString(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }
}
