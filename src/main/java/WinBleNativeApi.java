/**
 * Java front for a native library that is loaded when the class is initialized. Each public method
 * forwards to a matching native method. The setters and callback configurers first store their
 * argument in a field and then pass that same reference to native code, so the fields mirror the
 * last value sent. startScanner and startService call native code on the caller's thread, while
 * ScannerRunnable and ServiceRunnable make the same calls on whatever thread runs them.
 */
public class WinBleNativeApi
{
	static
	{
		// Runs once at class initialization; if the library cannot be found, loading throws
		// UnsatisfiedLinkError and no native method here can be called.
		System.loadLibrary("libWinBleNativeApi");
	}

	ReferenceDataReceptionCallback referenceDataReceptionCallback;
	DataSendCallback dataSendCallback;
	ShowDiscoveredDevicesCallback showDiscoveredDevicesCallback;

	/**
	 * Public fields that mirror the setters; assigning one directly skips the native call, so
	 * native code never sees that change.
	 */
	public String serviceUuid;
	public String characteristicUuid;
	public String dataToSend;
	public String referenceData;
	public String fsServiceName;

	native void setServiceUuidNative(final String serviceUuid);
	native void setCharacterisitcUuidNative(final String characteristicUuid);
	native void setReferenceDataNative(final String referenceData);
	native void setDataToSendNative(final String dataToSend);
	native void setServiceNameNative(final String fsServiceName);

	native String getHostNameNative();

	native void startScannerNative();
	native void startServiceNative();
	native void stopScannerNative();
	native void stopServiceNative();

	native void connectServiceNative(int index);

	native void configReferenceDataReceptionCallbackNative(ReferenceDataReceptionCallback referenceDataReceptionCallback);
	native void configDataSendCallbackNative(DataSendCallback dataSendCallback);
	native void configShowDiscoveredDevicesCallbackNative(ShowDiscoveredDevicesCallback showDiscoveredDevicesCallback);


	/**
	 * Runs the native scanner start on the caller's thread; wrap this object in ScannerRunnable to
	 * run it on another thread instead.
	 */
	public void startScanner()
	{
		startScannerNative();
	}

	public void stopScanner()
	{
		stopScannerNative();
	}

	public void startService()
	{
		startServiceNative();
	}

	public void stopService()
	{
		stopServiceNative();
	}

	/**
	 * Stores the listener and then registers it; a null argument is not checked and reaches native
	 * code unchanged.
	 */
	public void configReferenceDataReceptionCallback(ReferenceDataReceptionCallback referenceDataReceptionCallback)
	{
		this.referenceDataReceptionCallback = referenceDataReceptionCallback;
		configReferenceDataReceptionCallbackNative(this.referenceDataReceptionCallback);
	}

	public void configDataSendCallback(DataSendCallback dataSendCallback)
	{
		this.dataSendCallback = dataSendCallback;
		configDataSendCallbackNative(this.dataSendCallback);
	}

	public void configShowDiscoveredDevicesCallback(ShowDiscoveredDevicesCallback showDiscoveredDevicesCallback)
	{
		this.showDiscoveredDevicesCallback = showDiscoveredDevicesCallback;
		configShowDiscoveredDevicesCallbackNative(this.showDiscoveredDevicesCallback);
	}

	/**
	 * The field is assigned before the native call, so it holds the new value even if the native
	 * call throws.
	 */
	public void setServiceUuid(final String serviceUuid)
	{
		this.serviceUuid = serviceUuid;
		setServiceUuidNative(this.serviceUuid);
	}

	public void setCharacterisitcUuid(final String characteristicUuid)
	{
		this.characteristicUuid = characteristicUuid;
		setCharacterisitcUuidNative(this.characteristicUuid);
	}

	public void setDataToSend(final String dataToSend)
	{
		this.dataToSend = dataToSend;
		setDataToSendNative(this.dataToSend);
	}

	public void setReferenceData(final String referenceData)
	{
		this.referenceData = referenceData;
		setReferenceDataNative(this.referenceData);
	}

	public void setServiceName(final String fsServiceName)
	{
		this.fsServiceName = fsServiceName;
		setServiceNameNative(this.fsServiceName);
	}

	/**
	 * The index gets no range check in Java; native code receives it as given.
	 */
	public void connectService(final int index)
	{
		connectServiceNative(index);
	}

	public String getHostName()
	{
		return getHostNameNative();
	}
}
