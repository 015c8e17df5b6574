package net.evsavo.JavaRESTfulEngine;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import manager.ManagerStandIn;

import net.evsavo.JavaRESTfulEngine.util.FileSystemUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each job of the server, run through its controllers, services, the file-system repository and
 * the background worker as the started server joins them.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ReportServerJobsTest {

    /**
     * The tests expect both the returned Data and the generated file to equal these template
     * bytes.
     */
    private static final String TEMPLATE = Base64.getEncoder().encodeToString("Dear {name}".getBytes(StandardCharsets.UTF_8));

    @Autowired
    private MockMvc mvc;

    private final ObjectMapper json = new ObjectMapper();

    /** Points the server at the manager stand-in, which serves two datasources of workspace "sales". */
    @DynamicPropertySource
    static void managerStandIn(DynamicPropertyRegistry registry) throws IOException {
        // Two tab-separated lines, both for workspace "sales": orders of type json and ledger of
        // type sql; the file is removed when the JVM exits.
        Path datasources = Files.createTempFile("datasources", ".tsv");
        datasources.toFile().deleteOnExit();
        Files.writeString(datasources, "sales\torders\tjson\t/data/orders.json\nsales\tledger\tsql\tServer=db\n");
        HttpServer manager = ManagerStandIn.start(0, "manager-token", datasources);
        // DynamicPropertySource runs before the context is built, so the server sees these
        // properties at start-up.
        registry.add("manager-url", () -> "http://localhost:" + manager.getAddress().getPort());
        registry.add("manager-access-token", () -> "manager-token");
    }

    private static MockHttpServletRequestBuilder postJson(String path, String body) {
        return post(path).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Expects 200 and returns the "Guid" field of the JSON answer.
     */
    private String submit(String path, String body) throws Exception {
        String answer = mvc.perform(postJson(path, body)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return json.readTree(answer).get("Guid").asText();
    }

    /** Polls the status route until the job has left Pending and Generating; returns the final code. */
    private int awaitStatus(String path) throws Exception {
        return awaitStatus(path, 201, 202);
    }

    /** Polls the status route while it answers one of the passing codes; returns the code it answers next. */
    private int awaitStatus(String path, Integer... passing) throws Exception {
        // 100 polls 100 ms apart give the job about ten seconds.
        for (int i = 0; i < 100; i++) {
            int code = mvc.perform(get(path).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getStatus();
            if (!List.of(passing).contains(code))
                return code;
            Thread.sleep(100);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("job at " + path + " did not finish");
        return -1;
    }

    /** Posts a v2 job and waits until it is done. */
    private String finishedJob(String kind, String body) throws Exception {
        String guid = submit("/v2/" + kind, body);
        // 302 is the status code of a finished job.
        assertEquals(302, awaitStatus("/v2/" + kind + "/" + guid + "/status"));
        return guid;
    }

    /** Posts a v2 document job that fails, and checks the error it answers. */
    private void assertJobFails(String body, String message) throws Exception {
        String guid = submit("/v2/document", body);
        // A failed job answers 500 on its status route, and its fetch route answers 500 with a
        // Message holding the cause.
        assertEquals(500, awaitStatus("/v2/document/" + guid + "/status"));
        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.Message").value(containsString(message)));
    }

    private static String managerDocument(String name, String type) {
        return "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\",\"Datasources\":[{\"Name\":\"" + name
                + "\",\"Type\":\"" + type + "\",\"ManagerWorkspace\":\"sales\"}]}";
    }

    @Test
    void versionIsAnswered() throws Exception {
        mvc.perform(get("/v2/version").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.ServerApiVersion").isNotEmpty());
    }

    @Test
    void documentIsGeneratedPolledAndFetched() throws Exception {
        String guid = finishedJob("document", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\",\"Tag\":\"t\"}");

        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.Data").value(TEMPLATE))
                .andExpect(jsonPath("$.OutputFormat").value("pdf"))
                .andExpect(jsonPath("$.NumberOfPages").value(1));
        // The file route answers the raw output bytes; the meta route gives a Uri pointing at it.
        mvc.perform(get("/v2/document/" + guid + "/file"))
                .andExpect(status().isOk())
                .andExpect(content().bytes("Dear {name}".getBytes(StandardCharsets.UTF_8)));
        mvc.perform(get("/v2/document/" + guid + "/meta").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Uri").value(containsString("/v2/document/" + guid + "/file")));

        mvc.perform(delete("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk());
        // the repository deletes in the background, so the job is found until its worker has run
        assertEquals(404, awaitStatus("/v2/document/" + guid + "/status", 302));
    }

    @Test
    void documentIsGeneratedWithPerformanceLoggingOn() throws Exception {
        // Saved so the finally block can put back the value other tests expect.
        boolean wasOn = FileSystemUtils.PerfLogging;
        FileSystemUtils.PerfLogging = true;
        try {
            String guid = finishedJob("document", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\"}");
            mvc.perform(get("/v2/document/" + guid + "/file"))
                    .andExpect(status().isOk())
                    .andExpect(content().bytes("Dear {name}".getBytes(StandardCharsets.UTF_8)));
        } finally {
            FileSystemUtils.PerfLogging = wasOn;
        }
    }

    @Test
    void versionOneReportIsReturnedAtOnceOrLater() throws Exception {
        // Without Async the v1 route answers the report inline; with Async it answers a Guid,
        // polled on the v2 document status route and fetched on the v1 route.
        mvc.perform(postJson("/v1/reports", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"docx\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.Data").value(TEMPLATE));

        String guid = submit("/v1/reports", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"docx\",\"Async\":true}");
        assertEquals(302, awaitStatus("/v2/document/" + guid + "/status"));
        mvc.perform(get("/v1/reports/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.Data").value(TEMPLATE));
    }

    @Test
    void tagTreeIsGeneratedPolledAndFetched() throws Exception {
        String guid = finishedJob("tagtree", "{\"Data\":\"" + TEMPLATE + "\"}");
        mvc.perform(get("/v2/tagtree/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.Guid").value(guid))
                .andExpect(jsonPath("$.Xml").isNotEmpty());
        // a tag tree is not a document
        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON)).andExpect(status().isNotFound());
        // The v1 tag tree route answers at once, with no job to poll.
        mvc.perform(postJson("/v1/tagtree", "{\"Data\":\"" + TEMPLATE + "\"}")).andExpect(status().isOk());
    }

    @Test
    void metricsAreGeneratedPolledAndFetched() throws Exception {
        String guid = finishedJob("metrics", "{\"Data\":\"" + TEMPLATE + "\",\"Tag\":\"m\"}");
        mvc.perform(get("/v2/metrics/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.Tag").value("m"));
        mvc.perform(postJson("/v1/metrics", "{\"Data\":\"" + TEMPLATE + "\"}")).andExpect(status().isOk());
    }

    @Test
    void cachedTemplateIsAddedUsedAndDeleted() throws Exception {
        // Adding answers 202 Accepted, and fetching the template answers 302 Found with its data
        // and file type.
        mvc.perform(postJson("/v2/templates", "{\"TemplateID\":\"letter\",\"Data\":\"" + TEMPLATE + "\",\"FileType\":\"docx\"}"))
                .andExpect(status().isAccepted());
        mvc.perform(get("/v2/templates/letter").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isFound())
                .andExpect(jsonPath("$.FileType").value("docx"))
                .andExpect(jsonPath("$.Data").value(TEMPLATE));
        mvc.perform(get("/v2/templates").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].ResourceID").value(hasItem("letter")));

        // A connection string with the cache prefix makes the job use the stored template as its
        // data.
        String guid = finishedJob("document", "{\"ConnectionString\":\"file://resources/letter\",\"OutputFormat\":\"pdf\"}");
        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Data").value(TEMPLATE));

        // added again with other content, the template is used as it is now
        String changed = Base64.getEncoder().encodeToString("Dear {name}, again".getBytes(StandardCharsets.UTF_8));
        // Re-adding under the same id replaces the content; the next document shows the new bytes,
        // not a copy kept in memory.
        mvc.perform(postJson("/v2/templates", "{\"TemplateID\":\"letter\",\"Data\":\"" + changed + "\",\"FileType\":\"docx\"}"))
                .andExpect(status().isAccepted());
        guid = finishedJob("document", "{\"ConnectionString\":\"file://resources/letter\",\"OutputFormat\":\"pdf\"}");
        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Data").value(changed));

        // After deletion the template is 404, and a document naming it is refused at submit with
        // 400 rather than failing later.
        mvc.perform(delete("/v2/templates/letter").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isAccepted());
        mvc.perform(get("/v2/templates/letter").accept(MediaType.APPLICATION_JSON)).andExpect(status().isNotFound());
        mvc.perform(postJson("/v2/document", "{\"ConnectionString\":\"file://resources/letter\",\"OutputFormat\":\"pdf\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.Message").value(containsString("Could not find cached template")));
    }

    @Test
    void requestsThatBreakARuleAreRefused() throws Exception {
        // A missing OutputFormat is refused when the job is submitted.
        mvc.perform(postJson("/v2/document", "{\"Data\":\"" + TEMPLATE + "\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.Message").value(containsString("OutputFormat")));
        // A ".." in a cached template reference is answered with a plain-text body, not JSON.
        mvc.perform(postJson("/v2/document", "{\"ConnectionString\":\"file://resources/../secret\",\"OutputFormat\":\"pdf\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Invalid templateID."));
        mvc.perform(get("/v2/templates/..").accept(MediaType.APPLICATION_JSON)).andExpect(status().isBadRequest());
        mvc.perform(postJson("/v2/templates", "{\"TemplateID\":\"nofiletype\",\"Data\":\"" + TEMPLATE + "\"}"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.Message").value(containsString("No file type provided")));
        mvc.perform(get("/v2/document/not-a-guid/status").accept(MediaType.APPLICATION_JSON)).andExpect(status().isBadRequest());
        mvc.perform(get("/v2/document/" + UUID.randomUUID() + "/status").accept("application/*"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(containsString("Invalid Accept header")));
    }

    @Test
    void failedJobAnswersItsError() throws Exception {
        // These requests pass submission and fail while the job runs: an unrecognized datasource
        // type and a number parameter that does not parse.
        assertJobFails("{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\","
                + "\"Datasources\":[{\"Name\":\"d\",\"Type\":\"csv\",\"Datasets\":[]}]}", "unrecognized datasource.Type=csv");
        assertJobFails("{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\","
                + "\"Parameters\":[{\"Name\":\"n\",\"Value\":{\"Type\":\"number\",\"Value\":\"abc\"}}],"
                + "\"Datasources\":[{\"Name\":\"d\",\"Type\":\"json\",\"Data\":\"e30=\"}]}", "Unparseable number");
    }

    @Test
    void managerDatasourceIsResolvedAndTheDocumentCompletes() throws Exception {
        finishedJob("document", managerDocument("orders", "json"));
    }

    @Test
    void managerDatasourceThatIsUnknownOrOfAnotherTypeFailsTheJob() throws Exception {
        assertJobFails(managerDocument("invoices", "json"), "Failed to retrieve manager datasource 'invoices' in workspace 'sales'");
        assertJobFails(managerDocument("ledger", "json"), "Manager datasource type sql does not match the requested datasource type json");
    }

    @Test
    void managerTokenFromTheHeaderServesItsOwnRequestAlone() throws Exception {
        String answer = mvc.perform(postJson("/v2/document", managerDocument("orders", "json"))
                        .header("X-MANAGER-ACCESS-TOKEN", "another-token"))
                .andReturn().getResponse().getContentAsString();
        String guid = json.readTree(answer).get("Guid").asText();
        assertEquals(500, awaitStatus("/v2/document/" + guid + "/status"));
        // a later request without the header is fetched with the configured token
        finishedJob("document", managerDocument("orders", "json"));
    }

    @Test
    void callbackIsCalledWithTheJobsGuidWhenTheJobEnds() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // Listens on the loopback address on a free port; each call is recorded as method and path
        // and answered 200 with no body.
        HttpServer listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listener.createContext("/", exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        try {
            // The {guid} placeholder in the callback URL is replaced by the job's Guid when the
            // job ends.
            String guid = submit("/v2/document", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\",\"Callback\":\"http://localhost:"
                    + listener.getAddress().getPort() + "/done/{guid}\"}");
            // poll gives null after ten seconds without a call, which fails the comparison.
            assertEquals("POST /done/" + guid, calls.poll(10, TimeUnit.SECONDS));
        } finally {
            listener.stop(0);
        }
    }

    @Test
    void licenceKeyFromHeaderIsRefusedByTheEngine() throws Exception {
        // A license key sent in this header makes the job end with 401, and its status names the
        // engine's LicenseException class as the error Type.
        String answer = mvc.perform(postJson("/v2/document", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\"}")
                        .header("X-EVSAVO-LICENSE", "ABCDEFGH-1234-5678-9012-ABCDEFABCDEF"))
                .andReturn().getResponse().getContentAsString();
        String guid = json.readTree(answer).get("Guid").asText();
        assertEquals(401, awaitStatus("/v2/document/" + guid + "/status"));
        mvc.perform(get("/v2/document/" + guid + "/status").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Type").value("net.evsavo.util.LicenseException"));
    }
}
