/**
 * Listener taking one boolean flag, registered through WinBleNativeApi.configDataSendCallback.
 */
public interface DataSendCallback
{
  public abstract void run(boolean flag);
}
