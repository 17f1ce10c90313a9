/*
 * Round-trip tests for the gateway protocol units: each test builds a PDU, writes it to memory
 * through roundTrip, reads it into a fresh instance and compares fields. Dictionaries inside the
 * PDUs mix strings, boxed numbers and string arrays, which must keep their Java types. Further
 * checks cover DictionaryHash case sensitivity, custom commands that cannot be written or read,
 * and the v31 CommandPDU.
 */
package com.zalnoren.mprm.data.gwprot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.data.DictionaryInfo;
import com.zalnoren.mprm.gateway.interpreter.TestCommand;
import com.zalnoren.mprm.util.checksum.DictionaryHash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;

/** What one side writes the other reads. */
public class GwprotTest {
	/**
	 * Lets a method reference such as job::write act as the byte producer for roundTrip, including
	 * writers that throw checked exceptions.
	 */
	interface Writer {
		void write(DataOutputStream out) throws Exception;
	}

	/**
	 * Runs the writer into a byte buffer and returns a reader over exactly those bytes, so each
	 * test reads only what was written.
	 */
	private static DataInputStream roundTrip(Writer writer) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writer.write(new DataOutputStream(bytes));
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/**
	 * Builds a Hashtable from alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last key (3 arguments: i=2 reads pairs[3]), and a null
	 * key or value throws NullPointerException because Hashtable rejects nulls.
	 */
	private static Dictionary dictionary(Object... pairs) {
		Hashtable<Object, Object> dictionary = new Hashtable<Object, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			dictionary.put(pairs[i], pairs[i + 1]);
		return dictionary;
	}

	@Test
	public void jobWithSeveralCommandsReadsBack() throws Exception {
		// The job carries three commands with codes 5, 16 and 45, each setting different fields,
		// so the reader must pick the right fields per code.
		MgmtJobPDU job = new MgmtJobPDU("uid", "name", "description", 8);
		CommandPDU install = new CommandPDU(5);
		// The null element in the locations array must come back as null.
		install.setLocations(new String[] {"file:/a.jar", null});
		install.setStart(false);
		install.setMultiConfigs(new Dictionary[] {dictionary("service.pid", "p", "n", 5, "list", new String[] {"a", "b"})});
		install.setPermissions(new String[] {"(java.security.AllPermission)"});
		CommandPDU property = new CommandPDU(16);
		property.setPropertyName("name");
		CommandPDU level = new CommandPDU(45);
		level.setLocations(new String[] {"file:/a.jar"});
		level.setStartLevel(3);
		job.addCommand(install);
		job.addCommand(property);
		job.addCommand(level);
		job.addCommandId("c1");

		MgmtJobPDU read = new MgmtJobPDU();
		read.read(roundTrip(job::write));
		// The four header fields are joined into one string so a single assertion checks them all.
		assertEquals("uid name description 8", read.getJobUID() + " " + read.getName() + " " + read.getDescription() + " " + read.getOptions());
		assertEquals("c1", read.getCommandIds().get(0));
		CommandPDU first = (CommandPDU) read.getCommands().get(0);
		assertArrayEquals(new String[] {"file:/a.jar", null}, first.getLocations());
		assertEquals(false, first.getStart());
		Dictionary config = first.getMultiConfigs()[0];
		assertEquals(5, config.get("n"));
		assertArrayEquals(new String[] {"a", "b"}, (String[]) config.get("list"));
		assertArrayEquals(new String[] {"(java.security.AllPermission)"}, first.getPermissions());
		CommandPDU second = (CommandPDU) read.getCommands().get(1);
		assertEquals("name", second.getPropertyName());
		// The property value was never set, so it must read back as null.
		assertNull(second.getPropertyValue());
		assertEquals(3, ((CommandPDU) read.getCommands().get(2)).getStartLevel());
	}

	@Test
	public void bundleInfoWithServicesPermissionsAndConfigurationsReadsBack() throws Exception {
		FrameworkBundleInfo info = new FrameworkBundleInfo();
		info.setBundleID(7);
		info.setState(32);
		info.setManifest(dictionary("Bundle-SymbolicName", "a"));
		// The service dictionary mixes a String[] and an int, each of which must keep its type
		// after reading.
		info.setServices(new Dictionary[] {dictionary("objectClass", new String[] {"x.Y"}, "service.ranking", 3)});
		info.setPermissions(new String[] {"(java.io.FilePermission \"/tmp\" \"read\")"});
		info.setConfigs(new Dictionary[] {dictionary("service.pid", "p", "v", 1L)});

		FrameworkBundleInfo read = new FrameworkBundleInfo();
		read.read(roundTrip(info::write));
		assertEquals(7, read.getBundleID());
		// No location was set, so null must survive the trip.
		assertNull(read.getBundleLocation());
		assertEquals("a", read.getManifest().get("Bundle-SymbolicName"));
		assertEquals(3, read.getServices()[0].get("service.ranking"));
		assertArrayEquals(new String[] {"x.Y"}, (String[]) read.getServices()[0].get("objectClass"));
		assertArrayEquals(info.getPermissions(), read.getPermissions());
		// The long 1L must come back as a Long and not be narrowed to an Integer.
		assertEquals(1L, read.getConfigs()[0].get("v"));
	}

