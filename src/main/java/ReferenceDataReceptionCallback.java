/**
 * Listener taking a flag and device name, registered through configReferenceDataReceptionCallback.
 */
public interface ReferenceDataReceptionCallback
{
  public abstract void run(boolean flag, String deviceName);
}
