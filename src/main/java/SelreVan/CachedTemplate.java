/*
 * A template kept in the resource cache in the older cache format; the repository converts it to a
 * CachedResource when it reads it back.
 */
package SelreVan;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * CachedTemplate
 * A cached template as stored by the repository.
 */
@XmlRootElement(name = "CachedTemplate")
public class CachedTemplate implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * id the template is cached under
     */
    public String TemplateID;

    /**
     * template bytes
     */
    public byte[] Data;

    /**
     * connection string the template was loaded from
     */
    public String ConnectionString;
}
