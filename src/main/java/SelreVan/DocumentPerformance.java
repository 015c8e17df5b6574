/*
 * The times a document request passed through: created, generation started and completed. Written
 * beside the request when performance logging is on, and read back to log the durations.
 */
package SelreVan;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * DocumentPerformance
 * Timing of one document request.
 */
@XmlRootElement(name = "DocumentPerformance")
public class DocumentPerformance implements Serializable {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * request guid
     */
    public String Guid;

    /**
     * time the request was created
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp CreationTime;

    /**
     * time generation started
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp GenerationStartTime;

    /**
     * time generation completed
     */
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp CompletionTime;

    public DocumentPerformance() {
    }

    /**
     * @param guid request guid; the creation time is now
     */
    public DocumentPerformance(String guid) {
        Guid = guid;
        CreationTime = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Writes a Timestamp as a date, as JAXB cannot build a Timestamp itself.
     */
    public static class TimestampAdapter extends XmlAdapter<Date, Timestamp> {
        @Override
        public Timestamp unmarshal(Date date) {
            return date == null ? null : new Timestamp(date.getTime());
        }

        @Override
        public Date marshal(Timestamp timestamp) {
            return timestamp == null ? null : new Date(timestamp.getTime());
        }
    }
}
