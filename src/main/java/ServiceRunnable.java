/**
 * Runs the owner's native service start, then prints once that call returns.
 */
class ServiceRunnable implements Runnable
{
	final WinBleNativeApi owner;

	ServiceRunnable(final WinBleNativeApi owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.startServiceNative();
		System.out.println("service thread finished");
	}
}
