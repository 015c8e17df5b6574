/*
 * Holds the directory of canned test objects and the guid keys the mock repository matches on,
 * plus helpers that move data between objects or bytes and files. Objects are written as indented
 * XML through JAXB and read back as a requested type. Reading throws IllegalStateException when it
 * fails, while both writers print the stack trace and return normally.
 */
package MockRepository;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;

public class MockRepositoryUtil {
	/**
	 * Relative path, so it resolves against the JVM working directory; callers append a guid
	 * straight onto it, which is why it keeps the trailing slash.
	 */
	public static String ReportsDir = "src/test/resources/MockObjects/";

	/**
	 * Not a guid; getReportStatus returns null for it.
	 */
	public static String RETURN_NULL = "NOT_A_GUID";

	public static String RETURN_DOCUMENT = "7c2b47ac-ae1a-4080-ba64-9720ebbb3a0d";
	public static String RETURN_ERROR = "27581710-6698-4cd5-83e3-f10fa82ac46b";
	public static String RETURN_LICENSE_ERROR = "0e89b859-18a4-4beb-a2da-aa6300f43af5";

	public static String RETURN_PENDING = "3dc2a3d6-502d-4236-8aa6-22550d1b47ad";
	public static String RETURN_GENERATING = "c1e05e6e-6efe-4987-b54a-7981b00777dd";

	public static String RETURN_COMPLETE_METRICS = "7b6ff3de-6683-4db3-8dcd-69dec6c27db3";
	public static String RETURN_COMPLETE_TAGTREE = "45d4a56b-795b-4ee9-822c-5c667b07f9ef";

	public static String getFullFilename(String filename)
	{
		// Resolves the name under ReportsDir, then makes it absolute, e.g. "a.xml" becomes the
		// working directory plus "/src/test/resources/MockObjects/a.xml".
		return new File(Paths.get(ReportsDir).resolve(filename).toString()).getAbsolutePath();
	}

	/**
	 * Unlike WriteDataToFile, the filename is used as given and is not placed under ReportsDir. A
	 * null data throws NullPointerException from getClass, which is not caught.
	 */
	public static void writeDataContractToFile(Object data, String filename) {
       try {
           File file = new File(filename);
           // The context is built from the runtime class of data, so that class must carry the
           // JAXB annotations.
           JAXBContext jaxbContext = JAXBContext.newInstance(data.getClass());

           Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

           // output pretty printed
           jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

           jaxbMarshaller.marshal(data, file);

       } catch (JAXBException e) {
           e.printStackTrace();
       }
   }
	
	public static void WriteDataToFile(byte[] data, String fileName) {
		// Joins ReportsDir and fileName, so relative names land in the canned-object directory.
		File file = Paths.get(ReportsDir, fileName).toFile();
		OutputStream os = null;
		try {
			// Overwrites any existing file; a missing directory raises FileNotFoundException,
			// which is printed and swallowed.
			os = new FileOutputStream(file);
			os.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		finally {
			// os stays null when opening failed, so there is nothing to close.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	public static <T> T readDataContractFromFile(String filename, Class<T> type) {
		try {
  		File file = new File(filename);
  		JAXBContext jaxbContext = JAXBContext.newInstance(type);

      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      Object result = jaxbUnmarshaller.unmarshal(file);
      // The cast rejects XML whose root maps to another class; both failure kinds are wrapped with
      // the type and file in the message.
      return type.cast(result);
		} catch (JAXBException | ClassCastException e) {
			throw new IllegalStateException("Failed to read mock data contract [type=" + type.getName() + ", file=" + filename + "]", e);
		}
	}
}
