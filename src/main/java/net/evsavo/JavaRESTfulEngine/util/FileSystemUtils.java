/*
 * Static file-system helpers for the engine. They resolve request and cache file names against
 * base folders, write JAXB XML objects or raw bytes to disk, read XML back into typed objects, and
 * convert between cached-model classes. The base folders and the performance-logging flag are
 * computed once at class initialization from PropertiesCache, with defaults derived from
 * catalina.home or the working directory and a Repository folder as the last resort. Both writers
 * fill a uniquely named temp file beside the target, sync it, then publish it with a move that
 * never overwrites, so an existing file is left as it is. readDataContractFromFile reports
 * failures as DataContractReadException, which RetryHelper can retry, while I/O and JAXB write
 * failures are logged rather than thrown.
 */
package net.evsavo.JavaRESTfulEngine.util;

import SelreVan.CachedTemplate;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.evsavo.JavaRESTfulEngine.PropertiesCache;
import net.evsavo.JavaRESTfulEngine.repository.FileSystemRepository;
import net.evsavo.util.AccessProviders.models.CachedResource;
import net.evsavo.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemUtils {

    private final static Logger Log = LogManager.getLogger(FileSystemUtils.class);

    /** Process-unique identifier combining a random int and the JVM PID, used
     *  to stamp log lines. Stable for the lifetime of this JVM.
     *  Format: "hhhhhhhh:pid" (eight hex chars + ':' + decimal pid).
     */
    public static final String NODE_ID =
            String.format("%08x:%d",
                    java.util.concurrent.ThreadLocalRandom.current().nextInt(),
                    ProcessHandle.current().pid());

    /**
     * The directory that holds requests, responses, and licenses flat on the file system.
     *
     * The scope of access and creation permissions for this directory are fully configurable within the context of the hosting web service.
     */
    public static String ReportsDir = setReportsPath();

    /**
     * The directory that holds cached resources flat on the file system.
     *
     * The scope of access and creation permissions for this directory are fully configurable within the context of the hosting web service.
     */
    public static String CacheDir = setCachePath();

    /**
     * Whether performance test logging is turned on or not.
     */
    public static boolean PerfLogging = isPerfLoggingOn();

    /**
     * Guids of requests accepted but not yet taken by a worker.
     */
    private static final java.util.Set<String> acceptedRequests = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean isAcceptedRequest(String guid) {
        return acceptedRequests.contains(guid);
    }

    public static void removeAcceptedRequest(String guid) {
        acceptedRequests.remove(guid);
    }

    /**
     * Gets the fully qualified path that points to specific file located in
     * the requests folder.
     *
     * @param filename
     *            The name of a directory, subdirectory of the requests folder, or
     *            file within the requests folder for which to retrieve an absolute
     *            path.
     * @return A String that contains the fully qualified file path.
     */
    public static String getFullFilename(String filename) {
        // If filename is absolute, resolve returns it unchanged, so the containment check below is
        // what keeps absolute names inside the requests folder; a relative name is appended to
        // FileSystemRepository.reportsDir, which is read here instead of this class's ReportsDir
        // field.
        Path resolved = Paths.get(FileSystemRepository.reportsDir).resolve(filename);
        // Example: with a base of /srv/requests, the name ../x.xml resolves to
        // /srv/requests/../x.xml, normalizes to /srv/x.xml and is rejected with
        // IllegalArgumentException, while sub/x.xml passes.
        if (!isInsideDir(FileSystemRepository.reportsDir, resolved)) {
            throw new IllegalArgumentException("File name is outside the requests folder: " + filename);
        }
        // The returned path is absolute but not normalized, so a name such as a/../b.xml that
        // stays inside the folder keeps its dot-dot segment in the result.
        return new File(resolved.toString()).getAbsolutePath();
    }

    /**
     * Same resolution and containment rule as getFullFilename, but against CacheDir, throwing
     * IllegalArgumentException for names that land outside the cache folder.
     */
    public static String getFullFilenameCache(String filename) {
        Path resolved = Paths.get(CacheDir).resolve(filename);
        if (!isInsideDir(CacheDir, resolved)) {
            throw new IllegalArgumentException("File name is outside the cache folder: " + filename);
        }
        return new File(resolved.toString()).getAbsolutePath();
    }

    /**
     * Both sides are made absolute against the working directory and normalized before comparing,
     * and Path.startsWith matches whole name elements, so a sibling such as /srv/requests2 does
     * not count as inside /srv/requests, while the base itself does.
     */
    private static boolean isInsideDir(String baseDir, Path path) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Serializes the specified object into a file at the specified path.
     *
     * The object is marshalled as formatted XML via JAXB, written to a unique
     * temp file and then moved to the target path.
     *
     * @param data
     *            The object to write.
     * @param filename
     *            The full path and file name of the file to which the object will
     *            be written.
     */
    public static void writeDataContractToFile(Object data, String filename) {
        // startNs feeds only the elapsedMs figure in the final debug line.
        final long startNs = System.nanoTime();
        Log.debug("writeDataContractToFile START node={} filename={} type={}",
                NODE_ID, filename, data == null ? "null" : data.getClass().getName());
        // Unique temp filename per write: swaps are owned by this writer.
        String tmpFilename = filename + "." + java.util.UUID.randomUUID() + ".tmp";
        // os is set back to null once closed so finally knows whether the stream still needs
        // closing; a non-null value there means the write stopped part way.
        FileOutputStream os = null;
        try {
            // Write to temp, flush + sync to disk so the bytes are durable
            // before any rename can publish them.
            os = new FileOutputStream(tmpFilename);
            // The JAXB context is built from the runtime class of data on every call; a null data
            // throws NullPointerException here, which is not caught, though finally still closes
            // and deletes the empty temp file.
            JAXBContext jaxbContext = JAXBContext.newInstance(data.getClass());
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Unlike getResponseString, this output is indented because JAXB_FORMATTED_OUTPUT is
            // set just above.
            jaxbMarshaller.marshal(data, os);
            os.flush();
            os.getFD().sync();
            os.close();
            os = null;

            // Size checks run only when debug logging is on, and a failure there only logs a
            // warning; it never aborts the write.
            if (Log.isDebugEnabled()) {
                long tmpSize = -1L;
                try {
                    tmpSize = Files.size(Paths.get(tmpFilename));
                } catch (IOException sizeEx) {
                    if (Log.isWarnEnabled()) {
                        Log.warn("writeDataContractToFile size-check failed on tmp node={} tmp={} err={}",
                                NODE_ID, tmpFilename, sizeEx.toString());
                    }
                }
                Log.debug("writeDataContractToFile TMP_SYNCED node={} tmp={} bytes={}",
                        NODE_ID, tmpFilename, tmpSize);
            }

            // Publish by move. The move fails if the target already exists.
            //   - SUCCESS (MOVE_OK): this writer owns the target filename now.
            //   - FileAlreadyExistsException: another writer beat us. This is
            //     treated as success for the caller: the file now exists at
            //     `filename` with content written by another thread/node.
            //   - IOException: real error. It propagates to the outer catch
            //     and the `finally` deletes the temp file.
            try {
                // With no copy options an existing target is never replaced, so the first file
                // published under a name is the one later readers see.
                Files.move(
                        Paths.get(tmpFilename),
                        Paths.get(filename));
                Log.debug("writeDataContractToFile MOVE_OK node={} filename={}", NODE_ID, filename);
            } catch (java.nio.file.FileAlreadyExistsException e) {
                Log.debug("writeDataContractToFile TARGET_ALREADY_EXISTS node={} filename={} " +
                        "(another node published first)", NODE_ID, filename);
            }

            // The post-move check reports whether the target exists and its size, which may
            // describe another writer's file when this move lost the race.
            if (Log.isDebugEnabled()) {
                long finalSize = -1L;
                boolean finalExists = false;
                try {
                    Path finalPath = Paths.get(filename);
                    finalExists = Files.exists(finalPath);
                    if (finalExists) {
                        finalSize = Files.size(finalPath);
                    }
                } catch (IOException sizeEx) {
                    if (Log.isWarnEnabled()) {
                        Log.warn("writeDataContractToFile post-move size-check failed node={} filename={} err={}",
                                NODE_ID, filename, sizeEx.toString());
                    }
                }
                // Dividing nanoseconds by 1_000_000 truncates to whole milliseconds, so 2_999_999
                // ns logs as 2.
                long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
                Log.debug("writeDataContractToFile DONE node={} filename={} exists={} bytes={} elapsedMs={}",
                        NODE_ID, filename, finalExists, finalSize, elapsedMs);
            }
        } catch (JAXBException e) {
            // JAXB failures are logged and swallowed; the caller gets no exception and must look
            // for the target file if it needs to know the write happened.
            Log.error(String.format("writeDataContractToFile JAXB_ERROR node=%s filename=%s", NODE_ID, filename), e);
            return;
        } catch (IOException e) {
            // This also catches FileNotFoundException from opening the temp file, for example when
            // the target's directory does not exist.
            Log.error(String.format("writeDataContractToFile IO_ERROR node=%s filename=%s", NODE_ID, filename), e);
            return;
        } finally {
            // Closing here matters only when an exception left the stream open before the explicit
            // close above.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.error(String.format("Error closing temp file for %s", filename), e);
                }
            }
            // No-op after a successful move; matters for the early-
            // return error paths and when another writer published first.
            new File(tmpFilename).delete();
        }
    }

    /**
     * Writes raw bytes with the same temp, sync and move scheme as writeDataContractToFile; names
     * containing the text cache are taken as full paths checked against CacheDir, and all others
     * are joined onto FileSystemRepository.reportsDir.
     */
    public static void WriteDataToFile(byte[] data, String fileName) {
        final long startNs = System.nanoTime();
        // FIXME:  This is a strange look with the contains() call.  fileName should always, ALWAYS get sanitized before we get here.
        Path filePath;
        String baseDir;
        // Example: report.pdf becomes reportsDir/report.pdf, while a name such as /data/cache/r1
        // is used as given and must normalize to a path under CacheDir.
        if (!fileName.contains("cache"))
        {
            filePath = Paths.get(Paths.get(FileSystemRepository.reportsDir).toString(), Paths.get(fileName).toString());
            baseDir = FileSystemRepository.reportsDir;
        }
        else
        {
            filePath = Paths.get(fileName);
            baseDir = CacheDir;
        }
        // A path outside its base is logged and the method returns before any temp file is
        // created, so nothing is written.
        if (!isInsideDir(baseDir, filePath)) {
            Log.error(String.format("WriteDataToFile OUTSIDE_BASE_DIR node=%s filename=%s", NODE_ID, fileName));
            return;
        }

        // dataLen serves only the START log line; -1 marks null data, which reaches os.write below
        // and throws NullPointerException rather than being logged as an I/O error.
        final int dataLen = (data == null) ? -1 : data.length;
        Log.debug("WriteDataToFile START node={} filename={} inputBytes={}", NODE_ID, filePath, dataLen);

        // Unique temp per write, same pattern as writeDataContractToFile so
        // two writers of the same file don't truncate each other's temp file.
        //
        // NOTE: the temp suffix uses the resolved filePath (not the
        // caller-supplied fileName), so the temp file sits beside the target.
        Path tmpPath = Paths.get(
                filePath + "." + java.util.UUID.randomUUID() + ".tmp");

        FileOutputStream os = null;
        try {
            // tmpPath sits beside filePath, so the later move is a rename within the same
            // directory.
            os = new FileOutputStream(tmpPath.toFile());
            os.write(data);
            os.flush();
            os.getFD().sync();
            os.close();
            // Clearing os marks the stream as closed so finally does not close it again.
            os = null;

            if (Log.isDebugEnabled()) {
                long tmpSize = -1L;
                try {
                    tmpSize = Files.size(tmpPath);
                } catch (IOException sizeEx) {
                    if (Log.isWarnEnabled()) {
                        Log.warn("WriteDataToFile size-check failed on tmp node={} tmp={} err={}",
                                NODE_ID, tmpPath, sizeEx.toString());
                    }
                }
                Log.debug("WriteDataToFile TMP_SYNCED node={} tmp={} bytes={}",
                        NODE_ID, tmpPath, tmpSize);
            }

            try {
                // MOVE_OK:               this writer owns the target now.
                // TARGET_ALREADY_EXISTS: another writer (thread or node)
                //                        published the file first. Treat as
                //                        success.
                Files.move(tmpPath, filePath);
                Log.debug("WriteDataToFile MOVE_OK node={} filename={}", NODE_ID, filePath);
            } catch (java.nio.file.FileAlreadyExistsException e) {
                Log.debug("WriteDataToFile TARGET_ALREADY_EXISTS node={} filename={} " +
                        "(another node published first)", NODE_ID, filePath);
            }

            // As in writeDataContractToFile, these checks run only at debug level and can report
            // another writer's file after a lost race.
            if (Log.isDebugEnabled()) {
                long finalSize = -1L;
                boolean finalExists = false;
                try {
                    finalExists = Files.exists(filePath);
                    if (finalExists) {
                        finalSize = Files.size(filePath);
                    }
                } catch (IOException sizeEx) {
                    if (Log.isWarnEnabled()) {
                        Log.warn("WriteDataToFile post-move size-check failed node={} filename={} err={}",
                                NODE_ID, filePath, sizeEx.toString());
                    }
                }
                long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
                Log.debug("WriteDataToFile DONE node={} filename={} exists={} bytes={} elapsedMs={}",
                        NODE_ID, filePath, finalExists, finalSize, elapsedMs);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass; it
            // covers a temp file that cannot be created, such as when the parent directory is
            // missing.
            Log.error(String.format("WriteDataToFile FILE_NOT_FOUND node=%s filename=%s", NODE_ID, fileName), e);
            return;
        } catch (IOException e) {
            // Like FILE_NOT_FOUND, this is logged and swallowed, so callers see a normal return.
            Log.error(String.format("WriteDataToFile IO_ERROR node=%s filename=%s", NODE_ID, fileName), e);
            return;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.error(String.format("Error closing file %s", fileName), e);
                }
            }
            // - Success path: the move removed the tmp implicitly. File.delete
            //   on a non-existent path returns false (we ignore). This does
            //   NOT delete the target file - the path we delete is the
            //   unique tmp, not the shared target.
            // - Error path (FILE_NOT_FOUND / IO_ERROR) or target already
            //   present: the leftover tmp is removed.
            tmpPath.toFile().delete();
        }
    }

    /**
     * Deserializes the specified file into an object.
     *
     * The file must contain XML that JAXB can unmarshal into the specified type.
     *
     * @param <T>
     *            The type of the data to read.
     * @param filename
     *            The full path and file name from which the object will be read.
     * @param type
     *            The type of the object.
     * @return An object of the specified form read from the specified file.
     * @throws DataContractReadException
     *             if the file cannot be opened or parsed, is empty, or does not
     *             contain an instance of {@code type}. Callers that should tolerate
     *             transient I/O or parse failures can catch this exception and
     *             inspect {@link DataContractReadException#isRetryable()}.
     */
    public static <T> T readDataContractFromFile(String filename, Class<T> type) {
        // path is final and assigned inside its own try, so a bad argument is classified before
        // any JAXB work starts.
        final Path path;
        try {
            path = Paths.get(filename);
        } catch (RuntimeException pathEx) {
            // Bad path argument (e.g. null or invalid filename). Classify accordingly.
            throw DataContractReadException.classify(filename, type, pathEx);
        }
        final File file = path.toFile();

        try {
            // The context is created from type on every call; nothing is cached between reads.
            JAXBContext jaxbContext = JAXBContext.newInstance(type);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // Failures while opening or parsing the file surface as JAXBException and are handed
            // to DataContractReadException.classify, which decides the retryable flag.
            Object result = jaxbUnmarshaller.unmarshal(file);
            if (result == null) {
                // Empty result: reported as non-retryable.
                throw new DataContractReadException(
                        String.format(
                                "Data contract file is empty [file=%s, type=%s]",
                                filename, type.getName()),
                        filename, type, /* retryable= */ false);
            }
            if (!type.isInstance(result)) {
                // Non-transient: a type mismatch on repeat is still a mismatch.
                throw new DataContractReadException(
                        String.format(
                                "Data contract type mismatch [type=%s, file=%s]",
                                type.getName(), filename),
                        filename, type, /* retryable= */ false);
            }
            return type.cast(result);
        } catch (JAXBException e) {
            // RetryHelper retries only exceptions whose retryable flag, as set by classify, is
            // true.
            throw DataContractReadException.classify(filename, type, e);
        } catch (IllegalArgumentException iae) {
            // Raised by JAXB for invalid arguments; classify like other read failures.
            throw DataContractReadException.classify(filename, type, iae);
        } catch (ClassCastException cce) {
            // Defensive: the isInstance() check above should prevent this.
            // Classify as non-retryable type mismatch.
            throw new DataContractReadException(
                    String.format(
                            "Data contract type mismatch [type=%s, file=%s]",
                            type.getName(), filename),
                    filename, type, /* retryable= */ false, cce);
        }
    }

    /**
     * Parses an XML string into type like readDataContractFromFile, but without the null and
     * isInstance checks: a null unmarshal result is returned as null, and a mismatch surfaces
     * through the ClassCastException branch.
     */
    public static <T> T serializeStringToObject(String object, Class<T> type){
        try{
            JAXBContext jaxbContext = JAXBContext.newInstance(type);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            StringReader reader = new StringReader(object);
            Object result = jaxbUnmarshaller.unmarshal(reader);
            return type.cast(result);
        } catch (JAXBException e) {
            // No file is involved, so classify receives null as the file path.
            throw DataContractReadException.classify(null, type, e);
        } catch (ClassCastException cce) {
            throw new DataContractReadException(
                    String.format("Data contract type mismatch [type=%s]",
                            type.getName()),
                    null, type, /* retryable= */ false, cce);
        }
    }

    /**
     * Chooses the requests folder in this order: the requests.path property, then
     * catalina.home/webapps/App_Data/requests, then a Repository folder under the resource root
     * when anything above throws.
     */
    private static String setReportsPath() {
        try
        {
            String requestsPathProp = PropertiesCache.getInstance().getProperty("requests.path");
            if(!StringUtils.isNullOrEmpty(requestsPathProp))
            {
                Log.info("Set cache path to property value: " + requestsPathProp);
                return requestsPathProp;
            }
            // When catalina.home is unset, the parent of the absolute form of the relative path
            // Tomcat is the working directory.
            String catalinaHome = System.getProperty("catalina.home");
            if (catalinaHome == null) {
                catalinaHome = Paths.get("Tomcat").toAbsolutePath().getParent().toString();
                // Example: a working directory of /opt/server/bin gives /opt/server/, the text
                // before the first occurrence of bin.
                if(catalinaHome.contains("bin")){
                    String[] split = catalinaHome.split("bin");
                    catalinaHome = split[0];
                    catalinaHome.trim();
                }
            }
            Path catalinaHomePath = Paths.get(catalinaHome);
            Log.info("catalina home: " + catalinaHomePath);
            // Paths.get joins the two strings, so on Unix-style paths /opt/server plus
            // /webapps/App_Data/requests/ gives /opt/server/webapps/App_Data/requests with the
            // trailing slash dropped.
            Path finalPath = Paths.get(catalinaHomePath.toString(), Paths.get("/webapps/App_Data/requests/").toString());
            Log.info("Set Requests path to default value: " + finalPath);
            return finalPath.toString();
        }catch(Exception e)//Potentially catch errors such as running the application through a war file
        {
            // Any exception above, for example from PropertiesCache, lands here; the fallback is a
            // Repository folder under the location that getResource("/") reports, created if
            // absent.
            Path source = Paths.get(FileSystemUtils.class.getClass().getResource("/").getPath());
            Path newFolder = Paths.get(source.toAbsolutePath() + "/Repository/");
            try {
                Files.createDirectories(newFolder);
                return newFolder.toAbsolutePath().toString();
            } catch (Exception e2) {
                Log.error(String.format("Error creating dir %s", newFolder), e2);
            }
            // null is returned only when that folder cannot be created; ReportsDir then stays
            // null.
            return null;
        }
    }

    /**
     * Same lookup order as setReportsPath, but with the resource.cache property and a cache
     * subfolder; the fallback is the same Repository folder, so both directories can end up
     * identical.
     */
    private static String setCachePath() {
        try
        {
            String cacheProp = PropertiesCache.getInstance().getProperty("resource.cache");
            if(!StringUtils.isNullOrEmpty(cacheProp))
            {
                Log.info("Set cache path to property value: " + cacheProp);
                return cacheProp;
            }
            String catalinaHome = System.getProperty("catalina.home");
            if (catalinaHome == null) {
                catalinaHome = Paths.get("Tomcat").toAbsolutePath().getParent().toString();
                if(catalinaHome.contains("bin")){
                    String[] split = catalinaHome.split("bin");
                    catalinaHome = split[0];
                    catalinaHome.trim();
                }
            }
            Path catalinaHomePath = Paths.get(catalinaHome);

            // Example: a catalina.home of /opt/server yields /opt/server/webapps/App_Data/cache.
            Path finalPath = Paths.get(catalinaHomePath.toString(), Paths.get("/webapps/App_Data/cache/").toString());
            Log.info("Set cache path to default value: " + finalPath);
            return finalPath.toString();
        }catch (Exception e)//Potentially catch errors such as running the application through a war file
        {
            Path source = Paths.get(FileSystemUtils.class.getClass().getResource("/").getPath());
            Path newFolder = Paths.get(source.toAbsolutePath() + "/Repository/");
            try {
                Files.createDirectories(newFolder);
                return newFolder.toAbsolutePath().toString();
            } catch (Exception e2) {
                Log.error(String.format("Error creating dir %s", newFolder), e2);
            }
            return null;
        }
    }

    /**
     * Assigns Data, ResourceID, ConnectionString and FileType onto the access-provider model;
     * fields not listed keep their defaults.
     */
    public static CachedResource convertCachedModel(SelreVan.CachedResource resource){
        CachedResource cachedResource = new CachedResource();
        cachedResource.Data = resource.Data;
        cachedResource.ResourceID = resource.ResourceID;
        cachedResource.ConnectionString = resource.ConnectionString;
        cachedResource.FileType = resource.FileType;
        return cachedResource;
    }

    /**
     * TemplateID becomes ResourceID, and FileType is left unset, unlike convertCachedModel.
     */
    public static SelreVan.CachedResource convertTemplateToResource(CachedTemplate template){
        SelreVan.CachedResource cachedResource = new SelreVan.CachedResource();
        cachedResource.Data = template.Data;
        cachedResource.ResourceID = template.TemplateID;
        cachedResource.ConnectionString = template.ConnectionString;
        return cachedResource;
    }

    /**
     * Only the value on, in any letter case, enables it: ON gives true, while true, yes or a
     * missing property give false.
     */
    private static boolean isPerfLoggingOn() {
        String perfLogging = PropertiesCache.getInstance().getProperty("performanceLogging");
        if (perfLogging != null && perfLogging.equalsIgnoreCase("on"))
            return true;
        else
            return false;
    }

    /**
     * Returns a string containing the XML-serialized representation of the specified object.
     *
     * @param object the Object to serialize into XML
     * @param objectType the type to be used in rendering the Object response.
     * @return A string containing the XML-serialized representation of the specified object.
     */
    public static String getResponseString(Object object, Class objectType)
    {
        // The context comes from objectType rather than the object's runtime class, and no
        // formatting property is set, so output is unindented; JAXB errors are logged and null is
        // returned.
        try{
            JAXBContext jaxbContext = JAXBContext.newInstance(objectType);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            StringWriter writer = new StringWriter();
            jaxbMarshaller.marshal(object, writer);
            return writer.toString();
        }catch(JAXBException e){
            Log.error("Error marshalling object to string.", e);
        }
        return null;
    }
}
