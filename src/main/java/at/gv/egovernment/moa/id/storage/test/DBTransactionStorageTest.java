/*
 * Benchmarks a transaction store bean that a Spring XML context supplies, using a parsed SAML
 * request element as the stored value. For each of ten rounds it times four phases over ten keys:
 * put, get, changeKey to a second element, and remove. The phases must run in this order: get
 * reads the keys that put wrote, changeKey moves each "test" + i key to "test_new" + i, and remove
 * deletes those new keys. Per-phase times add up across rounds and are printed as averages before
 * the context is closed.
 */
package at.gv.egovernment.moa.id.storage.test;

import at.gv.egiz.eaaf.core.api.storage.ITransactionStorage;
import at.gv.egiz.eaaf.core.exceptions.EAAFException;
import at.gv.egovernment.moa.id.storage.DBTransactionStorage;
import at.gv.util.DOMUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DBTransactionStorageTest {
	
	@Autowired DBTransactionStorage rts;
	public static void main(String[] args) throws SAXException, IOException, ParserConfigurationException, EAAFException {
		DBTransactionStorageTest t = new DBTransactionStorageTest();
		t.test();
	}
	

	public void test() throws SAXException, IOException, ParserConfigurationException,
			EAAFException {
		// FileSystemXmlApplicationContext resolves this relative path against the current working
		// directory, so the program has to be started from the project root for the bean file to
		// be found.
		ApplicationContext context =
		    new FileSystemXmlApplicationContext("src/test/java/testBeans.xml");

		
		// The RequestID here differs from the one in the second request built later, so the value
		// stored by put can be told apart from the value written by changeKey.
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

		// The long string pairs each namespace URI with a schema path, separated by spaces; only
		// the root element of the parsed document is kept and stored.
		Element request = DOMUtils.parseDocument(requestString, false, 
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
		
		// The bean is looked up by name and used through the ITransactionStorage interface; this
		// local variable shadows the field of the same name.
		ITransactionStorage rts = (ITransactionStorage) context.getBean("DBTransactionStorage");
		
		// cnt is the number of keys in each phase and averageCnt is the number of rounds; the
		// averages at the end divide by averageCnt.
		int cnt = 10;
		int averageCnt = 10;
		
		// These accumulators hold milliseconds summed over all rounds, one per phase, so each
		// average is the mean time for a whole phase of cnt operations.
		long putTime = 0;
		long getTime = 0;
		long changeTime = 0;
		long removeTime = 0;
		
		long total = 0;
		
		for (int a=0;a<averageCnt;a++) {
			// Reset at the start of each round; it sums the four phase times of that round only.
			long totalPerRound=0;
			
			System.out.println("Starting MySql store operation.");
			long start = System.currentTimeMillis();
			
			for (int i=0;i<cnt;i++) {
				// The same element is stored under the keys test0 to test9, and the same keys are
				// used again in every round.
				rts.put("test" + i, request,-1);
			}
			
			long end = System.currentTimeMillis();
			putTime+=end-start;
			
			System.out.println("MySql store operation done in " + (end - start) + " ms.");	
			totalPerRound+=end-start;
			
			System.out.println("Starting MySql get operation.");
			
			start = System.currentTimeMillis();
			
			for (int i=0;i<cnt;i++) {
				// The result is cast and then discarded, so this phase measures only the retrieval
				// time.
				Element test = (Element) rts.get("test" + i);
				
			}
			
			end = System.currentTimeMillis();
			getTime+=end-start;
			System.out.println("MySql get operation done in " + (end - start) + " ms.");	
			totalPerRound+=end-start;
			
			
			// The second request is built and parsed inside the loop but before the change timer
			// starts, so parsing time is not counted in the change phase or the round total.
			String requestString2 = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + 
					"<samlp:Request " + 
					"xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" " + 
					"xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" " + 
					"RequestID=\"test_new\" " + 
					"MajorVersion=\"1\" " + 
					"MinorVersion=\"0\" " + 
					"IssueInstant=\"2003-02-13T13:59:00\">" + 
					"<samlp:AssertionArtifact>" + 
					"WRONGARTIFACT" + 
					"</samlp:AssertionArtifact>" + 
					"</samlp:Request>";
			Element request2 = DOMUtils.parseDocument(requestString2, false, 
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
			
			System.out.println("Starting MySql change operation.");
			start = System.currentTimeMillis();
			
			for (int i=0;i<cnt;i++) {
				// Each key is renamed with the new element as its value, for example test3 becomes
				// test_new3; remove below depends on these exact names.
				rts.changeKey("test" + i, "test_new" + i, request2);
			}
			
			end = System.currentTimeMillis();
			changeTime+=end - start;
			System.out.println("MySql change operation done in " + (end - start) + " ms.");
			totalPerRound+=end-start;

			System.out.println("Starting MySql remove operation.");
			start = System.currentTimeMillis();
			
			for (int i=0;i<cnt;i++) {
				// These keys must match the "test_new" + i names written by changeKey above.
				rts.remove("test_new" + i);
			}
			
			end = System.currentTimeMillis();
			removeTime+=end - start;
			System.out.println("MySql remove operation done in " + (end - start) + " ms.");
			
			totalPerRound+=end-start;
			// The grand total is the sum of the round totals; it includes only the four timed
			// phases, not the XML parsing.
			total+=totalPerRound;
			
			System.out.println("Redis Total Time in this round: " + totalPerRound + " ms.");
			System.out.println("______________________________________________________");
		}
		System.out.println("______________________________________________________");
		// Integer division truncates each average, so a getTime of 95 ms over 10 rounds prints as
		// 9 ms.
		System.out.println("Redis average get time over " + averageCnt + " rounds: " + (getTime/averageCnt) + " ms.");
		System.out.println("Redis average put time over " + averageCnt + " rounds: " + (putTime/averageCnt) + " ms.");
		System.out.println("Redis average change time over " + averageCnt + " rounds: " + (changeTime/averageCnt) + " ms.");
		System.out.println("Redis average remove time over " + averageCnt + " rounds: " + (removeTime/averageCnt) + " ms.");
		System.out.println("Redis average total time over " + averageCnt + " rounds: " + (total/averageCnt) + " ms.");
	
		((ConfigurableApplicationContext) context).close();
		
	}
	
	
	
}
