/* Stand-in for the maker's ParserService: runs the line in the gateway's Gogo shell. */
package stubs.platform;

import com.zalnoren.util.parser.ParserService;

import org.apache.felix.service.command.CommandProcessor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Parser implements ParserService {
	private final BundleContext bc;

	Parser(BundleContext bc) {
		this.bc = bc;
	}

	public ParserService getInstance() {
		return this;
	}

	public void parseCommand(String command) {
		ServiceReference ref = bc.getServiceReference(CommandProcessor.class.getName());
		if (ref == null)
			throw new IllegalStateException("No command processor");
		try {
			Object result = ((CommandProcessor) bc.getService(ref)).createSession(System.in, System.out, System.err).execute(command);
			if (result != null)
				System.out.println(result);
		} catch (Exception e) {
			System.err.println(command + ": " + e);
		} finally {
			bc.ungetService(ref);
		}
	}
}
