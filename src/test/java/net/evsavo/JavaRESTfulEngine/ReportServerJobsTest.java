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

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each job of the server, run through its controllers, services, the file-system repository and
 * the background worker as the started server joins them.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ReportServerJobsTest {

    private static final String TEMPLATE = Base64.getEncoder().encodeToString("Dear {name}".getBytes(StandardCharsets.UTF_8));

    @Autowired
    private MockMvc mvc;

    private final ObjectMapper json = new ObjectMapper();

    private static MockHttpServletRequestBuilder postJson(String path, String body) {
        return post(path).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(body);
    }

    private String submit(String path, String body) throws Exception {
        String answer = mvc.perform(postJson(path, body)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return json.readTree(answer).get("Guid").asText();
    }

    /** Polls the status route until the job has left Pending and Generating; returns the final code. */
    private int awaitStatus(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            int code = mvc.perform(get(path).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getStatus();
            if (code != 201 && code != 202)
                return code;
            Thread.sleep(100);
        }
        fail("job at " + path + " did not finish");
        return -1;
    }

    /** Posts a v2 job and waits until it is done. */
    private String finishedJob(String kind, String body) throws Exception {
        String guid = submit("/v2/" + kind, body);
        assertEquals(302, awaitStatus("/v2/" + kind + "/" + guid + "/status"));
        return guid;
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
        mvc.perform(get("/v2/document/" + guid + "/file"))
                .andExpect(status().isOk())
                .andExpect(content().bytes("Dear {name}".getBytes(StandardCharsets.UTF_8)));
        mvc.perform(get("/v2/document/" + guid + "/meta").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Uri").value(containsString("/v2/document/" + guid + "/file")));

        mvc.perform(delete("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk());
        mvc.perform(get("/v2/document/" + guid + "/status").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isNotFound());
    }

    @Test
    void versionOneReportIsReturnedAtOnceOrLater() throws Exception {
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
        mvc.perform(postJson("/v2/templates", "{\"TemplateID\":\"letter\",\"Data\":\"" + TEMPLATE + "\",\"FileType\":\"docx\"}"))
                .andExpect(status().isAccepted());
        mvc.perform(get("/v2/templates/letter").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isFound())
                .andExpect(jsonPath("$.FileType").value("docx"))
                .andExpect(jsonPath("$.Data").value(TEMPLATE));
        mvc.perform(get("/v2/templates").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].ResourceID").value(hasItem("letter")));

        String guid = finishedJob("document", "{\"ConnectionString\":\"file://resources/letter\",\"OutputFormat\":\"pdf\"}");
        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Data").value(TEMPLATE));

        mvc.perform(delete("/v2/templates/letter").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isAccepted());
        mvc.perform(get("/v2/templates/letter").accept(MediaType.APPLICATION_JSON)).andExpect(status().isNotFound());
        mvc.perform(postJson("/v2/document", "{\"ConnectionString\":\"file://resources/letter\",\"OutputFormat\":\"pdf\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.Message").value(containsString("Could not find cached template")));
    }

    @Test
    void requestsThatBreakARuleAreRefused() throws Exception {
        mvc.perform(postJson("/v2/document", "{\"Data\":\"" + TEMPLATE + "\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.Message").value(containsString("OutputFormat")));
        mvc.perform(postJson("/v2/document", "{\"ConnectionString\":\"file://resources/../secret\",\"OutputFormat\":\"pdf\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Invalid templateID."));
        mvc.perform(get("/v2/templates/..").accept(MediaType.APPLICATION_JSON)).andExpect(status().isBadRequest());
        mvc.perform(postJson("/v2/templates", "{\"TemplateID\":\"nofiletype\",\"Data\":\"" + TEMPLATE + "\"}"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.Message").value(containsString("No file type provided")));
        mvc.perform(get("/v2/document/not-a-guid/status").accept(MediaType.APPLICATION_JSON)).andExpect(status().isBadRequest());
    }

    @Test
    void failedJobAnswersItsError() throws Exception {
        String guid = submit("/v2/document", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\","
                + "\"Datasources\":[{\"Name\":\"d\",\"Type\":\"csv\",\"Datasets\":[]}]}");
        assertEquals(500, awaitStatus("/v2/document/" + guid + "/status"));
        mvc.perform(get("/v2/document/" + guid).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.Message").value(containsString("unrecognized datasource.Type=csv")));
    }

    @Test
    void licenceKeyFromHeaderIsRefusedByTheEngine() throws Exception {
        String answer = mvc.perform(postJson("/v2/document", "{\"Data\":\"" + TEMPLATE + "\",\"OutputFormat\":\"pdf\"}")
                        .header("X-EVSAVO-LICENSE", "ABCDEFGH-1234-5678-9012-ABCDEFABCDEF"))
                .andReturn().getResponse().getContentAsString();
        String guid = json.readTree(answer).get("Guid").asText();
        assertEquals(401, awaitStatus("/v2/document/" + guid + "/status"));
        mvc.perform(get("/v2/document/" + guid + "/status").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.Type").value("net.evsavo.util.LicenseException"));
    }
}
