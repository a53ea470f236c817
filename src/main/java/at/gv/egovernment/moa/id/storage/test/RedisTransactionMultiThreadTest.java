/*
 * Submits fifty tasks to a Spring TaskExecutor so that Redis transaction storage is used from
 * several threads at once. The application context is created in a field initializer and shared by
 * every task through the inner class. Each task parses its own copy of a SAML request, fetches the
 * storage bean, stores the element under the task's name, and then moves it to that name with "n"
 * appended. main prints "End" once the tasks have been submitted, so that line may appear before
 * the tasks' own output.
 */
package at.gv.egovernment.moa.id.storage.test;

import at.gv.egovernment.moa.id.commons.db.ex.MOADatabaseException;
import at.gv.egovernment.moa.id.storage.RedisTransactionStorage;
import at.gv.util.DOMUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RedisTransactionMultiThreadTest {

	/**
	 * Field initializers run before the constructor body, so the context is ready before any task
	 * is submitted.
	 */
	private ApplicationContext context = new FileSystemXmlApplicationContext("src/test/java/testBeans.xml");
	
	public RedisTransactionMultiThreadTest() 
			throws SAXException, IOException, ParserConfigurationException,
			MOADatabaseException {
		
		// The executor and its threading behaviour come from the bean file; this code only hands
		// it Runnables.
		TaskExecutor te = (TaskExecutor) context.getBean("taskExecutor");
		
		// Task names run from Task0 to Task49, and each name is also the storage key that its task
		// uses.
		for (int i=0;i<50;i++) {
			te.execute(new RedisTask("Task" + i));
		}
	}
	
	
	public static void main(String[] args) throws SAXException, IOException, ParserConfigurationException, MOADatabaseException {
		new RedisTransactionMultiThreadTest();
		System.out.println("End");
	}
	
	/**
	 * RedisTask is a non-static inner class, so run() can read the enclosing instance's context
	 * field.
	 */
	private class RedisTask implements Runnable {

		private String message;
		
		/**
		 * The constructor only keeps the name; all parsing and storage work happens later in run()
		 * on an executor thread.
		 */
		public RedisTask(String message) throws SAXException, IOException, ParserConfigurationException, MOADatabaseException {

			this.message = message;
		}
		
		@Override
		public void run() {
			
			String requestString = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
					"<samlp:Request " +
					"xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" " +
				    "xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" " +
				    "RequestID=\"123456\" " +
					"MajorVersion=\"1\" " +
					"MinorVersion=\"0\" " +
					"IssueInstant=\"2003-02-13T13:59:00\">" +
					"<samlp:AssertionArtifact>" +
					"WRONGARTIFACT" +
					"</samlp:AssertionArtifact>" +
				  "</samlp:Request>";

			
			Element request = null;
			try {
				// Each run parses its own element, so no DOM tree is shared between threads.
				request = DOMUtils.parseDocument(requestString, false, 
						"http://reference.e-government.gv.at/namespace/moa/20020822# /resources/schemas/MOA-SPSS-2.0.0.xsd " +
						"http://reference.e-government.gv.at/namespace/moaconfig/20021122# /resources/schemas/MOA-SPSS-config-2.0.0.xsd " +
						"http://www.buergerkarte.at/namespaces/moaconfig# /resources/schemas/MOA-ID-Configuration-1.5.2.xsd " +
						"http://www.buergerkarte.at/namespaces/securitylayer/20020225# /resources/schemas/Core.20020225.xsd " +
						"http://www.buergerkarte.at/namespaces/securitylayer/20020831# /resources/schemas/Core.20020831.xsd " +
						"http://www.buergerkarte.at/namespaces/securitylayer/1.2# /resources/schemas/Core-1.2.xsd " +
						"http://www.w3.org/2001/04/xmldsig-more# /resources/schemas/ECDSAKeyValue.xsd " +
						"http://reference.e-government.gv.at/namespace/persondata/20020228# /resources/schemas/PersonData_20_en_moaWID.xsd " +
						"urn:oasis:names:tc:SAML:1.0:assertion /resources/schemas/cs-sstc-schema-assertion-01.xsd " +
						"urn:oasis:names:tc:SAML:1.0:protocol /resources/schemas/cs-sstc-schema-protocol-01.xsd " +
						"http://www.w3.org/XML/1998/namespace /resources/schemas/xml.xsd " +
						"http://www.w3.org/2001/XMLSchema-instance /resources/schemas/XMLSchema-instance.xsd " +
						"http://www.w3.org/2000/09/xmldsig# /resources/schemas/xmldsig-core-schema.xsd " +
						"http://www.w3.org/2002/06/xmldsig-filter2 /resources/schemas/xmldsig-filter2.xsd " +
						"http://www.w3.org/2001/10/xml-exc-c14n# /resources/schemas/exclusive-canonicalization.xsd " +
						"http://reference.e-government.gv.at/namespace/moa/20020822#/xmllpr20030814 /resources/schemas/MOAIdentities.xsd " +
						"http://uri.etsi.org/01903/v1.1.1# /resources/schemas/XAdES-1.1.1.xsd " + 
						"http://uri.etsi.org/01903/v1.2.2# /resources/schemas/XAdES-1.2.2.xsd " +
						"http://uri.etsi.org/01903/v1.3.2# /resources/schemas/XAdES01903v132-201601.xsd " +
						"http://uri.etsi.org/01903/v1.4.1# /resources/schemas/XAdES01903v141-201601.xsd " +
						"http://uri.etsi.org/02231/v2# /resources/schemas/ts_119612v010201_xsd.xsd " +
						"http://uri.etsi.org/TrstSvc/SvcInfoExt/eSigDir-1999-93-EC-TrustedList/# /resources/schemas/ts_119612v010201_sie_xsd.xsd " +
						"http://uri.etsi.org/02231/v2/additionaltypes# /resources/schemas/ts_ts_119612v010201_additionaltypes_xsd.xsd " +
						"urn:oasis:names:tc:SAML:2.0:assertion /resources/schemas/saml-schema-assertion-2.0.xsd " +
						"urn:oasis:names:tc:SAML:2.0:protocol /resources/schemas/saml-schema-protocol-2.0.xsd " +
						"urn:eu:stork:names:tc:STORK:1.0:assertion /resources/schemas/stork-schema-assertion-1.0.xsd " +
						"urn:eu:stork:names:tc:STORK:1.0:protocol /resources/schemas/stork-schema-protocol-1.0.xsd " +
						"urn:oasis:names:tc:SAML:2.0:metadata /resources/schemas/saml-schema-metadata-2.0.xsd " +
						"http://www.w3.org/2001/04/xmlenc# /resources/schemas/xenc-schema.xsd " +
						"http://eidas.europa.eu/saml-extensions /resources/schemas/eIDAS_saml_extensions.xsd " +
						"urn:oasis:names:tc:SAML:metadata:attribute /resources/schemas/sstc-metadata-attr.xsd",
						null).getDocumentElement();
			} catch (SAXException e) {
				// On any parse failure the stack trace is printed and the task returns without
				// touching storage.
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return;
			}
			
			// The bean is fetched on each task's own thread; whether all tasks get the same
			// instance depends on the bean's scope in the configuration.
			RedisTransactionStorage rts = (RedisTransactionStorage) context.getBean("RedisTransactionStorage");
			
			try {
				// Task7, for example, is stored under "Task7" and then moved to "Task7n";
				// changeKey runs only after put returns, and if either throws, the trace is
				// printed and "Done" is skipped.
				rts.put(message, request,-1);
				rts.changeKey(message, message +"n", request);
			} catch (MOADatabaseException e) {
				e.printStackTrace();
				return;
			}
			System.out.println("Done with task " + message);
		}
	
	}
}
