/**
 * Manual run of WinBleNativeApi: it registers printing callbacks, sets the UUIDs, the reference
 * data and a service name, prints the host name, then scans for about two seconds before stopping.
 */
public class WinBleNativeApiTest
{
	public static void main(String[] args)
	{
		ReferenceDataReceptionCallback refDataReceiveCallback = new ReferenceDataReceptionCallback()
		{
			@Override
			public void run(boolean flag, String deviceName)
			{	
				System.out.println("refDataReceiveCallback1, test callback, name = " + deviceName+ ", flag = " + (flag ? " true" : "false"));
			}
		};

		DataSendCallback dataSendCallback = new DataSendCallback()
		{
			@Override
			public void run(boolean flag)
			{
				System.out.println("dataSendCallback, test callback, , flag = " + (flag ? " true" : "false"));
			}
		};

		// The empty body means this test ignores discovered device lists.
		ShowDiscoveredDevicesCallback showDiscoveredDevicesCallback = new ShowDiscoveredDevicesCallback()
		{
			@Override
			public void run(String[] deviceMacs, String[] deviceNames)
			{	
			}
		};

		WinBleNativeApi winBleNativeApi = new WinBleNativeApi();

		winBleNativeApi.configReferenceDataReceptionCallback(refDataReceiveCallback);
		winBleNativeApi.configDataSendCallback(dataSendCallback);
		winBleNativeApi.configShowDiscoveredDevicesCallback(showDiscoveredDevicesCallback);

		// All configuration comes before startScanner, so native code already holds these values
		// when scanning begins.
		winBleNativeApi.setServiceUuid("5116c812-ad72-449f-a503-f8662bc21cde");
		winBleNativeApi.setCharacterisitcUuid("330fb1d7-afb6-4b00-b5da-3b0feeef9816");
		winBleNativeApi.setReferenceData("1234567890");
		winBleNativeApi.setServiceName("fs_service_1234");
		// Joins the reference data and the service name with '@', giving
		// 1234567890@fs_service_1234.
		winBleNativeApi.setDataToSend("1234567890" + "@" + "fs_service_1234");

		System.out.println("Test hostname = " + winBleNativeApi.getHostName());

		// The following sleep leaves about two seconds between this call returning and
		// stopScanner.
		winBleNativeApi.startScanner();

		System.out.println("Start sleep");
		try {
			// An interruption only ends the wait early, and stopScanner still runs afterward.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		System.out.println("stopScanner");
		winBleNativeApi.stopScanner();

		System.out.println("Test finish");
	}
}
