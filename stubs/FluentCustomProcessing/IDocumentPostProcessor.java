/*
 * Plain stand-in for the report engine, which is not part of this project and is not rebuilt here.
 * It only lets the server's own code run: see the README.
 */
package FluentCustomProcessing;

/** Implemented by a post processor loaded from the jar named by the postProcessor setting. */
public interface IDocumentPostProcessor {
    CustomDocument process(CustomDocument document) throws Exception;
}
