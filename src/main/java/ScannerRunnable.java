/**
 * Runs the owner's native scanner start, then prints once that call returns.
 */
class ScannerRunnable implements Runnable
{
	final WinBleNativeApi owner;

	ScannerRunnable(final WinBleNativeApi owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		this.owner.startScannerNative();
		System.out.println("scanner thread finished");
	}
}
