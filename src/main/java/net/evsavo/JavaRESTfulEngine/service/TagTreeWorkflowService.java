/*
 * Produces tag trees in two ways. queueTagTree records a TagTree request in the repository and
 * returns a TagTree holding the new guid, the template's tag, and the template data as its xml.
 * generateTagTreeV1 builds the tree right away with ToolsGenerator and decodes the bytes as UTF-8.
 */
package net.evsavo.JavaRESTfulEngine.service;

import SelreVan.TagTree;
import SelreVan.Template;

import EvsavoRepository.RepositoryStatus;

import java.nio.charset.StandardCharsets;

import net.evsavo.JavaRESTfulEngine.Controller.ControllerBase;

import org.springframework.stereotype.Service;

@Service
public class TagTreeWorkflowService {

    public TagTree queueTagTree(Template template) {
        String guid = ControllerBase.getRepository().createRequest(
                template,
                RepositoryStatus.REQUEST_TYPE.TagTree);

        TagTree tagTree = new TagTree();
        tagTree.setGuid(guid);
        tagTree.setTag(template.getTag());
        tagTree.setXml(template.getData());
        return tagTree;
    }

    public String generateTagTreeV1(Template template) throws Exception {
        return new String(ToolsGenerator.getTagTree(template), StandardCharsets.UTF_8);
    }
}