	@Test
	public void jobResponseWithCustomResultReadsBack() throws Exception {
		JobResponsePDU response = new JobResponsePDU("uid");
		// Two results: a DictionaryInfo, read back through deserializeResult, and an int array,
		// read back as a primitive result.
		response.addCommandResult("t", new DictionaryInfo(dictionary("k", "v")));
		response.addCommandResult("p", new int[] {1, 2});
		response.addErrorMessage("e1");
		response.addWarningMessage("w1");
		response.setCommandIds(new String[] {"c1", null});

		JobResponsePDU read = new JobResponsePDU();
		read.read(roundTrip(response::write));
		// getMessages joins the error and the warning with a newline.
		assertEquals("e1\nw1", read.getMessages());
		assertArrayEquals(new String[] {"c1", null}, read.getCommandIds());
		CommandResult custom = (CommandResult) read.getCommandResults().get(0);
		assertEquals("v", ((DictionaryInfo) custom.deserializeResult(null)).get("k"));
		assertArrayEquals(new int[] {1, 2}, (int[]) ((CommandResult) read.getCommandResults().get(1)).getPrimitiveResult());
	}

	@Test
	public void syncReadsBack() throws Exception {
		SyncPDU sync = new SyncPDU();
		BundleSyncInfo rec = new BundleSyncInfo();
		rec.location = "file:/a.jar";
		rec.bundleID = 4;
		rec.state = 32;
		rec.configSyncInfo = new ConfigSyncInfo[] {new ConfigSyncInfo()};
		rec.configSyncInfo[0].pid = "p";
		sync.addBundleRec(rec);
		sync.startLevel = 3;

		SyncPDU read = new SyncPDU();
		read.read(roundTrip(sync::write));
		BundleSyncInfo readRec = (BundleSyncInfo) read.getBundleRecs().get(0);
		// version was never set, so the concatenation shows it as null.
		assertEquals("file:/a.jar 4 32 null", readRec.location + " " + readRec.bundleID + " " + readRec.state + " " + readRec.version);
		assertEquals("p", readRec.configSyncInfo[0].pid);
		assertEquals(3, read.startLevel);
	}

	@Test
	public void propertyHashesDependOnTheValue() {
		// Values that differ only in letter case must give different hashes.
		assertNotEquals(DictionaryHash.calculateHash(dictionary("k", "a")), DictionaryHash.calculateHash(dictionary("k", "A")));
	}

	@Test
	public void customCommandThatCannotBeWrittenOrReadFails() throws Exception {
		CommandPDU custom = new CommandPDU(34);
		custom.setCustomCommand(new TestCommand()); // no text: it cannot write itself
		try {
			custom.write(new DataOutputStream(new ByteArrayOutputStream()));
			fail("written without its command");
		} catch (IOException expected) {
		}
		try {
			// A hand-made stream with code 34, written by out.write as a single byte, followed by
			// an unknown class name must make read fail with IOException.
			new CommandPDU().read(roundTrip(out -> {
				out.write(34);
				out.writeUTF("no.such.Command");
			}));
			fail("read without its command");
		} catch (IOException expected) {
		}
	}

	@Test
	public void v31UpdateCommandReadsBack() throws Exception {
		// The v31 CommandPDU stores a URL in pid; the code 10 and the pid must read back
		// unchanged.
		com.zalnoren.mprm.data.gwprot.v31.CommandPDU update = new com.zalnoren.mprm.data.gwprot.v31.CommandPDU(10);
		update.setLocations(new String[] {"file:/a.jar"});
		update.setPid("file:/b.jar");
		com.zalnoren.mprm.data.gwprot.v31.CommandPDU read = new com.zalnoren.mprm.data.gwprot.v31.CommandPDU();
		read.read(roundTrip(update::write));
		assertEquals(10, read.getCommand());
		assertEquals("file:/b.jar", read.getPid());
	}
}
