package net.evsavo.JavaRESTfulEngine.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import EvsavoRepository.IRepository;
import EvsavoRepository.RepositoryStatus.REQUEST_TYPE;
import MockRepository.MockRepository;
import MockRepository.MockRepositoryUtil;
import SelreVan.ServiceError;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * How the state of a request, as the repository reports it, becomes the answer of the status and
 * fetch routes. The states are served by the mock repository and its files under
 * src/test/resources/MockObjects.
 */
class ReportStatusRulesTest {

    private final ReportQueryService queries = new ReportQueryService();

    private IRepository fileSystemRepository;

    @BeforeEach
    void useMockRepository() {
        fileSystemRepository = ControllerBase.getRepository();
        ReflectionTestUtils.setField(ControllerBase.class, "Repository", new MockRepository());
    }

    @AfterEach
    void restoreRepository() {
        ReflectionTestUtils.setField(ControllerBase.class, "Repository", fileSystemRepository);
    }

    private int statusOf(String guid, REQUEST_TYPE type, boolean returnReport) {
        return queries.checkForReport(guid, type, returnReport, false, null).getStatusCode().value();
    }

    @Test
    void unfinishedRequestsAnswerCreatedOrAccepted() {
        assertEquals(201, statusOf(MockRepositoryUtil.RETURN_PENDING, REQUEST_TYPE.DocGen, false));
        assertEquals(202, statusOf(MockRepositoryUtil.RETURN_GENERATING, REQUEST_TYPE.DocGen, true));
    }

    @Test
    void unknownOrOtherTypeRequestsAreNotFound() {
        assertEquals(404, statusOf("9b1deb4d-3b7d-4bad-9bdd-2b0d7b3dcb6d", REQUEST_TYPE.DocGen, false));
        assertEquals(404, statusOf(MockRepositoryUtil.RETURN_COMPLETE_METRICS, REQUEST_TYPE.DocGen, true));
        assertEquals(302, statusOf(MockRepositoryUtil.RETURN_COMPLETE_METRICS, REQUEST_TYPE.Metrics, false));
    }

    @Test
    void failedRequestAnswersTheStoredError() {
        ResponseEntity<?> answer = queries.checkForReport(MockRepositoryUtil.RETURN_ERROR, REQUEST_TYPE.DocGen, false, false, null);
        assertEquals(500, answer.getStatusCode().value());
        assertEquals("template broken", ((ServiceError) answer.getBody()).getMessage());
        // a failed request of another type still answers its error
        assertEquals(500, statusOf(MockRepositoryUtil.RETURN_ERROR, REQUEST_TYPE.TagTree, true));
    }
}
