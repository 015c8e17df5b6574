/*
 * A resource (template, image, data file) kept in the server's resource cache, written to and read
 * from the cache folder as XML. The public fields keep the names the engine's cached model uses.
 */
package SelreVan;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * CachedResource
 * A cached resource as stored by the repository.
 */
@XmlRootElement(name = "CachedResource")
public class CachedResource implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * id the resource is cached under
     */
    public String ResourceID;

    /**
     * id of the template the resource belongs to
     */
    public String TemplateID;

    /**
     * resource bytes
     */
    public byte[] Data;

    /**
     * connection string the resource was loaded from
     */
    public String ConnectionString;

    /**
     * file type of the resource, from its file name
     */
    public String FileType;
}
