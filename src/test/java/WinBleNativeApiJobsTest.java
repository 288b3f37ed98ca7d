/*
 * JUnit tests that drive the BLE native API end to end. Setup routes the three callbacks into
 * blocking queues and sets the UUIDs, reference data and service name. Each test then waits up to
 * five seconds per event for discovery reports, send results or reference-data matches. Teardown
 * stops the scanner and the service. startAndDiscover must run before connectService so that a
 * discovery index exists.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;

class WinBleNativeApiJobsTest
{
	static final String NAME = "jobs_test_service";

	final WinBleNativeApi api = new WinBleNativeApi();
	/**
	 * Each report pairs the MAC list with the name list, and the same index refers to the same
	 * device in both.
	 */
	final BlockingQueue<String[][]> reports = new LinkedBlockingQueue<>();
	final BlockingQueue<Boolean> sent = new LinkedBlockingQueue<>();
	final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@BeforeEach
	void configure()
	{
		api.configShowDiscoveredDevicesCallback((macs, names) -> reports.add(new String[][] {macs, names}));
		api.configDataSendCallback(sent::add);
		api.configReferenceDataReceptionCallback((flag, deviceName) -> received.add(flag + " " + deviceName));
		api.setServiceUuid("test-service-uuid");
		api.setCharacterisitcUuid("test-characteristic-uuid");
		api.setReferenceData("1234567890");
		api.setServiceName(NAME);
	}

	@AfterEach
	void stop()
	{
		api.stopScanner();
		api.stopService();
	}

	// Starts the service and the scanner through their runnables; gives the service's index.
	int startAndDiscover() throws InterruptedException
	{
		// Each thread is joined before the next one starts, so the service runnable finishes
		// before the scanner runnable runs.
		for (Runnable runnable : new Runnable[] {new ServiceRunnable(api), new ScannerRunnable(api)})
		{
			Thread thread = new Thread(runnable);
			thread.start();
			thread.join();
		}
		// poll returns null after five silent seconds, which ends the loop. Reports that lack the
		// service name are skipped.
		for (String[][] report; (report = reports.poll(5, SECONDS)) != null; )
		{
			int index = Arrays.asList(report[1]).indexOf(NAME);
			if (index >= 0)
			{
				// The MAC must be six uppercase hex pairs joined by colons, such as
				// 0A:1B:2C:3D:4E:5F.
				assertTrue(report[0][index].matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"), report[0][index]);
				return index;
			}
		}
		// fail always throws, so its generic return only satisfies the int return type.
		return fail("service not discovered");
	}

	@Test
	void demoPrintsHostNameAndFinishes() throws Exception
	{
		String hostName = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Output is captured for comparison, and the finally block restores the console even if
		// main throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			WinBleNativeApiTest.main(new String[0]);
		}
		finally
		{
			System.setOut(console);
		}
		assertEquals(String.format("Test hostname = %s%nStart sleep%nstopScanner%nTest finish%n", hostName), out.toString());
	}

	@Test
	void stoppedServiceDropsOutOfDiscovery() throws InterruptedException
	{
		startAndDiscover();
		api.stopService();
		// The test passes at the first report that omits the name and fails once reports stay
		// silent for five seconds.
		for (String[][] report; (report = reports.poll(5, SECONDS)) != null; )
			if (!Arrays.asList(report[1]).contains(NAME))
				return;
		fail("stopped service still listed");
	}

	@Test
	void connectServiceReportsBothSides() throws InterruptedException
	{
		int index = startAndDiscover();
		// The payload is reference@name. 1234567890 equals the configured reference data and is
		// reported as true, while 0000000000 is reported as false.
		api.setDataToSend("1234567890@" + NAME);
		api.connectService(index);
		assertEquals(true, sent.poll(5, SECONDS));
		assertEquals("true " + NAME, received.poll(5, SECONDS));
		api.setDataToSend("0000000000@" + NAME);
		api.connectService(index);
		assertEquals(true, sent.poll(5, SECONDS));
		assertEquals("false " + NAME, received.poll(5, SECONDS));
		api.connectService(64);
		assertEquals(false, sent.poll(5, SECONDS));
	}
}
