/*
 * Builds ticket zip archives in memory, serves them from MibeFenLocalBackend and downloads them
 * with TicketServiceImpl.retrieveTicketFromService. After each download the main looper is idled,
 * so errors posted to it reach backend.errors before the assertions. The first test maps every
 * pass field and the icon onto the ticket and finds the download in the uploaded log traces. The
 * second runs each failure case in insertion order and expects exactly one matching error per
 * case. A new backend is built before each test and closed after it, which also resets the plugin
 * singletons.
 */
package com.evberel.mibefen_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.service.impl.TicketServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** A ticket zip served from a local HTTPS server, downloaded behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class MibeFenTicketDownloadTest {
    /**
     * The keys under auxiliaryFields and backFields are the names the parser looks up; the first
     * test pairs each value with its getter.
     */
    private static final String PASS = "{\"barcode\":{\"message\":\"4711\"},"
            + "\"relevantDate\":\"2025-01-10T08:00:00Z\",\"expirationDate\":\"2025-01-10T17:00:00Z\","
            + "\"eventTicket\":{\"auxiliaryFields\":[{\"key\":\"ProductName\",\"value\":\"Day pass\"},"
            + "{\"key\":\"ConsumerCategoryName\",\"value\":\"Adult\"}],"
            + "\"backFields\":[{\"key\":\"ValidAreaName\",\"value\":\"North valley\"},{\"key\":\"ValidAreaId\",\"value\":\"77\"},"
            + "{\"key\":\"PSNR\",\"value\":\"P-123\"},{\"key\":\"ValidInCompanyIds\",\"value\":\"12,34\"}]}}";

    private MibeFenLocalBackend backend;

    @Before
    public void startServer() throws Exception {
        backend = new MibeFenLocalBackend();
    }

    @After
    public void stopServer() throws Exception {
        backend.close();
    }

    @Test
    public void servedZipBecomesATicketWithEveryFieldAndTheIcon() throws Exception {
        // A 7 × 5 icon has unequal sides, so swapped width and height would fail the size checks.
        backend.answer("/tickets/4711.zip", 200, zip(PASS, png(7, 5)));
        // Log uploads under this prefix get 200 instead of the default 404, and they stay queued
        // for request() below.
        backend.answer(MibeFenLocalBackend.BASE + "/log/v2/", 200, "");

        Optional<MibeFenTicket> downloaded = TicketServiceImpl.getInstance().retrieveTicketFromService(backend.url("/tickets/4711.zip"));
        shadowOf(Looper.getMainLooper()).idle();

        MibeFenTicket ticket = downloaded.get();
        assertEquals("4711", ticket.getBarcode());
        assertEquals(Date.from(Instant.parse("2025-01-10T08:00:00Z")), ticket.getValidFrom());
        assertEquals(Date.from(Instant.parse("2025-01-10T17:00:00Z")), ticket.getValidTo());
        assertEquals("Day pass", ticket.getProductName());
        assertEquals("Adult", ticket.getConsumerCategoryName());
        assertEquals("North valley", ticket.getValidAreaName());
        assertEquals("77", ticket.getValidAreaId());
        assertEquals("P-123", ticket.getPsnr());
        // The comma-separated value "12,34" becomes a two-element list.
        assertEquals(List.of("12", "34"), ticket.getValidInCompanyIds());
        Bitmap icon = ticket.getIcon();
        assertEquals(7, icon.getWidth());
        assertEquals(5, icon.getHeight());
        assertEquals(List.of(), backend.errors);
        // the download is logged with the downloaded ticket, though the plugin has no current ticket
        String traces = backend.request(MibeFenLocalBackend.BASE + "/log/v2/collectarray/", 8).body;
        assertTrue(traces, traces.contains("\"ticket\":{\"ticketId\":\"4711\""));
    }

    @Test
    public void eachDownloadFailureReachesTheHostsErrorCallback() throws Exception {
        // 429 is the HTTP status for too many requests.
        backend.answer("/busy.zip", 429, "");
        backend.answer("/unreadable.zip", 200, zip("this is no pass", png(7, 5)));
        // A null pass omits pass.json, leaving only the icon and the strings file.
        backend.answer("/icon-only.zip", 200, zip(null, png(7, 5)));
        // Insertion order keeps the cases in the listed sequence; each URL is the assertion
        // message.
        Map<String, MibeFenError> expected = new LinkedHashMap<>();
        expected.put(backend.url("/busy.zip"), MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED);
        // .invalid is a reserved top-level domain, so the host never resolves.
        expected.put("https://tickets.unknown-host.invalid/4711.zip", MibeFenError.DEVICE_OFFLINE);
        // No answer is registered for this path, so the server replies with its default 404.
        expected.put(backend.url("/missing.zip"), MibeFenError.INVALID_TICKET_URL);
        expected.put(backend.url("/unreadable.zip"), MibeFenError.TICKET_PARSING_ERROR);
        expected.put(backend.url("/icon-only.zip"), MibeFenError.TICKET_PARSING_ERROR);

        for (Map.Entry<String, MibeFenError> failure : expected.entrySet()) {
            // Cleared per case so each case must add exactly one error of its own.
            backend.errors.clear();
            Optional<MibeFenTicket> downloaded = TicketServiceImpl.getInstance().retrieveTicketFromService(failure.getKey());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(failure.getKey(), downloaded.isPresent());
            assertEquals(failure.getKey(), List.of(failure.getValue()), backend.errors);
        }
        // a ticket whose field fails its parse does not fail the next, valid one
        backend.answer("/bad-date.zip", 200, zip(PASS.replace("2025-01-10T17:00:00Z", "soon"), png(7, 5)));
        backend.answer("/tickets/4711.zip", 200, zip(PASS, png(7, 5)));
        assertFalse(TicketServiceImpl.getInstance().retrieveTicketFromService(backend.url("/bad-date.zip")).isPresent());
        assertTrue(TicketServiceImpl.getInstance().retrieveTicketFromService(backend.url("/tickets/4711.zip")).isPresent());
    }

    private static byte[] zip(String pass, byte[] icon) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive is finished when the stream closes; reading the bytes inside the block would
        // give an incomplete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (pass != null) {
                zip.putNextEntry(new ZipEntry("pass.json"));
                zip.write(pass.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("icon.png"));
            zip.write(icon);
            zip.putNextEntry(new ZipEntry("de.lproj/pass.strings"));
            zip.write("\"Day pass\" = \"Tageskarte\";".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A transparent ARGB image of the given size, encoded as PNG with ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }
}
